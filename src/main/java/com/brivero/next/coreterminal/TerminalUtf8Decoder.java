/*
 * Appends each read to a growable ByteBuffer held in write mode between calls, then decodes it
 * through a replacing UTF-8 CharsetDecoder into a fixed 4100-char buffer, draining it whenever it
 * fills. Bytes of an incomplete trailing sequence stay in input after compact and are completed by
 * the next decode call. finish decodes with end-of-input, so leftover partial bytes become
 * replacement characters; after that, decode throws.
 */
package com.brivero.next.coreterminal;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes PTY bytes as UTF-8, keeping incomplete sequences across successive reads.
 */
final class TerminalUtf8Decoder {
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Kept in write mode between calls: position marks where the next read's bytes go after any
     * retained partial sequence.
     */
    private ByteBuffer input = ByteBuffer.allocate(4_100);
    private final CharBuffer output = CharBuffer.allocate(4_100);
    private boolean finished;

    String decode(byte[] value, int length) {
        if (finished) throw new IllegalStateException("decoder is finished");
        if (length < 0 || length > value.length) throw new IndexOutOfBoundsException();
        if (input.remaining() < length) {
            // Grow the buffer so the retained partial sequence plus the new bytes fit.
            ByteBuffer grown = ByteBuffer.allocate(Math.max(input.capacity() * 2, input.position() + length));
            ((Buffer) input).flip();
            grown.put(input);
            input = grown;
        }
        input.put(value, 0, length);
        return decodePending(false);
    }

    String finish() {
        if (finished) return "";
        finished = true;
        return decodePending(true);
    }

    private String decodePending(boolean endOfInput) {
        StringBuilder result = new StringBuilder();
        ((Buffer) input).flip();
        while (true) {
            CoderResult status = decoder.decode(input, output, endOfInput);
            appendDecoded(result);
            // Overflow means output filled up; draining and looping continues decoding until the
            // decoder underflows on the remaining bytes.
            if (!status.isOverflow()) break;
        }
        // Keep an incomplete trailing sequence for the next read.
        input.compact();
        if (endOfInput) {
            while (true) {
                // Flushing after end of input emits whatever the decoder still holds internally.
                CoderResult status = decoder.flush(output);
                appendDecoded(result);
                if (!status.isOverflow()) break;
            }
        }
        return result.toString();
    }

    private void appendDecoded(StringBuilder result) {
        ((Buffer) output).flip();
        result.append(output);
        ((Buffer) output).clear();
    }

    /**
     * Returns a prefix length of at most {@code maxChars} that never separates a surrogate pair.
     */
    static int completePrefixLength(CharSequence value, int maxChars) {
        // With a limit of 1, stepping back over a split pair could leave an empty prefix.
        if (maxChars < 2) throw new IllegalArgumentException("maxChars must be at least 2");
        int length = Math.min(value.length(), maxChars);
        // Example: "ab" plus an emoji (high, low surrogate) with maxChars 3 ends on the high
        // surrogate, so 2 is returned.
        if (length > 0 && length < value.length()
                && Character.isHighSurrogate(value.charAt(length - 1))
                && Character.isLowSurrogate(value.charAt(length))) {
            length--;
        }
        return length;
    }
}
