/*
 * Drives a USB mass-storage device as a block device by wrapping SCSI commands in Bulk-Only
 * Transport blocks over one bulk IN and one bulk OUT endpoint. open finds a suitable interface,
 * checks permission and claims it, and the constructor then probes the unit and reads its
 * capacity. Each read, write and sync builds a 10-byte command. command wraps it in a 31-byte
 * block, moves the optional data phase and checks the 13-byte status reply, while transfer loops
 * until every byte has moved.
 */
package com.brivero.next.usbwriter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.Locale;

/**
 * Minimal SCSI Bulk-Only-Transport block device over a plain synchronous USB bulk connection.
 */
public final class UsbBlockDevice implements BlockDevice {
    private static final int TIMEOUT_MS = 5000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint bulkIn;
    private final UsbEndpoint bulkOut;
    private final int blockSize;
    private final long totalBytes;
    /**
     * Incremented once per command and echoed back in the status, so a mismatch reveals a reply
     * that belongs to another command. On overflow it wraps, but both sides compare the same 32
     * bits.
     */
    private int tag = 1;

    public static UsbBlockDevice open(UsbManager manager, UsbDevice device) throws IOException {
        if (manager == null || device == null) throw new WriteFailure("USB_DEVICE_MISSING", "no device");
        MassStorage storage = massStorage(device);
        if (storage == null) throw new WriteFailure("USB_DEVICE_MISSING", "no mass storage interface");
        if (!manager.hasPermission(device)) throw new WriteFailure("USB_PERMISSION_DENIED", label(device));
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) throw new WriteFailure("USB_TRANSPORT", "openDevice returned null");
        if (!connection.claimInterface(storage.usbInterface, true)) {
            connection.close();
            throw new WriteFailure("USB_TRANSPORT", "claimInterface failed");
        }
        // The constructor already talks to the device, so if probing fails the interface is
        // released and the connection closed before rethrowing.
        try { return new UsbBlockDevice(connection, storage.usbInterface, storage.bulkIn, storage.bulkOut); }
        catch (IOException | RuntimeException e) {
            try { connection.releaseInterface(storage.usbInterface); } catch (RuntimeException ignored) {}
            connection.close();
            throw e;
        }
    }

    public static boolean isWritable(UsbDevice device) {
        return device != null && massStorage(device) != null;
    }

    public static UsbDevice firstWritable(UsbManager manager) {
        if (manager == null) return null;
        for (UsbDevice device : manager.getDeviceList().values()) if (isWritable(device)) return device;
        return null;
    }

    public static UsbDevice byId(UsbManager manager, int id) {
        if (manager == null) return null;
        for (UsbDevice d : manager.getDeviceList().values()) if (d.getDeviceId() == id) return d;
        return null;
    }

    public static String label(UsbDevice device) {
        if (device == null) return "";
        String product = device.getProductName();
        if (product != null && !product.trim().isEmpty()) return product.trim();
        // Falls back to hex ids: for example, vendor 0x1234 with product 0xABCD gives "USB
        // 1234:ABCD". Locale.ROOT keeps the digits ASCII in any locale.
        return String.format(Locale.ROOT, "USB %04X:%04X", device.getVendorId(), device.getProductId());
    }

    private UsbBlockDevice(UsbDeviceConnection connection, UsbInterface usbInterface,
                           UsbEndpoint bulkIn, UsbEndpoint bulkOut) throws IOException {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.bulkIn = bulkIn;
        this.bulkOut = bulkOut;
        // An all-zero 6-byte command with no data phase; a nonzero status here rejects the device
        // before capacity is read.
        command(new byte[]{0, 0, 0, 0, 0, 0}, 0, false, null, 0);
        byte[] data = new byte[8];
        // The 8-byte reply is big-endian: the last block address, then the block size.
        command(new byte[]{0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 8, true, data, 8);
        long last = ((long) (data[0] & 0xFF) << 24) | ((long) (data[1] & 0xFF) << 16)
                | ((long) (data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        blockSize = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16)
                | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        // Adds one because the reply gives the last address, not the count. For example, last
        // 7,811,071 with 512-byte blocks gives 7,811,072 × 512 = 3,999,268,864 bytes. The product
        // cannot overflow, since last fits in 32 bits and blockSize is capped at 65536.
        totalBytes = (last + 1L) * blockSize;
        // A block size with its top bit set reads as negative and is rejected here, as is zero.
        if (blockSize <= 0 || blockSize > 65536 || totalBytes <= 0)
            throw new WriteFailure("USB_TRANSPORT", "capacity " + blockSize + "/" + totalBytes);
    }

    @Override public int blockSize() { return blockSize; }
    @Override public long totalBytes() { return totalBytes; }

    /**
     * rounded is both the length declared in the wrapper and the number of bytes moved, while
     * blocks is the count sent in the command.
     */
    @Override public void read(long lba, int blocks, byte[] buffer, int rounded) throws IOException {
        command(cdb10((byte) 0x28, lba, blocks), rounded, true, buffer, rounded);
    }

    @Override public void write(long lba, int blocks, byte[] buffer, int rounded) throws IOException {
        command(cdb10((byte) 0x2A, lba, blocks), rounded, false, buffer, rounded);
    }

    @Override public void sync() throws IOException { command(cdb10((byte) 0x35, 0, 0), 0, false, null, 0); }

    @Override public void close() {
        try { connection.releaseInterface(usbInterface); } catch (RuntimeException ignored) {}
        try { connection.close(); } catch (RuntimeException ignored) {}
    }

    /**
     * The limits are what the 10-byte form can carry: a 32-bit address and a 16-bit count. For
     * example, lba 0x12345678 with 16 blocks gives bytes 2–5 = 12 34 56 78 and bytes 7–8 = 00 10.
     */
    private static byte[] cdb10(byte opcode, long lba, int blocks) throws IOException {
        if (lba < 0 || lba > 0xFFFFFFFFL || blocks < 0 || blocks > 0xFFFF)
            throw new WriteFailure("MANIFEST_INVALID", "lba " + lba);
        byte[] c = new byte[10];
        c[0] = opcode;
        c[2] = (byte) (lba >>> 24); c[3] = (byte) (lba >>> 16);
        c[4] = (byte) (lba >>> 8); c[5] = (byte) lba;
        c[7] = (byte) (blocks >>> 8); c[8] = (byte) blocks;
        return c;
    }

    private void command(byte[] cdb, int transfer, boolean in, byte[] data, int length)
            throws IOException {
        // Tag and transfer length go into the wrapper little-endian, unlike the big-endian command
        // fields.
        int current = tag++;
        byte[] cbw = new byte[31];
        cbw[0] = 'U'; cbw[1] = 'S'; cbw[2] = 'B'; cbw[3] = 'C';
        writeLe(cbw, 4, current); writeLe(cbw, 8, transfer);
        // Bit 7 of byte 12 marks a device-to-host data phase; byte 14 holds the command length.
        cbw[12] = (byte) (in ? 0x80 : 0x00); cbw[14] = (byte) cdb.length;
        System.arraycopy(cdb, 0, cbw, 15, cdb.length);
        transfer(bulkOut, cbw, cbw.length, "CBW");
        // Skipped for zero-length commands, so the status is read right after the wrapper.
        if (transfer > 0) transfer(in ? bulkIn : bulkOut, data, length, in ? "IN" : "OUT");
        byte[] csw = new byte[13];
        transfer(bulkIn, csw, csw.length, "CSW");
        if (csw[0] != 'U' || csw[1] != 'S' || csw[2] != 'B' || csw[3] != 'S')
            throw new WriteFailure("USB_TRANSPORT", "bad CSW signature");
        int got = (csw[4] & 0xFF) | ((csw[5] & 0xFF) << 8)
                | ((csw[6] & 0xFF) << 16) | ((csw[7] & 0xFF) << 24);
        if (got != current)
            throw new WriteFailure("USB_TRANSPORT", "CSW tag " + got + " != " + current);
        if ((csw[12] & 0xFF) != 0)
            throw new WriteFailure("USB_TRANSPORT", "SCSI status " + (csw[12] & 0xFF) + " for opcode " + (cdb[0] & 0xFF));
    }

    private void transfer(UsbEndpoint endpoint, byte[] buffer, int length, String direction)
            throws IOException {
        int offset = 0;
        // bulkTransfer may move fewer bytes than asked, so offset advances until length is
        // reached; a 4096-byte read returned 1024 at a time takes four calls.
        while (offset < length) {
            int result;
            try { result = connection.bulkTransfer(endpoint, buffer, offset, length - offset, TIMEOUT_MS); }
            catch (RuntimeException e) { throw new WriteFailure("USB_TRANSPORT", direction + ": " + e.getMessage(), e); }
            // A zero or negative result, which includes a timeout, ends the loop, since retrying
            // could not make progress.
            if (result <= 0) {
                // Clear the endpoint halt before reporting the failed transfer.
                try { connection.controlTransfer(0x02, 1, 0, endpoint.getAddress(), null, 0, 1000); }
                catch (RuntimeException ignored) {}
                throw new WriteFailure("USB_TRANSPORT", "bulk " + direction + " result " + result
                        + " at " + offset + "/" + length);
            }
            offset += result;
        }
    }

    /**
     * For example, v = 258 gives bytes 02 01 00 00.
     */
    private static void writeLe(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o+1] = (byte) (v >>> 8); b[o+2] = (byte) (v >>> 16); b[o+3] = (byte) (v >>> 24);
    }

    /**
     * Returns the first mass-storage interface that has both a bulk IN and a bulk OUT endpoint. If
     * an interface has several endpoints in one direction, the last one seen is used.
     */
    private static MassStorage massStorage(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usb = device.getInterface(i);
            if (usb.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE) continue;
            UsbEndpoint in = null, out = null;
            for (int j = 0; j < usb.getEndpointCount(); j++) {
                UsbEndpoint ep = usb.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
            }
            if (in != null && out != null) return new MassStorage(usb, in, out);
        }
        return null;
    }

    private static final class MassStorage {
        final UsbInterface usbInterface; final UsbEndpoint bulkIn; final UsbEndpoint bulkOut;
        MassStorage(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.usbInterface = usbInterface; bulkIn = in; bulkOut = out;
        }
    }
}
