/*
 * Carries a failure as an IOException with a string code from a fixed set. UsbWriteState.failed
 * uses the code to choose CANCELLED or FAILED, and json shows it as the error field. wrap turns
 * any Throwable into a WriteFailure, sorting common network exceptions under NETWORK. retryable
 * marks which codes allow another attempt.
 */
package com.brivero.next.usbwriter;

import java.io.IOException;

/** Typed failure from any layer of the USB write operation. */
public final class WriteFailure extends IOException {
    public static final String BUSY = "BUSY";
    public static final String USB_DEVICE_MISSING = "USB_DEVICE_MISSING";
    public static final String USB_PERMISSION_DENIED = "USB_PERMISSION_DENIED";
    public static final String USB_TRANSPORT = "USB_TRANSPORT";
    public static final String MANIFEST_INVALID = "MANIFEST_INVALID";
    public static final String CHUNK_SOURCE_MISMATCH = "CHUNK_SOURCE_MISMATCH";
    public static final String CHUNK_VERIFY_FAILED = "CHUNK_VERIFY_FAILED";
    public static final String RESUME_MISMATCH = "RESUME_MISMATCH";
    public static final String IMAGE_TOO_LARGE = "IMAGE_TOO_LARGE";
    public static final String NETWORK = "NETWORK";
    public static final String CANCELLED = "CANCELLED";
    public static final String INTERNAL = "INTERNAL";

    /**
     * Set by both constructors and never changed. The message becomes the state's detail text.
     */
    public final String code;

    public WriteFailure(String code, String detail) {
        super(detail);
        this.code = code;
    }

    public WriteFailure(String code, String detail, Throwable cause) {
        super(detail, cause);
        this.code = code;
    }

    /** Whether the failure is transient and the operation may be retried. */
    public boolean retryable() {
        // Only transport, missing-device, network and busy count as retryable. MANIFEST_INVALID,
        // CANCELLED and INTERNAL, for example, do not.
        return USB_TRANSPORT.equals(code)
                || USB_DEVICE_MISSING.equals(code)
                || NETWORK.equals(code)
                || BUSY.equals(code);
    }

    public static WriteFailure wrap(Throwable failure) {
        // Returns an existing WriteFailure unchanged. Otherwise it uses the message as the detail,
        // or the class's simple name when there is no message. A SocketTimeoutException with a
        // null message becomes NETWORK with the detail "SocketTimeoutException". Any other type
        // becomes INTERNAL.
        if (failure instanceof WriteFailure) return (WriteFailure) failure;
        String detail = failure.getMessage() == null
                ? failure.getClass().getSimpleName() : failure.getMessage();
        if (failure instanceof java.net.UnknownHostException
                || failure instanceof java.net.SocketTimeoutException
                || failure instanceof java.net.ConnectException
                || failure instanceof javax.net.ssl.SSLException
                || failure instanceof java.net.SocketException
                || failure instanceof java.io.EOFException) {
            return new WriteFailure(NETWORK, detail, failure);
        }
        return new WriteFailure(INTERNAL, detail, failure);
    }
}
