/*
 * Draws a terminal grid from session frames onto a canvas, scrolls back through earlier history
 * rows, and turns touch, mouse, hardware-key and input-method input into text and keys sent to the
 * session. setSession attaches a session. Each later setFrame updates the history viewport and
 * then calls historyChanged, which asks the session for missing history rows, redraws, notifies
 * the history listener and refreshes any selection. updateGeometry derives rows and columns from
 * the view size and font metrics, feeds them to the viewport and reports them to the geometry
 * listener. Keys and text first pass commitPending on the input buffer, then accepted returns the
 * view to the input position and clears latched modifiers.
 */
package com.brivero.next.coreterminal;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Selection;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Implements the input buffer's Target callbacks, so the buffer delivers committed text, keys,
 * shortcuts, messages and paste requests back through this view.
 */
public final class TerminalView extends View implements TerminalInputBuffer.Target {
	/**
	 * Receives the grid size each time updateGeometry changes it. It is also called once on
	 * registration if a size is already known.
	 */
	public interface GeometryListener {
		void onGeometry(int rows, int columns);
	}

	/**
	 * selectText calls this with a word range and the touch point so an outside owner can start a
	 * selection. The view draws a selection only after setSelection supplies one.
	 */
	interface SelectionListener {
		void select(TerminalSelectionRange range, float x, float y);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	/**
	 * Scratch buffer handed to the glyph renderer on every glyph draw.
	 */
	private final char[] glyph = new char[12];
	private final Path underline = new Path();
	/**
	 * Padding of 4dp on every side, in pixels. Every cell coordinate and every touch-to-cell
	 * conversion is offset by it.
	 */
	private final float inset;
	/**
	 * Used as is for horizontal movement. Vertical movement uses 35% of it, with a floor of 1px.
	 */
	private final int touchSlop;
	private final HistoryViewport viewport = new HistoryViewport();
	private final KineticScroller scroller;
	private final TerminalFontGesture fontGesture;
	private final TerminalImeLifecycle ime;

	private TerminalSession session;
	private TerminalSession.Frame frame;
	private TerminalInputBuffer input;
	private TerminalPreedit preedit;
	private GeometryListener geometryListener;
	private TerminalFontResize fontResize;
	private SelectionListener selectionListener;
	private Runnable advancedAction;
	private Consumer<String> openLink;
	/**
	 * pointer is the id of the tracked finger, or INVALID_POINTER_ID when no drag is active. rows
	 * and columns stay 0 until the first successful updateGeometry.
	 */
	private int pointer = MotionEvent.INVALID_POINTER_ID, rows, columns, fontSize = TerminalAppearance.DEFAULT_FONT_SIZE;
	private boolean linksEnabled = true;
	private float touchX, touchY;
	private VelocityTracker velocity;
	private final HistoryReadAhead history = new HistoryReadAhead();
	/**
	 * Uptime at which onDraw first found missing history rows, or -1 when none are missing. It
	 * delays the loading text by 150ms.
	 */
	private long loadingSince = -1;
	private Toast message;
	/**
	 * Text the input buffer is composing. A preedit is drawn only when its text equals this
	 * string.
	 */
	private String composing = "";
	private boolean hardwareKeyboard;
	private boolean softwareKeyboardAllowed = true;
	private Runnable modifierListener;
	private TerminalSelection selection;
	/**
	 * modifiers holds latched bits (1 shift, 2 alt, 4 ctrl, as built in onKeyDown), set by
	 * toggleModifier and cleared after accepted input. deadKey holds a pending combining accent.
	 */
	private int modifiers, deadKey;
	private boolean shortcutKeyDown;
	/**
	 * Fractional wheel-scroll amount carried from one scroll event to the next.
	 */
	private double mouseScrollRemainder;
	/**
	 * Set from a secondary-button press until its release, so the context action fires once per
	 * press.
	 */
	private boolean secondaryPressed;
	private TerminalAppearance.Style style = TerminalAppearance.Style.TERMUX_BLACK;
	private TerminalAppearance.Font font = TerminalAppearance.Font.MONOSPACE;
	private TerminalAppearance.Cursor cursorStyle = TerminalAppearance.Cursor.AUTO;
	/**
	 * Set by measureFont. baseline is the distance from a cell's top to its text baseline.
	 */
	private float cellWidth, cellHeight, baseline;

	private boolean moved;
	/**
	 * Viewport position at touch-down. A tap opens a link only if the position is unchanged at
	 * release.
	 */
	private long tapPosition;
	private String tapUrl;
	/**
	 * longConsumed marks that the long press started a selection, so later moves neither scroll
	 * nor count as a tap. flingAtDown marks that the press landed during a fling, so its release
	 * is not a tap.
	 */
	private boolean longConsumed, flingAtDown;
	/**
	 * Advances the kinetic scroller one step, refreshes, and reposts itself on the next animation
	 * frame while step reports motion.
	 */
	private final Runnable fling = new Runnable() {
		@Override
		public void run() {
			var active = scroller.step();
			historyChanged();
			if (active) {
				postOnAnimation(this);
			}
		}
	};
	/**
	 * Posted 260ms after touch-down and removed at release or cancel.
	 */
	private final Runnable hold = this::holdScroll;
	/**
	 * Long-press action. It runs only if the finger has stayed within slop, the press did not land
	 * during a fling, and the gesture is still tracked.
	 */
	private final Runnable selectionHold = () -> {
		if (!moved && !flingAtDown && pointer != MotionEvent.INVALID_POINTER_ID) {
			longConsumed = true;
			stopFling();
			selectText(touchX, touchY);
		}
	};

