/*
 * Pure checks that decide whether a display may be taken over.
 */
package com.brivero.next.coreterminal;

import java.util.Locale;

/** HDMI takeover gate: displays whose names look virtual or cast are never taken over. */
final class HdmiGate {
    private HdmiGate() {}

    /**
     * Null counts as virtual; matching is case-insensitive under Locale.ROOT and looks at name
     * fragments only.
     */
    static boolean looksVirtual(String name) {
        if (name == null) return true;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("overlay #") || lower.contains("built-in") || lower.contains("virtual")
                || lower.contains("cast") || lower.contains("wifi");
    }

    static boolean confirmed(boolean presentationCapable, String name,
            boolean audioPlugged, boolean previouslyConfirmed) {
        // All three must hold: presentation-capable, not virtual-looking, and an audio plug or an
        // earlier confirmation.
        return presentationCapable && !looksVirtual(name)
                && (audioPlugged || previouslyConfirmed);
    }
}
