/*
 * Shows a form for adding or editing an encrypted DNS server URL, with a drop-down of suggested
 * URLs that are not already stored. onCreateView inflates the layout and binds the required views
 * into a FormBinding, and reports the first view that is missing. onViewCreated restores
 * originalUrl and the typed text from saved state, fills the form through populateForm, and then
 * wires the cancel and save buttons to EncryptedDnsClickListener with codes 0 and 1. binding
 * exists only between onCreateView and onDestroyView, so populateForm needs a created view.
 */
package com.ixtetro.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBindings;

import com.ixtetro.R;
import com.ixtetro.core.common.AppPrefs;
import com.ixtetro.ui.widget.BackdropAutoCompleteTextView;
import com.ixtetro.ui.widget.EditorBackdropCard;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;

import kotlin.text.StringsKt;
import region.Region;
import servers.DohServers;
import unnamed.EncryptedDnsClickListener;
import unnamed.FormBinding;

public final class AddEncryptedDnsFragment extends Fragment {
   /**
    * Set in onCreateView and cleared in onDestroyView; code that touches views must run between
    * the two.
    */
   public FormBinding binding;
   /**
    * URL being edited, or null when adding a new server; it picks the title and save-button
    * wording and is kept across recreation under "original_url".
    */
   public String originalUrl;

   public final void populateForm(String url) {
      // A null list of stored URLs is treated as empty, so every template is still offered.
      Iterable builtinServers = AppPrefs.overrideEncryptedDnsServers();
      if (builtinServers == null) {
         builtinServers = (Iterable) Collections.emptyList();
      }

      LinkedHashSet existingUrls = new LinkedHashSet();
      Iterator iterator = builtinServers.iterator();

      while (iterator.hasNext()) {
         existingUrls.add(StringsKt.trim((CharSequence) iterator.next()).toString());
      }

      String[] templates;
      // Which suggestion list is used depends only on the region: the regional servers there,
      // the global ones otherwise.
      if (Region.isRegional()) {
         templates = DohServers.regionalServers;
      } else {
         templates = DohServers.globalServers;
      }

      MaterialAutoCompleteTextView editText = (BackdropAutoCompleteTextView) this.binding.editText;
      Context context = this.requireContext();
      ArrayList suggestions = new ArrayList();
      int count = templates.length;

      // Offer only the templates that are not saved yet
      for (int index = 0; index < count; ++index) {
         String template = templates[index];
         // Matching is exact and case-sensitive against the untrimmed template; with templates A,
         // B and C where A is saved, the drop-down offers B and C.
         if (!existingUrls.contains(template)) {
            suggestions.add(template);
         }
      }

      // A new adapter is set on every call, so calling populateForm again rebuilds the suggestions
      // from the current stored list.
      editText.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, suggestions));
      int editing;
      // Edit mode depends only on originalUrl and not on the url argument, so restoring half-typed
      // text after recreation keeps the "add" wording when adding.
      if (this.originalUrl != null) {
         editing = 1;
      } else {
         editing = 0;
      }

      ((MaterialTextView) this.binding.title).setText(editing != 0 ? R.string.edit : R.string.add);
      ((BackdropAutoCompleteTextView) this.binding.editText).setText(url == null ? "" : url, false);
      MaterialButton saveButton = (MaterialButton) this.binding.btnSave;
      int textRes;
      if (editing != 0) {
         textRes = R.string.save;
      } else {
         textRes = R.string.add;
      }

      saveButton.setText(textRes);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_add_encrypted_dns, container, false);
      // missingId tracks the lookup in progress so the error names the first absent view; if
      // btn_save is missing, the chain falls through with missingId still R.id.btn_save.
      int missingId = R.id.btn_cancel;
      MaterialButton cancelButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.btn_cancel);
      if (cancelButton != null) {
         missingId = R.id.btn_save;
         MaterialButton saveButton = (MaterialButton) ViewBindings.findChildViewById(view, R.id.btn_save);
         if (saveButton != null) {
            missingId = R.id.edit_text;
            BackdropAutoCompleteTextView editText = (BackdropAutoCompleteTextView) ViewBindings.findChildViewById(view, R.id.edit_text);
            if (editText != null) {
               missingId = R.id.text_input_layout;
               // text_input_layout is only checked for presence and is not kept in the binding.
               if ((TextInputLayout) ViewBindings.findChildViewById(view, R.id.text_input_layout) != null) {
                  missingId = R.id.title;
                  MaterialTextView title = (MaterialTextView) ViewBindings.findChildViewById(view, R.id.title);
                  if (title != null) {
                     // The layout root is cast directly, so it must be an EditorBackdropCard.
                     EditorBackdropCard card = (EditorBackdropCard) view;
                     this.binding = new FormBinding(card, cancelButton, saveButton, editText, title);
                     return card;
                  }
               }
            }
         }
      }

      // Reached only when a required view is absent, and the message includes that view's resource
      // name.
      throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // onSaveInstanceState checks binding for null because it can run after the view has been
      // destroyed.
      this.binding = null;
   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      // originalUrl is written even when null, so a restore returns null and the form stays in add
      // mode.
      outState.putString("original_url", this.originalUrl);
      FormBinding currentBinding = this.binding;
      if (currentBinding != null) {
         outState.putString("url", ((BackdropAutoCompleteTextView) currentBinding.editText).getText().toString());
      }

   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      if (savedInstanceState != null) {
         // Without saved state, originalUrl keeps whatever value the field already held.
         this.originalUrl = savedInstanceState.getString("original_url");
      }

      String url;
      // The text the user typed takes priority over originalUrl; rotating mid-edit restores the
      // partial URL rather than the saved one.
      if (savedInstanceState == null || (url = savedInstanceState.getString("url")) == null) {
         url = this.originalUrl;
      }

      // The form is filled before the button listeners are attached.
      this.populateForm(url);
      ((MaterialButton) this.binding.btnCancel).setOnClickListener(new EncryptedDnsClickListener(this, 0));
      ((MaterialButton) this.binding.btnSave).setOnClickListener(new EncryptedDnsClickListener(this, 1));
   }
}
