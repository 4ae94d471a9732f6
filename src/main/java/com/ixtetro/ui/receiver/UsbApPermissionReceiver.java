/*
 * Completes the pending USB permission request stored in UsbApGlobals.pendingPermission. A
 * broadcast is only considered if its action is "com.ixtetro.USB_AP_PERMISSION" and the host
 * of its data URI equals the pending token; otherwise it is ignored and the request stays pending.
 * The result is true only when the broadcast's device, the requested device, and the attached
 * device found under the same name all share a device ID, and UsbManager reports permission for
 * it.
 */
package com.ixtetro.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import unnamed.IntentCompatHelper;
import unnamed.PendingUsbPermission;
import unnamed.UsbAdapters;
import unnamed.UsbApGlobals;

public final class UsbApPermissionReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      PendingUsbPermission pending = UsbApGlobals.pendingPermission;
      if (pending != null) {
         UsbDevice device = pending.device;
         if (Intrinsics.areEqual(intent.getAction(), "com.ixtetro.USB_AP_PERMISSION")) {
            Uri data = intent.getData();
            // Matching the token in the URI host ties the reply to this request; a reply carrying
            // an older token leaves the current request untouched.
            if (Intrinsics.areEqual(data != null ? data.getHost() : null, pending.token)) {
               boolean granted;
               permissionCheck: {
                  UsbDevice grantedDevice = (UsbDevice) IntentCompatHelper.getParcelableExtra(intent, "device", UsbDevice.class);
                  Map registry = UsbAdapters.registry;
                  String deviceName = device.getDeviceName();
                  UsbDevice attached = UsbAdapters.findByName(context, deviceName);
                  // Granted only if the broadcast is for the requested device and it is still attached
                  if (grantedDevice != null && grantedDevice.getDeviceId() == device.getDeviceId() && attached != null && attached.getDeviceId() == device.getDeviceId()) {
                     UsbManager usbManager = context.getSystemService(UsbManager.class);
                     if (usbManager.hasPermission(attached)) {
                        granted = true;
                        break permissionCheck;
                     }
                  }

                  // Any failed check, including a device that has been detached, completes the
                  // request with false instead of leaving it waiting.
                  granted = false;
               }

               pending.result.complete(granted);
            }
         }

      }
   }
}
