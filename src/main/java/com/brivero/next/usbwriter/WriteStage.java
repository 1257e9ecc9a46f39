package com.brivero.next.usbwriter;

/** Stage of the image write. */
public enum WriteStage {
    /**
     * Only OPENING keeps the phase at PREPARING; every later stage switches it to WRITING.
     */
    OPENING, CHECKING_EXISTING, RESUMING, VERIFYING_CHUNK, WRITING_CHUNK,
    VERIFYING_WRITTEN, ALREADY_WRITTEN, DONE
}
