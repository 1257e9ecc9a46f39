/*
 * Answers SCSI over bulk-only transport from an image file through a Robolectric UsbManager
 * shadow: attach lists the device and builds the attach intent, requestPermission parks the
 * PendingIntent until answerPermission sends it, and each opened Connection turns a 31-byte CBW
 * into an optional data phase and then a 13-byte CSW.
 */
package com.brivero.next.host.usb;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a USB mass-storage stick (a device: not rebuilt). It answers SCSI commands over
 * bulk-only transport (CBW, data, CSW) on an image file of this machine: TEST UNIT READY, READ
 * CAPACITY(10), READ(10), WRITE(10) and SYNCHRONIZE CACHE(10); anything else ends with SCSI status
 * 1. It is offered the way Android offers a device: in UsbManager's device list, with the attach
 * intent (only while the attach alias is enabled) and with the answer to a permission request.
 * {@link ShadowManager} is registered for every test and the start in robolectric.properties.
 */
public final class UsbStick {
    private static final Map<String, UsbStick> STICKS = new HashMap<>();
    private static final Map<String, PendingIntent> REQUESTS = new HashMap<>();
    private static int next = 1;

    public final File image;
    public final int blockSize;
    public final UsbDevice device;
    /** Run before each WRITE(10) is stored, as when a stick is pulled or a user acts mid-write. */
    public volatile Runnable beforeWrite;

