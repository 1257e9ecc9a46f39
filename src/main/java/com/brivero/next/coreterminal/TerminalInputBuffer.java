/*
 * Holds the text an input method edits for the terminal and forwards finished text to a Target.
 * Edits arrive through TerminalInputConnection. When no composing span remains and no batch is
 * open, flushCommitted sends the whole text to target.sendCommittedText and clears it if accepted.
 * Text taken as an app shortcut is swallowed, including later updates of the same composition.
 * Drafts can be snapshot and restored, and each change is reported through
 * target.composingChanged. After invalidate the buffer stays inactive and refuses connections,
 * restores and flushes.
 */
package com.brivero.next.coreterminal;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

final class TerminalInputBuffer {
    final Target target;
    final Editable editable = new SpannableStringBuilder();
    /**
     * Only invalidate changes it, and only to false.
     */
    private boolean active = true;
    /**
     * Text of a composing shortcut that was already handled; further updates of that composition
     * are swallowed instead of reaching the target again.
     */
    private String shortcutComposition;
    /**
     * Nesting count of batch edits; committed text waits until it returns to zero.
     */
    private int batchDepth;

    TerminalInputBuffer(Target target) {
        this.target = target;
        // Puts a caret at 0, so selection start and end are defined before any edit.
        Selection.setSelection(editable, 0);
    }

    TerminalInputConnection openConnection(View host, EditorInfo attributes) {
        if (!active) return null;
        attributes.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // Multi-line text without suggestions; the IME shows no fullscreen or extract UI.
        attributes.imeOptions = EditorInfo.IME_ACTION_NONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // Tells the input method where the caret is when the connection opens.
        attributes.initialSelStart = Selection.getSelectionStart(editable);
        attributes.initialSelEnd = Selection.getSelectionEnd(editable);
        return new TerminalInputConnection(host, this);
    }

    boolean isActive() {
        return active;
    }

    boolean consumeShortcut(CharSequence text, boolean composing) {
        if (shortcutComposition != null) {
            // The same text ignoring case, or an empty update, continues the handled composition.
            // For example, composing "x" is stored, a composing "X" is swallowed, and committing
            // "x" is swallowed and clears it.
            if (shortcutComposition.equalsIgnoreCase(text.toString()) || text.length() == 0) {
                if (!composing) shortcutComposition = null;
                return true;
            }
            // Different text ends the shortcut and is handled as ordinary input below.
            shortcutComposition = null;
        }
        if (!target.appShortcut(text)) return false;
        // Only a still-composing shortcut is remembered; a committed one needs no follow-up.
        shortcutComposition = composing ? text.toString() : null;
        return true;
    }

    boolean finishShortcutComposition() {
        // Reports whether a shortcut composition was being swallowed, and forgets it.
        boolean consumed = shortcutComposition != null;
        shortcutComposition = null;
        return consumed;
    }

    TerminalViewState.Draft snapshot() {
        return new TerminalViewState.Draft(editable.toString(), Selection.getSelectionStart(editable),
                Selection.getSelectionEnd(editable), BaseInputConnection.getComposingSpanStart(editable),
                BaseInputConnection.getComposingSpanEnd(editable));
    }

    void restore(TerminalViewState.Draft draft) {
        if (!active || draft == null) return;
        editable.replace(0, editable.length(), draft.text);
        // The composing range is restored only when it is non-empty; that substring is swapped for
        // a copy marked with composing spans.
        if (draft.composingStart >= 0 && draft.composingEnd > draft.composingStart) {
            SpannableStringBuilder composing = new SpannableStringBuilder(draft.text.substring(draft.composingStart, draft.composingEnd));
            BaseInputConnection.setComposingSpans(composing);
            editable.replace(draft.composingStart, draft.composingEnd, composing);
        }
        // Negative positions are clamped to 0: a draft start of -1 puts the caret at the
        // beginning.
        Selection.setSelection(editable, Math.max(0, draft.start), Math.max(0, draft.end));
        changed();
    }

    boolean inBatch() {
        return batchDepth > 0;
    }

    void beginBatch() {
        batchDepth++;
    }

    void endBatches(int count) {
        batchDepth -= count;
        // Text is flushed only when the outermost batch closes; after two beginBatch calls,
        // endBatches(2) reaches zero and flushes.
        if (batchDepth == 0) flushCommitted();
    }

    boolean commitPending() {
        if (!active) return false;
        // Removing the composing spans turns the text being composed into committed text, so the
        // flush below sends it.
        BaseInputConnection.removeComposingSpans(editable);
        return flushCommitted();
    }

    boolean flushCommitted() {
        if (!active) return false;
        int composingStart = BaseInputConnection.getComposingSpanStart(editable);
        // Text still being composed, or an empty buffer, has nothing to send; listeners are
        // notified and the call counts as handled.
        if (composingStart >= 0 || editable.length() <= 0) {
            changed();
            return true;
        }
        // If the target refuses, the text stays in the buffer for a later flush and false is
        // returned.
        if (!target.sendCommittedText(editable.toString(), 0)) {
            changed();
            return false;
        }
        editable.clear();
        Selection.setSelection(editable, 0);
        changed();
        return true;
    }

    void invalidate() {
        // Drops all state permanently: the buffer is emptied, the caret reset and listeners
        // notified one last time.
        active = false;
        shortcutComposition = null;
        batchDepth = 0;
        editable.clear();
        Selection.setSelection(editable, 0);
        changed();
    }

    void changed() {
        target.composingChanged(this);
    }

    interface Target {
        boolean sendCommittedText(String text, int controls);
        boolean sendTerminalKey(VTermBridge.Key key, int modifiers);
        boolean sendRepeatedKey(VTermBridge.Key key, int count);
        boolean dispatchKeyEvent(KeyEvent event);
        void pasteClipboard();
        void composingChanged(TerminalInputBuffer buffer);
        void showMessage(int resource);
        default boolean appShortcut(CharSequence text) { return false; }
    }
}
