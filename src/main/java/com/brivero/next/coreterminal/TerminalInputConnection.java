/*
 * Connects an input method to the terminal by letting it edit the editable that
 * TerminalInputBuffer shares, then reporting each change back through buffer.changed(). Every
 * entry point first calls isOpen, which needs this connection to be unclosed and the buffer to be
 * active. Incoming text is size-checked by accept and offered to the buffer's shortcut handling
 * before the base class edits anything. Committed text is flushed to the terminal at once unless a
 * batch is open. Batch depth is counted here so that closeConnection can end any batches the input
 * method left open.
 */
package com.brivero.next.coreterminal;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;

final class TerminalInputConnection extends BaseInputConnection {
    private final TerminalInputBuffer buffer;
    private final TerminalInputBuffer.Target view;
    private final Editable editable;
    /**
     * Counts beginBatchEdit calls not yet matched by endBatchEdit; closeConnection ends this many
     * batches on the buffer.
     */
    private int batchDepth;
    private boolean closed;

    TerminalInputConnection(View view, TerminalInputBuffer buffer) {
        super(view, true);
        this.buffer = buffer;
        this.view = buffer.target;
        this.editable = buffer.editable;
    }

    private boolean isOpen() {
        return !closed && buffer.isActive();
    }

    @Override public Editable getEditable() {
        // Once the connection is closed or the buffer is inactive, no editable is handed out.
        return isOpen() ? editable : null;
    }

    @Override public boolean beginBatchEdit() {
        if (!isOpen()) return false;
        ++batchDepth;
        buffer.beginBatch();
        return true;
    }

    @Override public boolean endBatchEdit() {
        if (!isOpen()) return false;
        if (batchDepth > 0) {
            --batchDepth;
            buffer.endBatches(1);
        }
        // Returns true while an outer batch is still open: two begins and one end leave depth 1
        // and give true. An unmatched end leaves depth 0, touches nothing and gives false.
        return batchDepth > 0;
    }

    @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
        if (!accept(text)) return false;
        // Text taken as a shortcut never reaches the editable; the true argument marks it as
        // composing text rather than committed text.
        if (buffer.consumeShortcut(text, true)) return true;
        boolean handled = super.setComposingText(text, newCursorPosition);
        changed();
        return handled;
    }

    @Override public boolean setComposingRegion(int start, int end) {
        // The region must lie inside the current text: with length 5, (2, 5) is passed on and (2,
        // 6) is rejected.
        if (!isOpen() || start < 0 || end < start || end > editable.length()) return false;
        boolean handled = super.setComposingRegion(start, end);
        changed();
        return handled;
    }

    @Override public boolean commitText(CharSequence text, int newCursorPosition) {
        if (!accept(text)) return false;
        if (buffer.consumeShortcut(text, false)) return true;
        boolean handled = super.commitText(text, newCursorPosition);
        changed();
        // Inside a batch the flush is left for later; outside one, success also needs
        // flushCommitted to succeed.
        return handled && (buffer.inBatch() || buffer.flushCommitted());
    }

    @Override public boolean finishComposingText() {
        if (!isOpen()) return false;
        // When the buffer finishes a shortcut composition, the base class finish step and the
        // change report are both skipped.
        if (buffer.finishShortcutComposition()) return true;
        super.finishComposingText();
        changed();
        return buffer.inBatch() || buffer.flushCommitted();
    }

    @Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        return delete(beforeLength, afterLength, false);
    }

    @Override public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        return delete(beforeLength, afterLength, true);
    }

    private boolean delete(int before, int after, boolean points) {
        if (!isOpen() || before < 0 || after < 0 || before > TerminalSession.MAX_TEXT_CHARS
                || after > TerminalSession.MAX_TEXT_CHARS) return false;
        // With nothing held locally, a delete request becomes key presses to the terminal: (2, 1)
        // sends Backspace twice, then Delete once. If the Backspaces fail, the && skips the
        // Delete.
        if (editable.length() == 0) {
            boolean handled = (before == 0 || view.sendRepeatedKey(VTermBridge.Key.BACKSPACE, before))
                    && (after == 0 || view.sendRepeatedKey(VTermBridge.Key.DELETE, after));
            changed();
            return handled;
        }
        boolean handled = points ? super.deleteSurroundingTextInCodePoints(before, after)
                : super.deleteSurroundingText(before, after);
        changed();
        return handled;
    }

    @Override public boolean sendKeyEvent(KeyEvent event) {
        if (!isOpen()) return false;
        // An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a whole string in getCharacters.
        // It is size-checked and offered as a shortcut like committed text. The buffer's pending
        // text is committed first, and the string is sent directly only if that succeeds.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN
                && event.getCharacters() != null) {
            if (!accept(event.getCharacters())) return false;
            if (buffer.consumeShortcut(event.getCharacters(), false)) return true;
            if (!buffer.commitPending()) return false;
            return view.sendCommittedText(event.getCharacters(), 0);
        }
        return view.dispatchKeyEvent(event);
    }

    @Override public boolean performEditorAction(int actionCode) {
        // Every editor action code, whatever it is, sends Enter to the terminal.
        return isOpen() && view.sendTerminalKey(VTermBridge.Key.ENTER, 0);
    }

    @Override public boolean performContextMenuAction(int id) {
        if (!isOpen()) return false;
        // Both paste variants go through the view's clipboard path instead of being inserted into
        // the editable.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            view.pasteClipboard();
            return true;
        }
        return super.performContextMenuAction(id);
    }

    @Override public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        if (!isOpen()) return null;
        ExtractedText extracted = new ExtractedText();
        extracted.text = editable.toString();
        extracted.startOffset = 0;
        // The text is reported in full from offset 0; partial offsets of -1 mean this is not a
        // partial update.
        extracted.partialStartOffset = -1;
        extracted.partialEndOffset = -1;
        extracted.selectionStart = Selection.getSelectionStart(editable);
        extracted.selectionEnd = Selection.getSelectionEnd(editable);
        return extracted;
    }

    @Override public void closeConnection() {
        // Safe to call repeatedly. Setting closed first makes isOpen false for every later call.
        if (closed) return;
        closed = true;
        // Open batches are ended only while the buffer is still active; the local count is reset
        // either way.
        if (buffer.isActive() && batchDepth > 0) buffer.endBatches(batchDepth);
        batchDepth = 0;
        super.closeConnection();
    }

    private boolean accept(CharSequence text) {
        if (!isOpen() || text == null) return false;
        // The sum is computed as a long so it cannot overflow. Text that would exceed
        // MAX_TEXT_CHARS is refused whole, with a message, and is never truncated.
        if (editable.length() + (long) text.length() > TerminalSession.MAX_TEXT_CHARS) {
            view.showMessage(R.string.terminal_paste_large);
            return false;
        }
        return true;
    }

    private void changed() {
        buffer.changed();
    }
}
