package com.brivero.next.usbwriter;

import java.io.IOException;

/** Random-access device in transport units. */
public interface BlockDevice extends AutoCloseable {

    /**
     * Bytes per transfer unit; chunk offsets must be multiples of it, and all reads and writes
     * move whole blocks.
     */
    int blockSize();

    long totalBytes();

    /** @param count at least blocks*blockSize(); buffer[0, blocks*blockSize()) is written. */
    void write(
            long logicalBlockAddress,
            int blocks,
            byte[] buffer,
            int count) throws IOException;

    /** @param count at least blocks*blockSize(); buffer[0, blocks*blockSize()) is filled. */
    void read(
            long logicalBlockAddress,
            int blocks,
            byte[] buffer,
            int count) throws IOException;

    /**
     * ChunkedImageWriter ignores an IOException from this; the read-back hash decides the result.
     */
    void sync() throws IOException;

    @Override
    void close();
}
