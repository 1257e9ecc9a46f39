package com.brivero.next.coreterminal;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conservative plain-text URL detection for the visible terminal.
 *
 * <p>Only http, https and www. links are recognized, and trailing punctuation is not taken as
 * part of a URL.</p>
 */
final class TerminalUrls {
    private static final Pattern URL = Pattern.compile(
            "(?:https?://|www\\.)[^\\s\\p{Cc}<>\"'`]+", Pattern.CASE_INSENSITIVE);

    /** Returns the URL under {@code displayOffset}, or null when it does not touch one. */
    static String at(TerminalText snapshot, int displayOffset) {
        return at(snapshot, displayOffset, false);
    }

    /**
     * @param joinProgramWraps also join completely filled rows whose boundary characters both
     * look like part of an address, even without a soft-wrap mark.
     */
    static String at(TerminalText snapshot, int displayOffset, boolean joinProgramWraps) {
        if (displayOffset < 0) return null;
        StringBuilder build = new StringBuilder();
        // build never exceeds text, because it drops joined newlines. display maps each build
        // index back to an offset in text.
        int[] display = new int[snapshot.text.length()];
        boolean[] joinedBreak = new boolean[snapshot.lines.length];
        for (int row = 0; row < snapshot.lines.length; row++) {
            for (int offset = snapshot.starts[row]; offset < snapshot.ends[row]; offset++) {
                display[build.length()] = offset;
                build.append(snapshot.text.charAt(offset));
            }
            // Rows are joined across soft wraps and, when requested, across program wraps.
            joinedBreak[row] = snapshot.softAfter(row)
                    || (joinProgramWraps && programWrapped(snapshot, row));
            if (row + 1 < snapshot.lines.length && !joinedBreak[row]) {
                // The kept newline maps to the row end, which is the '\n' position in text.
                display[build.length()] = snapshot.ends[row];
                build.append('\n');
            }
        }
        Matcher matcher = URL.matcher(build);
        while (matcher.find()) {
            int start = matcher.start();
            int end = trimEnd(build, start, matcher.end());
            // Runs longer than 8192 characters are ignored.
            if (end - start > 8192) continue;
            // Reject a run already clipped on screen so activation cannot open a different URL.
            if (end <= start || (start == 0 && snapshot.lines[0].continuesPrevious(0))
                    || (start > 0 && !boundary(build.charAt(start - 1)))
                    || matcher.end() == build.length()) continue;
            boolean clipped = false;
            for (int row = 0; row < snapshot.lines.length; row++) {
                // A match ending on a row's last character with no join may continue beyond the
                // row, so it is treated as clipped.
                if (display[matcher.end() - 1] == snapshot.ends[row] - 1 && !joinedBreak[row]) clipped = true;
            }
            // The offset must fall inside the trimmed run, both ends inclusive.
            if (clipped || displayOffset < display[start] || displayOffset > display[end - 1]) continue;
            String value = build.substring(start, end);
            if (value.regionMatches(true, 0, "www.", 0, 4)) value = "https://" + value;
            try {
                URI uri = new URI(value);
                // The URL must have a non-empty authority and an http or https scheme.
                if (uri.getRawAuthority() == null || uri.getRawAuthority().isEmpty()
                        || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
                    continue;
                }
            } catch (URISyntaxException rejected) {
                continue;
            }
            return value;
        }
        return null;
    }

    /** A completely filled row whose last character and the next row's first are address characters. */
    private static boolean programWrapped(TerminalText snapshot, int row) {
        if (row + 1 >= snapshot.lines.length) return false;
        int length = snapshot.ends[row] - snapshot.starts[row];
        // A row shorter than its column count was not filled to the edge. The zero check covers
        // zero-column rows.
        if (length < snapshot.lines[row].columns || length == 0) return false;
        if (snapshot.ends[row + 1] <= snapshot.starts[row + 1]) return false;
        return addressChar(snapshot.text.charAt(snapshot.ends[row] - 1))
                && addressChar(snapshot.text.charAt(snapshot.starts[row + 1]));
    }

    private static boolean addressChar(char value) {
        // Spaces, control characters, the excluded quote and bracket characters, and everything
        // from U+2500 (box drawing) upward are not address characters.
        return value > ' ' && value < 0x2500 && "<>\"'`".indexOf(value) < 0;
    }

    private static boolean boundary(char value) {
        return Character.isWhitespace(value) || "(=[{<>\"'`".indexOf(value) >= 0;
    }

    private static int trimEnd(CharSequence value, int start, int end) {
        while (end > start) {
            char current = value.charAt(end - 1);
            // Trailing sentence punctuation is always dropped.
            if (".,;:!?".indexOf(current) >= 0) { end--; continue; }
            int close = ")]}".indexOf(current);
            if (close >= 0) {
                char open = "([{".charAt(close);
                int balance = 0;
                for (int index = start; index < end; index++) {
                    if (value.charAt(index) == open) balance++;
                    if (value.charAt(index) == current) balance--;
                }
                if (balance < 0) { end--; continue; }
            }
            break;
        }
        return end;
    }

    private TerminalUrls() { }
}