    public UsbStick(File image, int blockSize) {
        this.image = image;
        this.blockSize = blockSize;
        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        storage.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "stick", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {storage});
        String name = String.format("/dev/bus/usb/001/%03d", next++);
        device = new UsbDevice.Builder(name, 0x1234, 0x00AB, 0, 0, 0, "Stand-in", "Stand-in stick",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "0001"; }
                });
    }

    /**
     * Plugs the stick in: lists it in UsbManager, with or without permission, and returns the
     * intent Android starts for it, or null while the app's attach alias is disabled.
     */
    public Intent attach(Context context, boolean permission) {
        synchronized (STICKS) { STICKS.put(device.getDeviceName(), this); }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        ComponentName alias = new ComponentName(context.getPackageName(), context.getPackageName() + ".UsbAttachActivity");
        if (context.getPackageManager().getComponentEnabledSetting(alias)
                == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return null;
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setComponent(alias)
                .putExtra(UsbManager.EXTRA_DEVICE, device);
    }

    /** The user's answer to the app's pending permission request; false if none was asked. */
    public boolean answerPermission(Context context, boolean granted) throws PendingIntent.CanceledException {
        PendingIntent request;
        synchronized (STICKS) { request = REQUESTS.remove(device.getDeviceName()); }
        if (request == null) return false;
        if (granted) shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return true;
    }

    /** UsbManager as Android has it for the stick: opens its connection, keeps permission requests. */
    @Implements(UsbManager.class)
    public static class ShadowManager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbStick stick;
            synchronized (STICKS) { stick = STICKS.get(device.getDeviceName()); }
            if (stick == null) return super.openDevice(device);
            try {
                return new Connection(stick);
            } catch (IOException e) {
                return null;
            }
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            synchronized (STICKS) { REQUESTS.put(device.getDeviceName(), pi); }
        }
    }

    /** One open connection: the bulk-only transport state and the image file. */
    static final class Connection extends UsbDeviceConnection {
        private final UsbStick stick;
        private final RandomAccessFile file;
        private byte[] dataIn;   // data phase to the host
        private byte[] dataOut;  // data phase from the host, stored once complete
        private byte[] csw;      // status, sent after the data phase
        private int position;
        private long writeLba;

        Connection(UsbStick stick) throws IOException {
            super(stick.device);
            this.stick = stick;
            this.file = new RandomAccessFile(stick.image, "rw");
        }

        /**
         * Claiming and releasing always succeed here, while Android returns false when a claim
         * fails.
         */
        @Override public boolean claimInterface(UsbInterface intf, boolean force) { return true; }
        @Override public boolean releaseInterface(UsbInterface intf) { return true; }

        @Override public void close() {
            try { file.close(); } catch (IOException ignored) { }
        }

        /** Only CLEAR_FEATURE(ENDPOINT_HALT) is sent; there is no halt to clear. */
        @Override public int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            // Always reports 0 whatever the request, where Android returns a negative value when a
            // control transfer fails.
            return 0;
        }

        @Override public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Override public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset,
                int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (dataOut != null) return -1;
                    if (dataIn != null) {
                        int n = Math.min(length, dataIn.length - position);
                        System.arraycopy(dataIn, position, buffer, offset, n);
                        position += n;
                        if (position == dataIn.length) dataIn = null;
                        return n;
                    }
                    if (csw == null || length != csw.length) return -1;
                    System.arraycopy(csw, 0, buffer, offset, csw.length);
                    csw = null;
                    return 13;
                }
                if (dataOut != null) {
                    int n = Math.min(length, dataOut.length - position);
                    System.arraycopy(buffer, offset, dataOut, position, n);
                    position += n;
                    if (position == dataOut.length) {
                        Runnable hook = stick.beforeWrite;
                        if (hook != null) hook.run();
                        file.seek(writeLba * stick.blockSize);
                        file.write(dataOut);
                        dataOut = null;
                    }
                    return n;
                }
                if (length != 31 || buffer[offset] != 'U' || buffer[offset + 1] != 'S'
                        || buffer[offset + 2] != 'B' || buffer[offset + 3] != 'C') return -1;
                command(buffer, offset);
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        /** Reads one CBW: sets up the data phase and the CSW that follows it. */
        private void command(byte[] cbw, int o) throws IOException {
            int transfer = le(cbw, o + 8);
            int cdb = o + 15;
            long blocks = file.length() / stick.blockSize;
            long lba = be(cbw, cdb + 2);
            int count = ((cbw[cdb + 7] & 0xFF) << 8) | (cbw[cdb + 8] & 0xFF);
            boolean inRange = lba + count <= blocks && transfer == count * stick.blockSize;
            int status = 0;
            position = 0;
            switch (cbw[cdb] & 0xFF) {
                // SYNCHRONIZE CACHE succeeds at once without forcing the image file to disk.
                case 0x00: case 0x35: break;
                case 0x25:
                    dataIn = new byte[8];
                    putBe(dataIn, 0, blocks - 1);
                    putBe(dataIn, 4, stick.blockSize);
                    break;
                case 0x28:
                    if (!inRange) { status = 1; break; }
                    dataIn = new byte[transfer];
                    file.seek(lba * stick.blockSize);
                    file.readFully(dataIn);
                    break;
                case 0x2A:
                    if (!inRange) { status = 1; break; }
                    dataOut = new byte[transfer];
                    writeLba = lba;
                    break;
                default: status = 1;
            }
            if (dataIn != null && dataIn.length == 0) dataIn = null;
            if (dataOut != null && dataOut.length == 0) dataOut = null;
            csw = new byte[13];
            csw[0] = 'U'; csw[1] = 'S'; csw[2] = 'B'; csw[3] = 'S';
            System.arraycopy(cbw, o + 4, csw, 4, 4);
            // The residue field, bytes 8 to 11, always stays 0, even when a failed command had no
            // data phase, whereas bulk-only transport reports the untransferred byte count there;
            // a host that tries to read data after status 1 gets -1, since only the 13-byte CSW is
            // left to read.
            csw[12] = (byte) status;
        }

        private static int le(byte[] b, int o) {
            return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8) | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
        }

        private static long be(byte[] b, int o) {
            return ((long) (b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
        }

        private static void putBe(byte[] b, int o, long v) {
            for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >>> (24 - 8 * i));
        }
    }
}
