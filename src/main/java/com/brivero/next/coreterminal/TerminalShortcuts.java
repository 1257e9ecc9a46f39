package com.brivero.next.coreterminal;

final class TerminalShortcuts {
    private TerminalShortcuts() {
    }

    // A lone g or G typed with modifier mask 6 opens the advanced actions.
    static boolean advanced(CharSequence sequence, int metaState) {
        // metaState must equal 6 exactly, so any additional modifier bit fails the match.
        return sequence != null && sequence.length() == 1
                && (sequence.charAt(0) == 'g' || sequence.charAt(0) == 'G')
                && metaState == 6;
    }
}
