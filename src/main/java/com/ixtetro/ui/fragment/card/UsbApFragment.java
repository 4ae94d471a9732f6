/*
 * Drives a status card for a USB Wi-Fi access point that shows either the AP phase or the SSID,
 * plus a count of connected clients. The card's parent is hidden unless USB AP is supported and a
 * suitable adapter is attached. When R.bool.usb_ap_supported is true, onViewCreated registers
 * usbReceiver for USB attach and detach broadcasts and observes UsbApStateHolder.state and
 * UsbHostStatusHolder.status. Each of these changes, and each onResume, leads to updateUi, which
 * reads both shared values. onDestroyView unregisters the receiver under the same resource check,
 * so registration and unregistration stay paired.
 */
package com.ixtetro.ui.fragment.card;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.viewbinding.ViewBindings;

import com.ixtetro.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import kotlin.jvm.internal.Intrinsics;

import unnamed.CardBinding;
import unnamed.CardClickListener;
import unnamed.ContextCompatHelper;
import unnamed.ObserverAdapter;
import unnamed.UsbAdapters;
import unnamed.UsbApPhase;
import unnamed.UsbApRefreshCallback;
import unnamed.UsbApState;
import unnamed.UsbApStateHolder;
import unnamed.UsbEventReceiver;
import unnamed.UsbHostStatus;
import unnamed.UsbHostStatusHolder;

public final class UsbApFragment extends Fragment {
   /**
    * Set in onCreateView and cleared in onDestroyView; updateUi does nothing while it is null.
    */
   public CardBinding binding;
   /**
    * The same instance is registered in onViewCreated and unregistered in onDestroyView.
    */
   public final UsbEventReceiver usbReceiver = new UsbEventReceiver(6, this);

   public final void updateUi() {
      CardBinding currentBinding = this.binding;
      if (currentBinding != null) {
         MaterialTextView clientsView = (MaterialTextView) currentBinding.clients;
         MaterialTextView textView = (MaterialTextView) currentBinding.text;
         // A missing state falls back to a default UsbApState, so the card can render before any
         // state has been published.
         UsbApState state = (UsbApState) UsbApStateHolder.state.getValue();
         if (state == null) {
            state = new UsbApState();
         }

         UsbApPhase phase = state.status;
         // Visibility is applied to the card's parent rather than the card, so the whole container
         // collapses; this step is skipped if the parent is not a View.
         ViewParent parent = ((MaterialCardView) currentBinding.card).getParent();
         View parentView;
         if (parent instanceof View) {
            parentView = (View) parent;
         } else {
            parentView = null;
         }

         // The card is only shown when USB AP is supported and an adapter is attached
         if (parentView != null) {
            // 8 is View.GONE; it becomes 0 (VISIBLE) only when the resource flag is true, the host
            // status is present and available, and at least one supported adapter is found.
            int visibility = 8;
            if (this.getResources().getBoolean(R.bool.usb_ap_supported)) {
               UsbHostStatus hostStatus = (UsbHostStatus) UsbHostStatusHolder.status.getValue();
               if (hostStatus != null && hostStatus.available && !UsbAdapters.findSupported(this.requireContext()).isEmpty()) {
                  visibility = 0;
               }
            }

            parentView.setVisibility(visibility);
         }

         boolean running;
         // Only RUNNING counts as running; every other phase, such as STOPPING or FAILED, shows
         // its label instead.
         if (phase == UsbApPhase.RUNNING) {
            running = true;
         } else {
            running = false;
         }

         int maxLines;
         // While running, the text shows the SSID on one line and the clients line is visible;
         // otherwise the phase label gets up to two lines and the clients line is hidden.
         if (running) {
            maxLines = 1;
         } else {
            maxLines = 2;
         }

         textView.setMaxLines(maxLines);
         int clientsVisibility;
         if (running) {
            clientsVisibility = 0;
         } else {
            clientsVisibility = 8;
         }

         clientsView.setVisibility(clientsVisibility);
         // The count is formatted even while the line is hidden; with three clients the summary is
         // filled with 3.
         clientsView.setText(this.getString(R.string.usb_ap_card_summary, Integer.valueOf(state.clients.size())));
         String text;
         if (running) {
            text = state.ssid;
         } else {
            text = this.getString(phase.labelRes);
         }

         textView.setText(text);
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_usb_ap, container, false);
      // Same pattern as other forms: missingId names the view being looked up, so the error
      // reports the first absent one.
      int missingId = R.id.clients;
      MaterialTextView clients = (MaterialTextView) ViewBindings.findChildViewById(view, R.id.clients);
      if (clients != null) {
         missingId = R.id.text;
         MaterialTextView text = (MaterialTextView) ViewBindings.findChildViewById(view, R.id.text);
         if (text != null) {
            missingId = R.id.title;
            if ((MaterialTextView) ViewBindings.findChildViewById(view, R.id.title) != null) {
               MaterialCardView card = (MaterialCardView) view;
               // title is only checked for presence and is not passed to the binding.
               this.binding = new CardBinding(7, card, clients, text, false);
               return card;
            }
         }
      }

      Intrinsics.throwNpe("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
      return null;
   }

   @Override
   public final void onDestroyView() {
      // Uses the same flag that guarded registration, because unregistering a receiver that was
      // never registered throws.
      if (this.getResources().getBoolean(R.bool.usb_ap_supported)) {
         this.requireContext().unregisterReceiver(this.usbReceiver);
      }

      super.onDestroyView();
      this.binding = null;
   }

   @Override
   public final void onResume() {
      super.onResume();
      // Refreshes the card because adapter attachment or host status may have changed while the
      // fragment was paused.
      this.updateUi();
   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      // When the flag is false, no receiver, observers or click listener are set, but onResume
      // still runs updateUi, which hides the parent.
      if (this.getResources().getBoolean(R.bool.usb_ap_supported)) {
         Context context = this.requireContext();
         IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
         filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
         ContextCompatHelper.registerReceiver(context, this.usbReceiver, filter, 4);
         LiveData liveValue = UsbApStateHolder.state;
         LifecycleOwner owner = this.getViewLifecycleOwner();
         UsbApRefreshCallback callback = new UsbApRefreshCallback(this, 0);
         // Both observers are bound to the view lifecycle owner and share one callback type,
         // tagged 0 for AP state and 1 for host status.
         liveValue.observe(owner, new ObserverAdapter(11, callback));
         liveValue = UsbHostStatusHolder.status;
         owner = this.getViewLifecycleOwner();
         callback = new UsbApRefreshCallback(this, 1);
         liveValue.observe(owner, new ObserverAdapter(11, callback));
         view.setOnClickListener(new CardClickListener(26, this));
         // The first render happens here so the card is correct before either observer fires.
         this.updateUi();
      }
   }
}