	/**
	 * Wires the input-method lifecycle, the kinetic scroller and the font gesture to this view
	 * through small host adapters. measureFont runs here so cell sizes exist before the first
	 * onSizeChanged.
	 */
	public TerminalView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(TerminalAppearance.DEFAULT.background());
		setContentDescription(context.getString(R.string.terminal_app_name));
		ime = new TerminalImeLifecycle(new TerminalImeLifecycle.Host() {
			@Override
			public void post(Runnable action) {
				TerminalView.this.post(action);
			}

			@Override
			public void cancel(Runnable action) {
				removeCallbacks(action);
			}

			@Override
			public void restartInput() {
				inputMethod().restartInput(TerminalView.this);
			}

			@Override
			public void showInput() {
				// Uses flag 0 when a hardware keyboard is set, otherwise SHOW_IMPLICIT.
				inputMethod().showSoftInput(TerminalView.this, hardwareKeyboard ? 0 : InputMethodManager.SHOW_IMPLICIT);
			}

			@Override
			public void hideInput() {
				inputMethod().hideSoftInputFromWindow(getWindowToken(), 0);
			}
		});
		paint.setTypeface(Typeface.MONOSPACE);
		measureFont(fontSize);
		inset = 4 * getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new KineticScroller(SystemClock::uptimeMillis, new KineticScroller.ScrollTarget() {
			@Override
			public long position() {
				return viewport.position();
			}

			@Override
			public long maximum() {
				// Reports 0 while history has an error, and scrollTo below ignores requests then,
				// so the viewport stays where it is.
				return historyAvailable() ? viewport.maximum() : 0;
			}

			@Override
			public void scrollTo(long rows) {
				if (historyAvailable()) {
					viewport.scrollTo(rows);
				}
			}

			@Override
			public int heightPx() {
				// Floored at 1 so a view that is not yet laid out never reports a zero height.
				return Math.max(1, getHeight());
			}

			@Override
			public int lineHeightPx() {
				return (int) cellHeight;
			}

			@Override
			public long totalLines() {
				return viewport.total();
			}
		}, getResources().getDisplayMetrics().density, touchSlop);
		fontGesture = new TerminalFontGesture(context, new TerminalFontGesture.Host() {
			@Override
			public void capture(boolean begin) {
				// A starting pinch ends any drag or fling. The parent is kept from intercepting
				// touches until the gesture ends.
				if (begin) {
					cancelDrag();
				}
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(begin);
				}
			}

			@Override
			public boolean begin() {
				// Returns false when no resize handler is set.
				return fontResize != null && fontResize.begin();
			}

			@Override
			public void scale(float scale) {
				if (fontResize != null) {
					fontResize.scale(scale);
				}
			}

			@Override
			public void end(boolean canceled) {
				if (fontResize != null) {
					fontResize.end(canceled);
				}
			}
		});
	}

	void setFontResize(TerminalFontResize resize) {
		fontResize = resize;
	}

	void setSelectionListener(SelectionListener value) {
		selectionListener = value;
	}

	private Runnable contextAction;

	void setContextAction(Runnable value) {
		contextAction = value;
	}

	void setLinkListener(Consumer<String> listener) {
		openLink = listener;
	}

	void setLinksEnabled(boolean enabled) {
		linksEnabled = enabled;
	}

	public void setGeometryListener(GeometryListener listener) {
		geometryListener = listener;
		// Replays the current grid to a newly registered listener.
		if (rows > 0 && columns > 0) {
			listener.onGeometry(rows, columns);
		}
	}

	public void setAppearance(TerminalAppearance.State value) {
		style = value.style;
		cursorStyle = value.cursor;
		setBackgroundColor(value.background());
		// Only a font or size change needs new metrics and geometry; colors and cursor style just
		// need a redraw. fontChanged=true makes updateGeometry refresh even when the row and
		// column counts stay the same.
		if (fontSize != value.fontSize || font != value.font) {
			stopFling();
			font = value.font;
			paint.setTypeface(TerminalFonts.get(getContext(), font));
			// fontSize is assigned before it is passed to measureFont.
			measureFont(fontSize = value.fontSize);
			updateGeometry(getWidth(), getHeight(), true);
		}
		invalidate();
	}

	/**
	 * Clears fake bold and skew first because the paint is shared with glyph drawing. The cell
	 * height is rounded up; for example, ascent -11.2 and descent 3.1 give 14.3, which becomes 15.
	 */
	private void measureFont(int sp) {
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getResources().getDisplayMetrics()));
		cellWidth = TerminalFonts.cellWidth(paint, font);
		var fm = paint.getFontMetrics();
		cellHeight = (float) Math.ceil(fm.descent - fm.ascent);
		baseline = -fm.ascent;
	}

	/**
	 * The old input buffer is invalidated, and a new one exists only while a session is attached.
	 * Latched modifiers, dead key, composition and mouse state are cleared before the modifier
	 * listener runs, so it sees the cleared state. The viewport is reset to an empty range until
	 * the first frame arrives.
	 */
	public void setSession(TerminalSession value) {
		if (session == value) {
			return;
		}
		fontGesture.cancel();
		if (input != null) {
			input.invalidate();
		}
		input = value == null ? null : new TerminalInputBuffer(this);
		composing = "";
		preedit = null;
		modifiers = deadKey = 0;
		mouseScrollRemainder = 0;
		secondaryPressed = false;
		if (modifierListener != null) {
			modifierListener.run();
		}
		session = value;
		frame = null;
		stopFling();
		viewport.bottom();
		viewport.setStay(false);
		viewport.update(0, 0, Math.max(1, rows), 0, false);
		history.reset();
		loadingSince = -1;
		ime.sessionChanged(value != null);
		historyChanged();
	}

	/**
	 * Saves clearSerial as -1 when no frame has arrived yet.
	 */
	TerminalViewState saveState() {
		return new TerminalViewState(viewport.bookmark(), frame == null ? -1 : frame.clearSerial,
				input == null ? null : input.snapshot(), modifiers, deadKey);
	}

	void restoreState(TerminalViewState state) {
		if (state == null) {
			return;
		}
		// The second argument tells the viewport whether the current frame has the same clear
		// serial as the saved one.
		viewport.restore(state.bookmark, frame != null && frame.clearSerial == state.clearSerial);
		if (input != null) {
			input.restore(state.draft);
		}
		modifiers = state.modifiers;
		deadKey = state.deadKey;
		if (modifierListener != null) {
			modifierListener.run();
		}
		historyChanged();
	}

	/**
	 * value must be non-null. While a selection still accepts the new frame, the frame is dropped
	 * so selection coordinates keep matching the drawn content. A changed clear serial sends the
	 * view to the bottom and drops read-ahead history.
	 */
	public void setFrame(TerminalSession.Frame value) {
		if (selection != null) {
			if (selection.valid(value)) {
				return;
			}
			selection.finish();
		}
		if (frame != null && frame.clearSerial != value.clearSerial) {
			stopFling();
			viewport.bottom();
			history.reset();
			loadingSince = -1;
		}
		frame = value;
		// A true result from the viewport stops any fling. The last flag is true only on the
		// alternate screen with STRICT clear mode.
		if (value.cells != null && viewport.update(value.history.first, value.liveStart,
				value.cells.rows,
				value.output, value.terminal != null && value.terminal.alternateScreen
						&& value.clearMode == ClearMode.STRICT)) {
			stopFling();
		}
		historyChanged();
	}

	private Runnable historyListener;

	public void setHistoryListener(Runnable value) {
		historyListener = value;
	}

	public String historyLabel() {
		if (session != null && session.historyError() != null) {
			return getContext().getString(R.string.terminal_history_error);
		}
		// The position shown is 1-based. For example, first 100, top 149 and total 500 display as
		// 50 of 500.
		return viewport.following() ? getContext().getString(R.string.terminal_app_name)
				: getContext().getString(R.string.terminal_history_position,
						viewport.top() - viewport.first() + 1, viewport.total());
	}

	public boolean browsing() {
		return !viewport.following();
	}

	private boolean historyAvailable() {
		return session != null && session.historyError() == null;
	}

	public boolean stay() {
		return viewport.stay();
	}

	public void setStay(boolean value) {
		viewport.setStay(value);
		historyChanged();
	}

	public void historyBottom() {
		stopFling();
		viewport.bottom();
		historyChanged();
	}

	public void historyGo(long line) {
		stopFling();
		viewport.go(line);
		historyChanged();
	}

	/**
	 * Picks up the session's latest preedit and history batch. If the read-ahead accepts the batch
	 * a full refresh runs; otherwise only a new request is planned.
	 */
	public void refreshHistory() {
		if (session == null) {
			return;
		}
		var latestPreedit = session.latestPreedit();
		if (preedit != latestPreedit) {
			preedit = latestPreedit;
			invalidate();
		}
		if (history.accept(session.latestHistory())) {
			historyChanged();
		} else {
			requestHistory();
		}
	}

	/**
	 * Shared refresh path. It plans history requests, redraws, notifies the label listener, and
	 * lets an active selection recompute against the moved viewport.
	 */
	private void historyChanged() {
		requestHistory();
		invalidate();
		if (historyListener != null) {
			historyListener.run();
		}
		if (selection != null) {
			selection.refresh();
		}
	}

	/**
	 * plan returns null when nothing needs loading. It receives the viewport top, grid size,
	 * output marker, follow state and the current uptime.
	 */
	private void requestHistory() {
		if (session == null || frame == null || !historyAvailable()) {
			return;
		}
		var request = history.plan(frame.history, viewport.top(), rows, columns,
				frame.output, viewport.following(), SystemClock.uptimeMillis());
		if (request != null) {
			session.requestHistory(request.first, request.count, request.columns);
		}
	}

	/**
	 * Typing ends any selection. Unless stay is set, typing also moves the view back to the input
	 * position.
	 */
	private void inputFollow() {
		if (selection != null) {
			selection.finish();
		}
		if (!viewport.stay()) {
			stopFling();
			viewport.input();
			historyChanged();
		}
	}

	/**
	 * Removes all three posted callbacks so a pending hold or long press cannot fire after the
	 * scroll stops.
	 */
	private void stopFling() {
		scroller.stop();
		removeCallbacks(fling);
		removeCallbacks(hold);
		removeCallbacks(selectionHold);
	}

	private void holdScroll() {
		scroller.hold();
	}

	public void setHardwareKeyboard(boolean hardware) {
		// A hardware keyboard also disallows the software keyboard.
		setKeyboardPolicy(hardware, !hardware);
	}

	void setKeyboardPolicy(boolean hardware, boolean softwareAllowed) {
		if (hardwareKeyboard == hardware && softwareKeyboardAllowed == softwareAllowed) {
			return;
		}
		hardwareKeyboard = hardware;
		softwareKeyboardAllowed = softwareAllowed;
		// Pending composition is committed before the software keyboard is disallowed.
		if (!softwareAllowed && input != null) {
			input.commitPending();
		}
		ime.hardwareChanged(!softwareAllowed);
	}

	public void showKeyboard() {
		requestFocus();
		if (!softwareKeyboardAllowed) {
			showMessage(R.string.terminal_hardware_keyboard);
		} else {
			ime.showKeyboard();
		}
	}

	void hideKeyboard() {
		ime.hideKeyboard();
	}

	void setAdvancedAction(Runnable value) {
		advancedAction = value;
	}

	@Override
	public boolean appShortcut(CharSequence text) {
		// Checks the text against the latched modifiers.
		return appShortcut(text, modifiers);
	}

	private boolean appShortcut(CharSequence text, int modifiers) {
		// On a match, the latched modifiers and dead key are cleared. The action is posted rather
		// than run during key handling.
		if (advancedAction != null && TerminalShortcuts.advanced(text, modifiers)) {
			this.modifiers = deadKey = 0;
			if (modifierListener != null) {
				modifierListener.run();
			}
			post(advancedAction);
			return true;
		}
		return false;
	}

	public void setModifierListener(Runnable value) {
		modifierListener = value;
	}

	public int modifiers() {
		return modifiers;
	}

	/**
	 * XOR toggles a bit. For example, 1 toggled with 4 gives 5, and toggling 4 again gives 1.
	 * Nothing changes when pending composition cannot be committed.
	 */
	public void toggleModifier(int modifier) {
		if (input != null && !input.commitPending()) {
			return;
		}
		modifiers ^= modifier;
		if (modifierListener != null) {
			modifierListener.run();
		}
	}

	@Override
	public boolean sendTerminalKey(VTermBridge.Key key, int modifiers) {
		// Escape during a selection ends the selection and is not sent to the terminal.
		if (selection != null && key == VTermBridge.Key.ESCAPE) {
			selection.finish();
			return true;
		}
		if (input != null && !input.commitPending()) {
			return false;
		}
		// Latched modifiers are ORed with the modifiers passed in.
		return accepted(session != null && session.key(key, this.modifiers | modifiers));
	}

	public boolean sendTerminalText(String text, int modifiers) {
		if (input != null && !input.commitPending()) {
			return false;
		}
		return sendCommittedText(text, modifiers);
	}

	@Override
	public boolean sendCommittedText(String text, int modifiers) {
		modifiers |= this.modifiers;
		// Shift (bit 1) upper-cases the committed text.
		if ((modifiers & 1) != 0) {
			// Locale.ROOT keeps the case mapping independent of the device language.
			text = text.toUpperCase(Locale.ROOT);
		}
		return accepted(session != null && session.text(text, modifiers));
	}

	@Override
	public boolean sendRepeatedKey(VTermBridge.Key key, int count) {
		// Repeated keys carry only the latched modifiers.
		return accepted(session != null && session.keys(key, modifiers, count));
	}

	/**
	 * A failed write shows the input-full message. A successful write follows input and clears
	 * latched modifiers. The result is passed through unchanged.
	 */
	private boolean accepted(boolean written) {
		if (!written) {
			showMessage(R.string.terminal_input_full);
		} else {
			inputFollow();
			modifiers = 0;
			if (modifierListener != null) {
				modifierListener.run();
			}
		}
		return written;
	}

	@Override
	public void showMessage(int resource) {
		// The previous message is cancelled so toasts do not queue up.
		if (message != null) {
			message.cancel();
		}
		message = Toast.makeText(getContext(), resource, Toast.LENGTH_SHORT);
		message.show();
	}

	@Override
	public void pasteClipboard() {
		if (input != null && !input.commitPending()) {
			return;
		}
		// Only the first clip item is used, coerced to text. Text longer than MAX_TEXT_CHARS is
		// refused with a message before anything is sent.
		var clipboard = getContext().getSystemService(ClipboardManager.class);
		var clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return;
		}
		var text = clip.getItemAt(0).coerceToText(getContext());
		if (text == null) {
			return;
		}
		if (text.length() > TerminalSession.MAX_TEXT_CHARS) {
			showMessage(R.string.terminal_paste_large);
			return;
		}
		accepted(session != null && session.paste(text.toString()));
	}

	public void copyVisibleScreen() {
		// With a selection active, the selection is copied instead of the screen.
		if (selection != null) {
			selection.copy(null);
			return;
		}
		var terminal = visibleText();
		if (terminal == null) {
			showMessage(R.string.terminal_history_loading);
			return;
		}
		getContext().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(
				getContext().getString(R.string.terminal_app_name), terminal.copy(0, terminal.text.length())));
	}

	/**
	 * Returns null when any visible row is not loaded yet. The boundary flag records whether the
	 * row just below the last visible row continues it, and only when that row has the same column
	 * count.
	 */
	private TerminalText visibleText() {
		if (frame == null || frame.cells == null || columns < 1) {
			return null;
		}
		var first = viewport.top();
		// One extra row is included while the view is scrolled by a partial row.
		int count = (int) Math.min(frame.liveStart + frame.cells.rows - first,
				rows + (viewport.offset() > 0 ? 1 : 0));
		// For example, liveStart 1000, 24 live rows, top 1010, rows 24 and offset 5 give min(1024
		// - 1010, 25) = 14 rows.
		if (count < 1) {
			return null;
		}
		var lines = new VTermCells[count];
		for (int row = 0; row < count; ++row) {
			var source = cellsFor(first + row);
			if (source == null) {
				return null;
			}
			lines[row] = HistoryCodec.fit(source.row(rowFor(first + row)), columns);
		}
		var boundary = first + count < frame.liveStart + frame.cells.rows ? cellsFor(first + count) : null;
		return new TerminalText(lines, boundary != null && boundary.columns == columns
				&& boundary.continuesPrevious(rowFor(first + count)));
	}

	/**
	 * Does nothing while the frame's column count differs from the view's, such as after a resize
	 * before a new frame. A word range is built at the touched column, and the drag is cancelled
	 * before the listener takes over.
	 */
	private void selectText(float x, float y) {
		if (frame == null || frame.cells == null || frame.cells.columns != columns) {
			return;
		}
		long id = selectionRow(y);
		var line = selectionLine(id);
		if (line == null) {
			showMessage(R.string.terminal_history_loading);
			return;
		}
		var range = TerminalSelectionRange.word(id, selectionColumn(x, false), line);
		if (range == null) {
			return;
		}
		cancelDrag();
		if (selectionListener != null) {
			selectionListener.select(range, x, y);
		}
	}

	void setSelection(TerminalSelection value) {
		selection = value;
		invalidate();
	}

	int rows() {
		return rows;
	}

	int columns() {
		return columns;
	}

	TerminalSelectionSource selectionSource() {
		return session.selectionSource(frame);
	}

	long selectionRow(float y) {
		// Includes the partial-row offset. For example, inset 4, cellHeight 20, offset 5 and y 50
		// give floor(51 / 20) = 2, so the row is top + 2.
		return viewport.top() + (long) Math.floor((y - inset + viewport.offset()) / cellHeight);
	}

	int selectionColumn(float x, boolean end) {
		// The small epsilon makes an exact boundary resolve the same way for start and end. For
		// example, with cellWidth 10 and x 34, column is 3.0, the start is floor(3.0001) = 3 and
		// the end is ceil(2.9999) = 3.
		float column = (x - inset) / cellWidth;
		return (int) (end ? Math.ceil(column - 0.0001f) : Math.floor(column + 0.0001f));
	}

	float selectionX(int column) {
		return inset + column * cellWidth;
	}

	float selectionY(long row) {
		// Inverse of selectionRow: it returns the top pixel of an absolute row.
		return inset + (row - viewport.top()) * cellHeight - viewport.offset();
	}

	float selectionHeight() {
		return cellHeight;
	}

	VTermCells selectionLine(long row) {
		// Returns null above the first history row, below the live screen's used rows, or for a
		// row not loaded yet. A single-row source is used whole; otherwise the row is extracted.
		// Both are fitted to the current column count.
		if (frame == null || row < viewport.first()
				|| row >= frame.liveStart + frame.cells.usedRows()) {
			return null;
		}
		var source = cellsFor(row);
		return source == null ? null
				: HistoryCodec.fit(source.rows == 1 ? source : source.row(rowFor(row)), columns);
	}

	void selectionScroll(int lines) {
		// Adds the amount to the viewport position, in the units position uses. The wheel handler
		// passes whole pixels here.
		viewport.scrollTo(viewport.position() + lines);
		historyChanged();
	}

	void selectionSeek(long row) {
		// Converts an absolute row to the 1-based line number that go takes, which is the
		// numbering historyLabel shows.
		viewport.go(row - viewport.first() + 1);
		historyChanged();
	}

	private String linkAt(float x, float y) {
		// Returns null when links are disabled, no listener is set, or the point lies in the
		// padding. The row includes the partial-row offset, so it indexes into visibleText's rows.
		if (!linksEnabled || openLink == null || x < inset || y < inset
				|| x >= getWidth() - inset || y >= getHeight() - inset) {
			return null;
		}
		var text = visibleText();
		if (text == null) {
			return null;
		}
		int row = (int) ((y - inset + viewport.offset()) / cellHeight);
		int column = (int) ((x - inset) / cellWidth);
		return TerminalUrls.at(text, text.offsetAt(row, column), true);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		updateGeometry(width, height, false);
	}

	/**
	 * For example, width 1080, inset 11 and cellWidth 15 give (1080 - 22) / 15 = 70 columns. The
	 * total cap then limits rows; 4096 columns allow at most 64 rows. The listener hears only real
	 * count changes.
	 */
	private void updateGeometry(int width, int height, boolean fontChanged) {
		// The grid is capped at 4096 rows and columns and at 262144 cells in total.
		int nextColumns = Math.min(4096, (int) ((width - 2 * inset) / cellWidth));
		int nextRows = Math.min(4096, (int) ((height - 2 * inset) / cellHeight));
		if (nextColumns < 1 || nextRows < 1) {
			return;
		}
		nextRows = Math.min(nextRows, 262_144 / nextColumns);
		var changed = rows != nextRows || columns != nextColumns;
		if (!changed && !fontChanged) {
			return;
		}
		if (selection != null) {
			selection.finish();
		}
		rows = nextRows;
		columns = nextColumns;
		// The viewport gets the new row count and whole-pixel cell height. Read-ahead is reset
		// because its rows were planned for the old geometry.
		viewport.geometry(rows, (int) cellHeight);
		history.reset();
		loadingSince = -1;
		historyChanged();
		if (changed && geometryListener != null) {
			geometryListener.onGeometry(rows, columns);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame == null || frame.cells == null) {
			return;
		}
		var terminal = frame.terminal;
		// A preedit draws only with no selection, while following, when it was built from this
		// very frame and its text matches the non-empty composing string.
		var owned = selection == null && viewport.following() && preedit != null && preedit.source == frame
				&& preedit.text.equals(composing) && !composing.isEmpty();
		var markedText = owned ? preedit : null;
		// Shifts drawn rows up by the preedit's scroll rows.
		int cursorScroll = markedText == null ? 0 : markedText.scroll;
		// Cursor shapes: 1 block, 2 underline, anything else a bar.
		int cursorShape = terminal == null
				? 1 : cursorStyle.shape(terminal.cursorShape);
		long clockTime = SystemClock.uptimeMillis();
		// The blink phase comes from uptime: on during the first half of each second.
		boolean cursorOn = clockTime % 1000 < 500;
		boolean cursorAnimated = false, loading = false;
		canvas.save();
		canvas.clipRect(inset, inset, getWidth() - inset, getHeight() - inset);
		// One extra row covers a partially scrolled top, and the loop stops at the last available
		// row.
		for (long row = viewport.top(),
				end = Math.min(frame.liveStart + frame.cells.rows, rows + row + 1); row < end; ++row) {
			var line = cellsFor(row);
			// A history row that is not loaded is skipped and marks the frame as loading.
			if (line == null) {
				loading = true;
				continue;
			}
			boolean live = row >= frame.liveStart;
			int sourceRow = rowFor(row);
			// Computed only with a selection. The highlight is limited to columns before it.
			int contentColumns = selection == null
					? 0
					: TerminalSelectionRange.contentColumns(line, sourceRow);
			for (int column = 0; column < Math.min(columns, line.columns); ++column) {
				int width = line.widthAt(sourceRow, column);
				// A width of 0 marks the trailing half of a wide character. Cells under the
				// preedit are skipped so the preedit draws over a clear area.
				if (width == 0 || (markedText != null && live && markedText.covers(sourceRow, column, width))) {
					continue;
				}
				int attributes = line.attributesAt(sourceRow, column);
				int foreground = line.foregroundArgbAt(sourceRow, column);
				int background = line.backgroundArgbAt(sourceRow, column);
				// The style can replace the source colors.
				foreground = style.color(line.foregroundAt(sourceRow, column), foreground);
				background = style.color(line.backgroundAt(sourceRow, column), background);
				// Attribute bits: 4 blink, 8 reverse, 0x10 conceal.
				boolean reverse = (attributes & 8) != 0;
				if (reverse) {
					int exchange = foreground;
					foreground = background;
					background = exchange;
				}
				// The column range check covers wide cells. For example, cursor column 5 falls in
				// a width-2 cell at column 4, since 4 <= 5 < 6.
				var cursor = selection == null && markedText == null && live && terminal != null && terminal.cursorVisible
						&& sourceRow == terminal.cursorRow && column <= terminal.cursorColumn
						&& terminal.cursorColumn < column + width;
				if (cursor && terminal.cursorBlink) {
					cursorAnimated = true;
				}
				// The cursor shows only while the view has focus and, if blinking, during the on
				// phase.
				var activeCursor = cursor && isFocused()
						&& (!terminal.cursorBlink || cursorOn);
				boolean blockCursor = activeCursor && cursorShape == 1;
				if (blockCursor) {
					int exchange = foreground;
					foreground = background;
					background = exchange;
				}
				float left = inset + column * cellWidth;
				float top = inset + (row - viewport.top() - cursorScroll) * cellHeight - viewport.offset();
				// Picks the source color that ends up as the background. XOR is used because a
				// reverse cell under a block cursor swaps twice and keeps its own background.
				int backgroundSource = reverse ^ blockCursor
						? line.foregroundAt(sourceRow, column)
						: line.backgroundAt(sourceRow, column);
				// A source color flagged with bit 4 of its top byte leaves the view background showing.
				if ((backgroundSource >>> 24 & 4) == 0) {
					paint.setColor(background);
					canvas.drawRect(left, top, left + width * cellWidth, top + cellHeight, paint);
				}
				if (selection != null && selection.selected(row, column, width)
						&& column < contentColumns) {
					// Translucent highlight over the cell background.
					paint.setColor(0x993D80BA);
					canvas.drawRect(left, top, left + width * cellWidth, top + cellHeight, paint);
				}
				// Blink is off during a selection so selected text stays visible. Any blinking
				// cell keeps the redraw timer running.
				boolean blink = selection == null && (attributes & 4) != 0;
				cursorAnimated |= blink;
				// Concealed cells are never drawn, and blinking cells are hidden in the off phase.
				if ((attributes & 0x10) == 0 && (!blink || cursorOn)) {
					drawGlyph(canvas, line, sourceRow, column, left, top, width,
							attributes, foreground);
				}
				// Underline and bar cursors are 2px wide.
				if (activeCursor && cursorShape != 1) {
					paint.setColor(foreground);
					if (cursorShape == 2) {
						canvas.drawRect(left, top + cellHeight - 2, left + cellWidth * width, top + cellHeight, paint);
					} else {
						canvas.drawRect(left, top, left + 2, top + cellHeight, paint);
					}
				}
			}
		}
		// The preedit is drawn after the grid so it sits on top.
		if (markedText != null) {
			drawPreedit(canvas, markedText, cursorShape, cursorOn);
			cursorAnimated |= terminal != null && terminal.cursorBlink;
		}
		canvas.restore();
		// The loading text appears only after 150ms of missing rows. For example, first missing at
		// 1000 and now 1040 schedules a redraw in 110ms.
		if (loading) {
			long now = SystemClock.uptimeMillis();
			if (loadingSince < 0) {
				loadingSince = now;
			}
			long delay = 150 - (now - loadingSince);
			if (delay > 0) {
				postInvalidateDelayed(delay);
			} else {
				paint.setFakeBoldText(false);
				paint.setTextSkewX(0);
				paint.setColor(style.foreground);
				canvas.drawText(getContext().getString(R.string.terminal_history_loading), inset,
						baseline + inset, paint);
			}
		} else {
			loadingSince = -1;
		}
		// Redraws at the next 500ms boundary, where the blink phase flips. For example, uptime
		// 1234 gives a delay of 266.
		if (cursorAnimated && hasWindowFocus()) {
			postInvalidateDelayed(500 - SystemClock.uptimeMillis() % 500);
		}
	}

	/**
	 * Preedit rows are placed relative to liveStart. The cursor position comes from the preedit,
	 * and a block cursor fills with the foreground and draws the text in the background color.
	 */
	private void drawPreedit(Canvas canvas, TerminalPreedit value, int cursorShape, boolean cursorOn) {
		var line = value.cells;
		for (int row = 0; row < line.rows; ++row) {
			for (int column = 0; column < line.columns; ++column) {
				int width = line.widthAt(row, column);
				if (width == 0) {
					continue;
				}
				boolean cursor = frame.terminal.cursorVisible && isFocused()
						&& (!frame.terminal.cursorBlink || cursorOn)
						&& row == value.cursor.cursorRow && column <= value.cursor.cursorColumn
						&& value.cursor.cursorColumn < column + width;
				boolean block = cursor && cursorShape == 1;
				float left = inset + column * cellWidth;
				float top = inset + (frame.liveStart + row - viewport.top()) * cellHeight - viewport.offset();
				if (block) {
					paint.setColor(style.foreground);
					canvas.drawRect(left, top, left + width * cellWidth, top + cellHeight, paint);
				}
				// Code point 0 marks an empty cell, so no glyph is drawn.
				if (line.codePointAt(row, column, 0) != 0) {
					drawGlyph(canvas, line, row, column, left, top, width, 0,
							block ? style.background : style.foreground);
				}
				if (cursor && !block) {
					paint.setColor(style.foreground);
					if (cursorShape == 2) {
						canvas.drawRect(left, top + cellHeight - 2, left + cellWidth * width, top + cellHeight, paint);
					} else {
						canvas.drawRect(left, top, left + 2, top + cellHeight, paint);
					}
				}
			}
		}
	}

	private void drawGlyph(Canvas canvas, VTermCells line, int row, int column, float x, float y, int width,
			int attributes, int foreground) {
		TerminalGlyphRenderer.draw(canvas, paint, glyph, underline, line, row, column, x, y,
				width, attributes, foreground, cellWidth, cellHeight, baseline);
	}

	/**
	 * Three zones: from liveStart on, the live cells; between history.end and liveStart, the
	 * primary cells; below history.end, the read-ahead, which returns null for unloaded rows.
	 */
	private VTermCells cellsFor(long row) {
		if (row >= frame.liveStart) {
			return frame.cells;
		}
		return row >= frame.history.end ? frame.primary : history.line(row);
	}

	/**
	 * Index within the source from cellsFor. For example, with liveStart 1000 and history.end 990,
	 * row 1003 gives 3, row 995 gives 5, and row 500 gives 0 because history lines are single
	 * rows.
	 */
	private int rowFor(long row) {
		if (row >= frame.liveStart) {
			return (int) (row - frame.liveStart);
		}
		return row >= frame.history.end ? (int) (row - frame.history.end) : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		var mouse = event.isFromSource(InputDevice.SOURCE_MOUSE);
		// A mouse press without the secondary button clears a stale secondary flag.
		if (mouse && event.getActionMasked() == MotionEvent.ACTION_DOWN
				&& (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) == 0) {
			secondaryPressed = false;
		}
		if (mouse && ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0
				|| secondaryPressed)) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				openContextAction();
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				secondaryPressed = false;
			}
			return true;
		}

		if (selection != null) {
			return selection.onTouchEvent(event);
		}
		if (fontGesture.touch(event)) {
			return true;
		}

		switch (event.getActionMasked()) {
		// Starts a fresh velocity tracker. It records the press point, the link under it, the
		// viewport position and whether a fling was running. It also schedules the hold and the
		// long press.
		case MotionEvent.ACTION_DOWN:
			if (velocity != null) {
				velocity.recycle();
			}
			velocity = VelocityTracker.obtain();
			velocity.addMovement(event);
			pointer = event.getPointerId(0);
			touchY = event.getY();
			touchX = event.getX();
			longConsumed = false;
			moved = false;
			tapUrl = linkAt(touchX, touchY);
			tapPosition = viewport.position();
			flingAtDown = scroller.isScrolling();
			removeCallbacks(fling);
			scroller.down(touchY);
			postDelayed(hold, 260);
			postDelayed(selectionHold, ViewConfiguration.getLongPressTimeout());
			return true;
		// A cancel or a second finger aborts the drag.
		case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN:
			cancelDrag();
			return true;
		}
		// Events are ignored after a cancel until the next down.
		if (pointer == MotionEvent.INVALID_POINTER_ID || velocity == null) {
			return true;
		}
		velocity.addMovement(event);
		int index = event.findPointerIndex(pointer);
		if (index < 0) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The vertical threshold is smaller. For example, touchSlop 24 gives 8.4px vertically
			// and 24px horizontally.
			if (Math.abs(event.getY(index) - touchY) > Math.max(1, touchSlop * 0.35f)
					|| Math.abs(event.getX(index) - touchX) > touchSlop) {
				moved = true;
				removeCallbacks(selectionHold);
			}
			// Once a long press has started a selection, moves no longer scroll.
			if (!longConsumed) {
				scroller.move(event.getY(index));
				historyChanged();
			}
			break;
		case MotionEvent.ACTION_UP:
			velocity.computeCurrentVelocity(1000);
			// The scroller decides whether the release counts as a tap. The fling velocity is in
			// pixels per second.
			var tap = scroller.up(velocity.getYVelocity(pointer));
			removeCallbacks(hold);
			removeCallbacks(selectionHold);
			velocity.recycle();
			velocity = null;
			pointer = MotionEvent.INVALID_POINTER_ID;
			// A mouse click only takes focus; a touch tap also shows the keyboard.
			if (tap && !longConsumed && !moved && !flingAtDown) {
				// A link opens only if the view did not scroll and the same link was under the
				// press.
				var link = tapPosition == viewport.position()
						? linkAt(event.getX(index), event.getY(index)) : null;
				if (link != null && link.equals(tapUrl) && openLink != null) {
					openLink.accept(link);
				} else if (mouse) {
					super.performClick();
					requestFocus();
				} else {
					performClick();
				}
			}
			// Starts the fling animation if the release left the scroller moving.
			if (scroller.isScrolling()) {
				postOnAnimation(fling);
			}
			historyChanged();
			break;
		}
		return true;
	}

	private void openContextAction() {
		// The guard makes the ACTION_DOWN and BUTTON_PRESS paths for one press run the action
		// once.
		if (secondaryPressed) {
			return;
		}
		secondaryPressed = true;
		cancelDrag();
		requestFocus();
		if (contextAction != null) {
			contextAction.run();
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) {
			return super.onGenericMotionEvent(event);
		}
		if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_PRESS
				&& event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
			openContextAction();
			return true;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_BUTTON_RELEASE
				&& event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
			secondaryPressed = false;
			return true;
		}
		if (event.getActionMasked() != MotionEvent.ACTION_SCROLL
				|| frame == null || !historyAvailable()) {
			return super.onGenericMotionEvent(event);
		}
		// Each wheel notch scrolls 3 rows of pixels, clamped to 10 view heights. For example,
		// wheel 1 with cellHeight 20 gives -60.
		float wheel = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
		if (!Float.isFinite(wheel) || wheel == 0) {
			return super.onGenericMotionEvent(event);
		}
		stopFling();
		double pixels = Math.max(-getHeight() * 10.0,
				Math.min(getHeight() * 10.0, -wheel * cellHeight * 3));
		double total = mouseScrollRemainder + pixels;
		mouseScrollRemainder = total;
		// The cast truncates toward zero. For example, 2.7 scrolls 2 and keeps 0.7, and -2.7
		// scrolls -2 and keeps -0.7.
		int whole = (int) total;
		mouseScrollRemainder = total - whole;
		if (whole != 0) {
			selectionScroll(whole);
		}
		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		showKeyboard();
		return true;
	}

	/**
	 * Stops the fling, drops the tracked pointer and releases the velocity tracker.
	 */
	private void cancelDrag() {
		stopFling();
		pointer = MotionEvent.INVALID_POINTER_ID;
		if (velocity != null) {
			velocity.recycle();
			velocity = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reports focus and window focus before marking the view attached.
		ime.focused(isFocused());
		ime.windowFocused(hasWindowFocus());
		ime.attached(true);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The pinch gesture and any drag end before the view is detached.
		fontGesture.cancel();
		cancelDrag();
		ime.attached(false);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocused) {
		super.onFocusChanged(gainFocus, direction, previouslyFocused);
		if (!gainFocus && fontGesture != null) {
			fontGesture.cancel();
		}
		if (ime != null) {
			ime.focused(gainFocus);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing window focus ends gestures and resets the G shortcut flag, so a missed key-up
		// cannot swallow a later G. Regaining focus lets the input buffer finish a shortcut
		// composition.
		if (!hasFocus) {
			fontGesture.cancel();
			cancelDrag();
			shortcutKeyDown = false;
		} else if (input != null) {
			input.finishShortcutComposition();
		}
		ime.windowFocused(hasFocus);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// A session is required, and the software keyboard must be allowed.
		return session != null && softwareKeyboardAllowed;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		ime.connectionCreated();
		// input is non-null here because onCheckIsTextEditor requires a session, and setSession
		// creates input with one.
		return onCheckIsTextEditor() ? input.openConnection(this, outAttrs) : null;
	}

	@Override
	public void composingChanged(TerminalInputBuffer source) {
		// Ignores buffers replaced by setSession. It mirrors the composing text to the session,
		// follows input while text is composing, and reports the selection and composing span to
		// the input method.
		if (input != source) {
			return;
		}
		composing = source.editable.toString();
		if (session != null) {
			session.setComposition(composing);
		}
		if (!composing.isEmpty()) {
			inputFollow();
		}
		inputMethod().updateSelection(this, Selection.getSelectionStart(source.editable),
				Selection.getSelectionEnd(source.editable),
				BaseInputConnection.getComposingSpanStart(source.editable),
				BaseInputConnection.getComposingSpanEnd(source.editable));
		invalidate();
	}

	private InputMethodManager inputMethod() {
		return getContext().getSystemService(InputMethodManager.class);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		// KEYCODE_UNKNOWN with characters carries a whole string, which is checked as a shortcut
		// first.
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
			if (appShortcut(event.getCharacters())) {
				return true;
			}
			return sendTerminalText(event.getCharacters(), 0);
		}
		return super.onKeyMultiple(keyCode, count, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The mouse back button is swallowed on both down and up.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (event.isFromSource(InputDevice.SOURCE_MOUSE)
						|| event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE))) {
			return true;
		}
		// Ctrl+Shift+V pastes and Ctrl+Shift+C copies, before any modifier handling.
		if (event.isCtrlPressed() && event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_V) {
			pasteClipboard();
			return true;
		}
		if (event.isCtrlPressed() && event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_C) {
			copyVisibleScreen();
			return true;
		}
		// Modifier bits: 1 shift, 2 alt, 4 ctrl.
		int modifiers = (event.isShiftPressed() ? 1 : 0)
				| (event.isAltPressed() ? 2 : 0)
				| (event.isCtrlPressed() ? 4 : 0);
		// G without Meta may trigger the advanced action; repeats and the matching key-up are swallowed.
		if (keyCode == KeyEvent.KEYCODE_G && !event.isMetaPressed()) {
			// While a G shortcut is held, further G downs are swallowed.
			if (shortcutKeyDown) {
				return true;
			}
			// Auto-repeat of a matching shortcut is swallowed without firing again.
			if (event.getRepeatCount() > 0 && TerminalShortcuts.advanced("g", this.modifiers | modifiers)) {
				return true;
			}
			if (appShortcut("g", this.modifiers | modifiers)) {
				shortcutKeyDown = true;
				return true;
			}
		}
		// Special keys go out as terminal keys with the event's modifiers.
		var key = keyFor(keyCode);
		if (key != null) {
			sendTerminalKey(key, modifiers);
			return true;
		}
		// F1 to F12 map to 1 to 12; for example, F5 sends 5. The key is still consumed when
		// pending composition cannot be committed.
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
			if (input == null || input.commitPending()) {
				accepted(session != null && session.functionKey(keyCode - KeyEvent.KEYCODE_F1 + 1,
						this.modifiers | modifiers));
			}
			return true;
		}
		if (KeyEvent.isModifierKey(keyCode)) {
			return true;
		}

		// Ctrl and Alt are stripped so the character map returns the base character. Ctrl and Alt
		// travel in the modifier bits instead.
		int unicode = event.getUnicodeChar(event.getMetaState()
				& ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
		if ((unicode & KeyCharacterMap.COMBINING_ACCENT) != 0) {
			deadKey = unicode & KeyCharacterMap.COMBINING_ACCENT_MASK;
			return true;
		}
		if (unicode != 0) {
			// Without a combination, the accent is sent on its own before the character.
			if (deadKey != 0) {
				int combined = KeyCharacterMap.getDeadChar(deadKey, unicode);
				if (combined != 0) {
					unicode = combined;
				} else {
					sendTerminalText(new String(Character.toChars(deadKey)), modifiers);
				}
				deadKey = 0;
			}
			sendTerminalText(new String(Character.toChars(unicode)), modifiers);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_G && shortcutKeyDown) {
			shortcutKeyDown = false;
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (event.isFromSource(InputDevice.SOURCE_MOUSE)
						|| event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE))) {
			return true;
		}
		if (keyFor(keyCode) == null && !KeyEvent.isModifierKey(keyCode)
				&& (keyCode < KeyEvent.KEYCODE_F1 || keyCode > KeyEvent.KEYCODE_F12)
				&& event.getUnicodeChar() == 0) {
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	/**
	 * Returns null for keys without a terminal key equivalent.
	 */
	private static VTermBridge.Key keyFor(int keyCode) {
		return switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> VTermBridge.Key.ENTER;
		case KeyEvent.KEYCODE_DEL -> VTermBridge.Key.BACKSPACE;
		case KeyEvent.KEYCODE_FORWARD_DEL -> VTermBridge.Key.DELETE;
		case KeyEvent.KEYCODE_TAB -> VTermBridge.Key.TAB;
		case KeyEvent.KEYCODE_ESCAPE -> VTermBridge.Key.ESCAPE;
		case KeyEvent.KEYCODE_DPAD_UP -> VTermBridge.Key.UP;
		case KeyEvent.KEYCODE_DPAD_DOWN -> VTermBridge.Key.DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT -> VTermBridge.Key.LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT -> VTermBridge.Key.RIGHT;
		case KeyEvent.KEYCODE_INSERT -> VTermBridge.Key.INSERT;
		case KeyEvent.KEYCODE_PAGE_UP -> VTermBridge.Key.PAGE_UP;
		case KeyEvent.KEYCODE_PAGE_DOWN -> VTermBridge.Key.PAGE_DOWN;
		case KeyEvent.KEYCODE_MOVE_HOME -> VTermBridge.Key.HOME;
		case KeyEvent.KEYCODE_MOVE_END -> VTermBridge.Key.END;
		default -> null;
		};
	}
}
