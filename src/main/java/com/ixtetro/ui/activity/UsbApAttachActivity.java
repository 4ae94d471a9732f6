/*
 * Handles USB attach intents and then always finishes. When the action is USB_DEVICE_ATTACHED and
 * UsbAdapters.findByName returns a device with the same name and device id as the attached one, it starts
 * the USB AP screen for that device name. onCreate and onNewIntent both route into handleIntent.
 */
package com.ixtetro.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import unnamed.IntentCompatHelper;
import unnamed.UsbAdapters;
import unnamed.UsbApLauncher;

public final class UsbApAttachActivity extends Activity {
    public final void handleIntent(Intent intent) {
        if(Intrinsics.areEqual(intent.getAction(), "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            UsbDevice attachedDevice = (UsbDevice)IntentCompatHelper.getParcelableExtra(intent, "device", UsbDevice.class);
            UsbDevice knownDevice;
            if(attachedDevice != null) {
                Map deviceCache = UsbAdapters.registry;
                String deviceName = attachedDevice.getDeviceName();
                deviceName.getClass();
                knownDevice = UsbAdapters.findByName(this, deviceName);
            }
            else {
                knownDevice = null;
            }

            // Both the name and the device id must agree, so a listed device that only shares the
            // name does not start the screen.
            if(knownDevice != null && knownDevice.getDeviceId() == attachedDevice.getDeviceId()) {
                UsbApLauncher.start(this, knownDevice.getDeviceName());
            }
        }

        // Reached on every path, including other actions and unmatched devices, so this activity
        // never stays open.
        this.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        intent.getClass();
        this.handleIntent(intent);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.handleIntent(intent);
    }
}
