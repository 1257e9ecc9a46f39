/*
 * Immutable holder for what a terminal view carries across recreation: history bookmark, clear
 * serial, input draft and modifier and dead-key state. It stores the constructor arguments without
 * checking them.
 */
package com.brivero.next.coreterminal;

/**
 * Terminal view state kept across view recreation: scroll position, clear serial, input draft
 * and keyboard modifier state.
 */
final class TerminalViewState {
    final HistoryViewport.Bookmark bookmark;
    final long clearSerial;
    final Draft draft;
    final int modifiers;
    final int deadKey;

    TerminalViewState(HistoryViewport.Bookmark bookmark, long clearSerial, Draft draft, int modifiers, int deadKey) {
        this.bookmark = bookmark;
        this.clearSerial = clearSerial;
        this.draft = draft;
        this.modifiers = modifiers;
        this.deadKey = deadKey;
    }

    /**
     * Draft text with its selection range and composing range, stored exactly as given.
     */
    static final class Draft {
        final String text;
        final int start;
        final int end;
        final int composingStart;
        final int composingEnd;

        Draft(String text, int start, int end, int composingStart, int composingEnd) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.composingStart = composingStart;
            this.composingEnd = composingEnd;
        }
    }
}
