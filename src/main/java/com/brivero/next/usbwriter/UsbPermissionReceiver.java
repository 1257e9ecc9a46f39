/*
 * Receives the USB permission broadcast and forwards the device and the grant result to the
 * UsbWriter that UsbWriter.get returns for this context.
 */
package com.brivero.next.usbwriter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
        // Returns early for a null intent or any action other than this package's permission
        // action.
        if (i == null || !"com.brivero.next.usb.PERMISSION".equals(i.getAction())) return;
        UsbDevice device = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A missing grant extra defaults to false, so it counts as a denial.
        UsbWriter.get(context).permissionResult(device, i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    }
}
