/*
 * Draws a terminal text selection as two teardrop handles over the terminal, turns touches into
 * handle drags, taps and scrolls, and offers a floating menu to copy, paste, share, select all or
 * send the text to text-processing activities. The two endpoints live in the shared
 * TerminalSelectionRange, and every change goes through changed(), which repaints this view and
 * the terminal and moves the menu. Copies run on one background daemon thread and report back to
 * the UI thread with post(). begin() starts the long-press selection, valid() checks it against
 * each new frame, finish() hands closing to the close callback, and dispose() stops further work.
 */
package com.brivero.next.coreterminal;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Magnifier;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

final class TerminalSelection extends View {

    static final int HANDLE_COLOR = 0xFF1E88E5;
    static final int HIGHLIGHT_COLOR = 0x993D80BA;

    /**
     * One daemon thread is shared by every selection, so copies run one at a time off the UI
     * thread and do not hold up process exit.
     */
    private static final ExecutorService copies = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "Brivero-selection-copy"); //$NON-NLS-1$
        thread.setDaemon(true);
        return thread;
    });

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path drop = new Path();
    /**
     * Touch bounds of each handle, set in onDraw; an empty rect means the handle is off screen and
     * cannot be grabbed.
     */
    private final RectF startHandle = new RectF();
    private final RectF endHandle = new RectF();
    private final TerminalView terminal;
    private final TerminalSelectionSource source;
    private final Consumer<TerminalSelection> close;
    private final Consumer<TerminalSelection> paste;
    /**
     * Finger travel in pixels past which a touch counts as moved rather than as a tap.
     */
    private final int slop;

    final TerminalSelectionRange range;
    private ActionMode mode;
    private Magnifier magnifier;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * Offset from the finger to the grabbed handle's anchor (its column edge and row middle),
     * added to every drag position so the handle does not jump under the finger.
     */
    private float grabX;
    private float grabY;
    private long lastTick;
    /**
     * True only for the press that created the selection through begin(); any new ACTION_DOWN
     * clears it, as do up, cancel and a second pointer.
     */
    private boolean initialHold;
    private boolean dragging;
    private boolean moved;
    private boolean firstHandle;
    /**
     * Set while a background copy is pending; it blocks further copies and disables the menu
     * items.
     */
    private boolean copying;
    /**
     * Volatile because the copy thread reads it through the supplier handed to source.copy.
     */
    private volatile boolean disposed;

    TerminalSelection(Context context, TerminalView terminal, TerminalSelectionRange range,
                      Consumer<TerminalSelection> close, Consumer<TerminalSelection> paste) {
        super(context);
        this.terminal = terminal;
        this.range = range;
        this.close = close;
        this.paste = paste;
        source = terminal.selectionSource();
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription(context.getString(R.string.terminal_selection_description));
        setFocusable(false);
        setWillNotDraw(false);
    }

    /**
     * Records the press point so later moves of the same gesture measure slop from it, and opens
     * the menu on a later loop pass instead of during the press handler.
     */
    void begin(float x, float y) {
        initialHold = true;
        lastX = x;
        downX = x;
        lastY = y;
        downY = y;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        changed();
        post(this::showMenu);
    }

    /**
     * The selection stays usable only if the new frame has cells, was not cleared, keeps the same
     * history epoch and the same size, has not dropped rows before the selection's first row, and
     * has not switched between main and alternate screen when both frames report it.
     */
    boolean valid(TerminalSession.Frame next) {
        return next.cells != null
                && next.clearSerial == source.frame.clearSerial
                && next.history.epoch == source.frame.history.epoch
                && next.history.first <= source.first
                && next.cells.columns == source.columns
                && next.cells.rows == source.frame.cells.rows
                && (next.terminal == null || source.frame.terminal == null
                || next.terminal.alternateScreen == source.frame.terminal.alternateScreen);
    }

    /**
     * disposed is set before mode.finish() so that onDestroyActionMode sees it and does not call
     * the close callback again.
     */
    void dispose() {
        disposed = true;
        removeCallbacks(edge);
        dismissMagnifier();
        if (mode != null) mode.finish();
    }

    /**
     * Hands closing to the owner; after dispose() it does nothing.
     */
    void finish() {
        if (!disposed)
            close.accept(this);
    }

    void refresh() {
        if (disposed)
            return;
        invalidate();
        // While dragging the menu rect is left alone, since endDrag refreshes it when the finger
        // lifts.
        if (!dragging && mode != null) mode.invalidateContentRect();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Generic motion such as a mouse wheel goes to the terminal so it can still scroll while
        // this overlay covers it.
        return terminal.onGenericMotionEvent(event);
    }

    boolean selected(long row, int column, int width) {
        return range.contains(row, column, width);
    }

    private void changed() {
        terminal.invalidate();
        invalidate();
        if (mode != null) mode.invalidateContentRect();
    }

    private void showMenu() {
        // Only one action mode is kept at a time, and none is started once disposed or detached.
        if (disposed || mode != null || !isAttachedToWindow()) return;
        // A floating action mode needs a content rect inside a measured view, so with zero size it
        // waits for one layout change and then tries again.
        if (getWidth() == 0 || getHeight() == 0) {
            addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    removeOnLayoutChangeListener(this);
                    showMenu();
                }
            });
            return;
        }
        mode = startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode action, Menu menu) {
                menu.add(0, android.R.id.copy, 0, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, android.R.id.paste, 1, android.R.string.paste).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, android.R.id.shareText, 2, R.string.terminal_selection_share)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                menu.add(0, android.R.id.selectAll, 3, android.R.string.selectAll);
                // Only exported activities that need no permission are listed, in group 1 with ids
                // 100 to 109, so at most ten follow the four built-in items.
                Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"); //$NON-NLS-1$
                int identifier = 100;
                for (ResolveInfo info : getContext().getPackageManager().queryIntentActivities(process, 0)) {
                    if (!info.activityInfo.exported || info.activityInfo.permission != null) continue;
                    menu.add(1, identifier, identifier + 1, info.loadLabel(getContext().getPackageManager()))
                            .setIntent(new Intent(process)
                                    .setClassName(info.activityInfo.packageName, info.activityInfo.name));
                    if (++identifier >= 110) break;
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode action, Menu menu) {
                MenuItem paste = menu.findItem(android.R.id.paste);
                // Paste needs a clip on the clipboard; every item is disabled while a copy is
                // pending.
                if (paste != null) paste.setEnabled(!copying && clipboard().hasPrimaryClip());
                for (int index = 0; index < menu.size(); ++index) {
                    if (menu.getItem(index).getItemId() != android.R.id.paste)
                        menu.getItem(index).setEnabled(!copying);
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode action, MenuItem item) {
                // Clicks during a pending copy are consumed and ignored.
                if (copying) return true;
                if (item.getItemId() == android.R.id.copy) {
                    copy(null);
                    return true;
                }
                if (item.getItemId() == android.R.id.paste) {
                    paste.accept(TerminalSelection.this);
                    return true;
                }
                if (item.getItemId() == android.R.id.shareText) {
                    copy(new Intent(Intent.ACTION_SEND).setType("text/plain")); //$NON-NLS-1$
                    return true;
                }
                if (item.getItemId() == android.R.id.selectAll) {
                    selectAll();
                    return true;
                }
                if (item.getIntent() != null) {
                    // A fresh Intent is built from the stored one so the extras added during the
                    // copy stay off the menu item's intent.
                    copy(new Intent(item.getIntent()));
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode action) {
                // Closing the menu by any route, such as tapping outside it, closes the whole
                // selection unless dispose() caused it.
                mode = null;
                if (!disposed) finish();
            }

            @Override
            public void onGetContentRect(ActionMode action, View v, Rect outRect) {
                // Full width, from the top of the start row to the bottom of the end row, clamped
                // so top lies in 0 to height minus one row and bottom is at least top + 1. E.g.
                // height 1000, row 40, start at -200 and end at 1200 gives 0 to 1000.
                float start = terminal.selectionY(range.start.row);
                float end = terminal.selectionY(range.end.row) + terminal.selectionHeight();
                int top = Math.round(Math.max(0, Math.min(TerminalSelection.this.getHeight() - terminal.selectionHeight(),
                        start)));
                outRect.set(0, top, TerminalSelection.this.getWidth(),
                        Math.max(top + 1, Math.min(TerminalSelection.this.getHeight(), Math.round(end))));
            }
        }, ActionMode.TYPE_FLOATING);
    }

    /**
     * A null action copies to the clipboard and closes the selection; ACTION_PROCESS_TEXT sends
     * the text read-only to that activity; any other intent gets EXTRA_TEXT and goes through a
     * chooser.
     */
    void copy(Intent action) {
        if (copying || disposed) return;
        copying = true;
        if (mode != null) mode.invalidate();
        // Points are immutable, so reading them here fixes the copied span even if the range
        // changes while the copy runs.
        TerminalSelectionRange.Point first = range.start;
        TerminalSelectionRange.Point last = range.end;
        copies.execute(() -> {
            try {
                // source.copy is given a way to see whether this view has been disposed.
                String value = source.copy(first, last, () -> disposed);
                // Results are applied on the UI thread, and dropped if the view was disposed in
                // the meantime.
                post(() -> {
                    if (disposed) return;
                    copying = false;
                    try {
                        if (action == null) {
                            clipboard().setPrimaryClip(ClipData.newPlainText(getContext().getString(R.string.terminal_app_name), value));
                            finish();
                        } else if (Intent.ACTION_PROCESS_TEXT.equals(action.getAction())) {
                            open(action.putExtra(Intent.EXTRA_PROCESS_TEXT, value)
                                    .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true));
                        } else {
                            open(Intent.createChooser(action.putExtra(Intent.EXTRA_TEXT, value), null));
                        }
                    } catch (RuntimeException secondary) {
                        message(R.string.terminal_selection_copy_failed);
                    }
                    if (mode != null) mode.invalidate();
                });
            } catch (IOException failed) {
                post(() -> {
                    if (disposed) return;
                    copying = false;
                    // A too-large selection stays open so it can be shortened; any other read
                    // failure shows a changed-selection toast and closes the selection.
                    if ("SELECTION_TOO_LARGE".equals(failed.getMessage())) {
                        message(R.string.terminal_selection_large);
                    } else {
                        message(R.string.terminal_selection_changed);
                        finish();
                    }
                    if (mode != null) mode.invalidate();
                });
            }
        });
    }

    /**
     * Selects from column 0 of the first available row to the last content column of the final
     * row. If that row is not loaded yet, the terminal is asked to seek to it and a loading toast
     * shows; the user must choose Select all again.
     */
    private void selectAll() {
        VTermCells last = terminal.selectionLine(source.end - 1);
        if (last == null) {
            terminal.selectionSeek(source.end - 1);
            message(R.string.terminal_history_loading);
            return;
        }
        range.start = new TerminalSelectionRange.Point(source.first, 0);
        range.end = new TerminalSelectionRange.Point(source.end - 1,
                TerminalSelectionRange.contentColumns(last));
        changed();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        handle(canvas, range.start, true, startHandle);
        handle(canvas, range.end, false, endHandle);
    }

    /**
     * y is the bottom edge of the point's row; the handle is hidden when that row lies fully above
     * or below the view. The ball has radius 9dp, sits one radius left of the caret for start and
     * right for end, and is clamped inside the view, with a 44dp square touch area. E.g. at
     * density 2 the radius is 18, so a start caret at x 100 gives centerX 82.
     */
    private void handle(Canvas canvas, TerminalSelectionRange.Point point, boolean start, RectF bounds) {
        float y = terminal.selectionY(point.row) + terminal.selectionHeight();
        if (y < 0 || y - terminal.selectionHeight() > getHeight()) {
            bounds.setEmpty();
            return;
        }
        float radius = dp(9);
        float x = terminal.selectionX(point.column);
        float centerX = Math.max(radius, Math.min(getWidth() - radius, x + (start ? -radius : radius)));
        float centerY = Math.max(radius, Math.min(getHeight() - radius, y + radius));
        bounds.set(centerX - dp(22), centerY - dp(22), centerX + dp(22), centerY + dp(22));
        paint.setColor(HANDLE_COLOR);
        // The triangle joins the caret at the row bottom to the ball's horizontal diameter,
        // forming the teardrop's tail.
        drop.reset();
        drop.moveTo(x, Math.max(0, Math.min(getHeight(), y)));
        drop.lineTo(centerX - radius, centerY);
        drop.lineTo(centerX + radius, centerY);
        drop.close();
        canvas.drawPath(drop, paint);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After dispose() touches are still consumed so they do not reach views below.
        if (disposed) return true;
        int action = event.getActionMasked();
        // Cancel or a second finger ends any drag and the creating hold.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            endDrag();
            initialHold = false;
            return true;
        }
        // Multi-finger events are ignored until only one pointer remains.
        if (event.getPointerCount() != 1) return true;
        float x = event.getX();
        float y = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = x;
            downX = x;
            lastY = y;
            downY = y;
            moved = false;
            initialHold = false;
            // A press inside a handle's touch square starts dragging that handle; where both
            // squares overlap, the one whose center is nearer wins.
            boolean first = startHandle.contains(x, y);
            boolean second = endHandle.contains(x, y);
            if (first || second) {
                firstHandle = first && (!second || distance(startHandle, x, y) < distance(endHandle, x, y));
                TerminalSelectionRange.Point point = firstHandle ? range.start : range.end;
                grabX = terminal.selectionX(point.column) - x;
                grabY = terminal.selectionY(point.row) + terminal.selectionHeight() / 2f - y;
                startDrag();
            } else {
                // Elsewhere no drag starts; the gesture may still become a scroll or a tap.
                grabX = grabY = 0;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Once past slop on either axis the gesture stays moved until the next down.
            if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) moved = true;
            // If the creating long press moves, it drags the end handle straight from the finger,
            // with no grab offset.
            if (initialHold && moved && !dragging) {
                firstHandle = false;
                grabX = grabY = 0;
                startDrag();
            }
            if (dragging) {
                lastX = x;
                lastY = y;
                updateEnd(x + grabX, y + grabY);
            } else if (moved) {
                // Otherwise motion scrolls the terminal by the finger's vertical change since the
                // last event; moving up gives a positive amount.
                terminal.selectionScroll(Math.round(lastY - y));
                lastY = y;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // A tap is a press that neither moved nor was the creating hold. A press on a handle
            // counts only if released above the bottom of that handle's row, on the text rather
            // than on the ball below it.
            if (!initialHold && !moved
                    && (!dragging || y < terminal.selectionY((firstHandle ? range.start : range.end).row)
                    + terminal.selectionHeight())) tap(x, y);
            endDrag();
            initialHold = false;
            return true;
        }
        return true;
    }

    /**
     * Squared distance, enough for choosing the nearer handle.
     */
    private static float distance(RectF rectangle, float x, float y) {
        return (rectangle.centerX() - x) * (rectangle.centerX() - x) + (rectangle.centerY() - y) * (rectangle.centerY() - y);
    }

    /**
     * Tapping outside the selection, or past the content of a loaded line, closes the selection.
     * Tapping inside moves the endpoint nearer to the tapped cell onto a cell boundary at that
     * column, then reopens the menu.
     */
    private void tap(float x, float y) {
        long row = terminal.selectionRow(y);
        VTermCells cells = terminal.selectionLine(row);
        int column = terminal.selectionColumn(x, false);
        if (cells == null || column < 0 || column >= TerminalSelectionRange.contentColumns(cells)
                || !range.contains(row, column, 1)) {
            finish();
            return;
        }
        TerminalSelectionRange.Point selected = TerminalSelectionRange.boundary(row, column, cells, false);
        // Nearness is judged from the tapped cell's own boundary, before the column is worked out
        // for the chosen endpoint.
        boolean nearStart = range.nearerStart(selected, source.columns);
        TerminalSelectionRange.Point edge = TerminalSelectionRange.boundary(row,
                terminal.selectionColumn(x, !nearStart), cells, !nearStart);
        range.move(nearStart, edge);
        changed();
        showMenu();
    }

    /**
     * Per-frame auto-scroll while dragging: within a margin of the top or bottom, margin =
     * max(28dp, one row), it scrolls at a speed proportional to the depth into the margin, then
     * reapplies the drag position so the handle follows the text.
     */
    private final Runnable edge = new Runnable() {
        @Override
        public void run() {
            if (disposed || !dragging) return;
            long now = SystemClock.uptimeMillis();
            float margin = Math.max(dp(28), terminal.selectionHeight());
            float direction = 0;
            if (lastY < margin) direction = -Math.min(1, (margin - lastY) / margin);
            else if (lastY > getHeight() - margin)
                direction = Math.min(1, (lastY - getHeight() + margin) / margin);
            if (direction != 0) {
                // Elapsed time is capped at 50 ms so a late frame gives no jump. E.g. row 40,
                // finger at the very bottom (direction 1), 16 ms since the last tick: 40 × 16 ×
                // 0.016 ≈ 10.
                float seconds = Math.min(50, now - lastTick) / 1000f;
                int rows = Math.round(direction * terminal.selectionHeight() * 16f * seconds);
                terminal.selectionScroll(rows);
                updateEnd(lastX + grabX, lastY + grabY);
            }
            lastTick = now;
            // Renewed on every frame, this keeps the floating menu hidden for the whole drag.
            if (mode != null) mode.hide(300);
            postOnAnimation(this);
        }
    };

    /**
     * Stops the parent from taking the gesture; removing edge before posting keeps a single
     * auto-scroll loop running.
     */
    private void startDrag() {
        dragging = true;
        lastTick = SystemClock.uptimeMillis();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        removeCallbacks(edge);
        postOnAnimation(edge);
    }

    /**
     * The menu reappears once the finger lifts: a hidden one is brought back at once and
     * repositioned, and a missing one is created.
     */
    private void endDrag() {
        dragging = false;
        removeCallbacks(edge);
        dismissMagnifier();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        if (mode != null) {
            mode.hide(0);
            mode.invalidateContentRect();
        } else {
            showMenu();
        }
    }

    /**
     * The row is clamped to the available history. Past the last row the column becomes that
     * line's content end, and before the first row it becomes 0, so dragging off either end
     * selects to the edge. If the line is not loaded nothing changes.
     */
    private void updateEnd(float x, float y) {
        long row = Math.max(source.first, Math.min(source.end - 1, terminal.selectionRow(y)));
        VTermCells cells = terminal.selectionLine(row);
        if (cells == null) return;
        int column;
        if (terminal.selectionRow(y) >= source.end) column = TerminalSelectionRange.contentColumns(cells);
        else if (terminal.selectionRow(y) < source.first) column = 0;
        else column = terminal.selectionColumn(x, !firstHandle);
        TerminalSelectionRange.Point point = TerminalSelectionRange.boundary(row, column, cells, !firstHandle);
        // move reports which endpoint is now held, so dragging the start past the end carries on
        // as the end.
        firstHandle = range.move(firstHandle, point);
        changed();
        // The magnifier exists only from API 28; it is made on the first move, reused, and shown
        // at the point clamped inside the terminal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isAttachedToWindow()) {
            if (magnifier == null) magnifier = new Magnifier(terminal);
            magnifier.show(Math.max(0, Math.min(terminal.getWidth(), x)),
                    Math.max(0, Math.min(terminal.getHeight(), y)));
        }
    }

    private void dismissMagnifier() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && magnifier != null) {
            magnifier.dismiss();
            magnifier = null;
        }
    }

    private ClipboardManager clipboard() {
        return getContext().getSystemService(ClipboardManager.class);
    }

    private void message(int resource) {
        Toast.makeText(getContext(), resource, Toast.LENGTH_LONG).show();
    }

    private void open(Intent intent) {
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException failed) {
            message(R.string.terminal_action_unavailable);
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // These actions mirror the floating menu, and performAccessibilityAction handles each of
        // them.
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_COPY);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PASTE);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_COPY) {
            copy(null);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_PASTE) {
            paste.accept(this);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_CLEAR_SELECTION) {
            finish();
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            // Each step scrolls by one full view height, positive for forward.
            terminal.selectionScroll((action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1)
                    * getHeight());
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Converts density-independent pixels to pixels with the display density.
     */
    private float dp(int value) {return value * getResources().getDisplayMetrics().density;}
}
