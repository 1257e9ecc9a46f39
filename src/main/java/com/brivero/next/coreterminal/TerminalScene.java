/*
 * Builds the terminal screen as a vertical stack of four rows: a tab strip, an area that layers
 * the terminal with an empty-sessions label, history and font-size badges and a starter panel, a
 * status bar for finished sessions, and an extra-keys row. Taps and gestures are forwarded to the
 * Actions callbacks. setSession, setFrame and setAppearance push state down into the child views.
 * A text selection is an overlay added to the area and removed by closeSelection. In pointer mode,
 * captured mouse events go to a TerminalPointer, which is drawn over the children.
 */
package com.brivero.next.coreterminal;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TerminalScene extends LinearLayout {
  interface Actions {
    void add(); void restart(); void retryStarter(); void select(String id);
    void close(String id); default void sessions() {} void settings(); void openLink(String url);
    void desktopActions();
  }

  final TerminalTabsView tabs;
  final TerminalView terminal; final FrameLayout area;
  final TextView emptySessions, historyBadge, fontSizeBadge; final TerminalStarterPanel starterPanel;
  private TerminalSession session; private TerminalSession.Frame shown; private TerminalAppearance.State appearance;
  private TerminalAppearance.Style backdropStyle; private boolean landscape;
  private TerminalSelection selection;
  private boolean pointerEnabled;
  private final TerminalPointer desktopPointer;
  final LinearLayout status; final TextView stateText, newSession; final ExtraKeysView extraKeys;

  TerminalScene(Context context, Actions actions) {
    super(context);
    // The host lets the pointer dispatch touch and generic motion events through this layout, open
    // the desktop actions and request a redraw.
    desktopPointer = new TerminalPointer(new TerminalPointer.Host() {
      @Override public void touch(MotionEvent event) { TerminalScene.super.dispatchTouchEvent(event); }
      @Override public void generic(MotionEvent event) { TerminalScene.super.dispatchGenericMotionEvent(event); }
      @Override public void context() { actions.desktopActions(); }
      @Override public void invalidate() { TerminalScene.this.invalidate(); }
    }, getResources().getDisplayMetrics().density);
    setOrientation(VERTICAL);
    tabs = new TerminalTabsView(context, actions::select, actions::close, actions::add, actions::settings);
    tabs.setAvailable(false); tabs.setSessionsAction(actions::sessions);
    addView(tabs, new LayoutParams(MATCH_PARENT, dp(44))); terminal = new TerminalView(context);
    terminal.setSelectionListener(this::selectText);
    terminal.setLinkListener(actions::openLink);
    terminal.setContextAction(actions::desktopActions);
    area = new FrameLayout(context); area.addView(terminal, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    emptySessions = label(context.getString(R.string.terminal_sessions_empty));
    emptySessions.setGravity(Gravity.CENTER); emptySessions.setVisibility(View.GONE);
    emptySessions.setOnClickListener(view -> actions.sessions());
    area.addView(emptySessions, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    historyBadge = label(""); historyBadge.setTextSize(12f); historyBadge.setVisibility(View.GONE);
    historyBadge.setContentDescription(context.getString(R.string.terminal_history_bottom));
    historyBadge.setOnClickListener(view -> terminal.historyBottom());
    FrameLayout.LayoutParams historyLayout = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(36), Gravity.END | Gravity.TOP);
    historyLayout.setMargins(dp(4), dp(4), dp(4), 0); area.addView(historyBadge, historyLayout);
    fontSizeBadge = label(""); fontSizeBadge.setTextSize(12f); fontSizeBadge.setVisibility(View.GONE);
    FrameLayout.LayoutParams fontLayout = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(36), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    fontLayout.bottomMargin = dp(6); area.addView(fontSizeBadge, fontLayout);
    starterPanel = new TerminalStarterPanel(context, actions::retryStarter);
    // Zero height with weight 1 gives the area all vertical space left after the tabs, the status
    // bar and the extra keys.
    area.addView(starterPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); addView(area, new LayoutParams(MATCH_PARENT, 0, 1));
    status = new LinearLayout(context); status.setOrientation(VERTICAL);
    stateText = label(context.getString(R.string.terminal_starting)); stateText.setTextSize(13f);
    status.addView(stateText, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    newSession = label(context.getString(R.string.terminal_new)); newSession.setVisibility(View.GONE);
    newSession.setOnClickListener(view -> actions.restart());
    status.addView(newSession, new LayoutParams(MATCH_PARENT, dp(48))); status.setVisibility(View.GONE); addView(status, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    extraKeys = new ExtraKeysView(context, terminal); extraKeys.setVisibility(View.GONE);
    addView(extraKeys, new LayoutParams(MATCH_PARENT, dp(42)));
    terminal.setHistoryListener(this::refreshHistoryBadge);
    // Runs last because it styles the views created above; appearance starts null, so the equals
    // check never skips this first call.
    setAppearance(TerminalAppearance.DEFAULT);
  }
  void setLandscape(boolean value) {
    if (landscape == value) return;
    landscape = value; updateBackdrop();
  }
  boolean isLandscape() { return landscape; }
  private void updateBackdrop() {
    // Portrait gets a transparent background, while landscape builds a new backdrop only when none
    // is set or the style changed.
    if (!landscape) { setBackgroundColor(0); return; }
    if (!(getBackground() instanceof TerminalBackdrop) || backdropStyle != appearance.style) {
      backdropStyle = appearance.style; setBackground(new TerminalBackdrop(appearance.style));
    }
  }
  void setPointerEnabled(boolean value) {
    if (pointerEnabled == value) return;
    pointerEnabled = value;
    // Capture is posted to run on a later pass of the message loop, and capturePointer checks its
    // conditions again at that point.
    if (value) post(this::capturePointer); else { releasePointerCapture(); desktopPointer.capture(false); }
  }
  private void capturePointer() {
    // Capture is requested only for a shown view in a focused window; the request is posted again
    // when the window gains focus.
    if (!pointerEnabled || !isShown() || !hasWindowFocus() || hasPointerCapture()) return;
    requestPointerCapture();
  }
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) post(this::capturePointer); else desktopPointer.capture(false);
  }
  @Override public void onPointerCaptureChange(boolean captured) {
    super.onPointerCaptureChange(captured);
    // The pointer treats capture as active only while pointer mode is on.
    desktopPointer.capture(captured && pointerEnabled);
  }
  @Override public boolean dispatchCapturedPointerEvent(MotionEvent event) {
    if (pointerEnabled && desktopPointer.event(event)) return true;
    // An event the pointer does not consume ends capture and then falls through to default
    // dispatch.
    if (pointerEnabled) releasePointerCapture();
    return super.dispatchCapturedPointerEvent(event);
  }
  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); desktopPointer.resize(w, h); }
  /**
   * Drawing after the children puts the pointer on top of everything else in the scene.
   */
  @Override protected void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); desktopPointer.draw(canvas); }
  /**
   * Capture is dropped before detaching so the pointer is not left in the captured state.
   */
  @Override protected void onDetachedFromWindow() { releasePointerCapture(); desktopPointer.capture(false); super.onDetachedFromWindow(); }
  void setAppearance(TerminalAppearance.State value) {
    if (value.equals(appearance)) return;
    // Any open selection is closed first and focus returns to the terminal; then the new colors
    // are applied to every child view.
    closeSelection(true); appearance = value; terminal.setAppearance(value); TerminalChrome colors = TerminalChrome.of(value);
    emptySessions.setTextColor(colors.text); tabs.setAppearance(value);
    status.setBackgroundColor(colors.bar); stateText.setTextColor(0xffeeeeee); TerminalWidgets.key(newSession, colors, 0xffeeeeee);
    historyBadge.setBackground(TerminalWidgets.shape(historyBadge, colors.surface, colors.outline, 9)); historyBadge.setTextColor(colors.text);
    fontSizeBadge.setBackground(TerminalWidgets.shape(fontSizeBadge, colors.surface, colors.outline, 9)); fontSizeBadge.setTextColor(colors.text);
    extraKeys.setAppearance(value); starterPanel.appearance(value); updateBackdrop();
  }
  /**
   * Switching sessions stops any key repeat and drops the selection without refocusing. shown is
   * cleared so the next setFrame is never skipped as a repeat.
   */
  void setSession(TerminalSession next) { if (session == next) return; extraKeys.cancelRepeat(); closeSelection(false); session = next; shown = null; terminal.setSession(next); }

  void setFrame(TerminalSession.Frame frame) {
    // Compares by identity, so the same frame object is applied only once. For a finished session
    // the status text shows the error if present, else the exit code, else a plain closed message.
    if (shown == frame) return; shown = frame; terminal.setFrame(frame);
    boolean finished = session != null && TerminalService.isFinished(session);
    status.setVisibility(finished ? VISIBLE : GONE); newSession.setVisibility(finished ? VISIBLE : GONE);
    if (!finished) return;
    if (frame.error != null) stateText.setText(getContext().getString(R.string.terminal_failed, frame.error));
    else if (frame.exitCode != null) stateText.setText(getContext().getString(R.string.terminal_exit_code, frame.exitCode));
    else stateText.setText(R.string.terminal_closed);
  }

  private void refreshHistoryBadge() {
    String text = getContext().getString(R.string.terminal_history_badge, terminal.historyLabel());
    if (!text.contentEquals(historyBadge.getText())) historyBadge.setText(text);
    // The badge is visible only while history is being browsed and no selection is open.
    historyBadge.setVisibility(selection == null && terminal.browsing() ? VISIBLE : GONE);
  }
  private void selectText(TerminalSelectionRange range, float x, float y) {
    if (session == null) return; closeSelection(false); TerminalSession source = session;
    // The first callback closes the overlay if it is still the current selection. The second also
    // pastes the clipboard, but only if the scene still shows the session the selection was made
    // in.
    TerminalSelection opened = new TerminalSelection(getContext(), terminal, range, target -> { if (selection == target) closeSelection(true); }, target -> {
      if (selection != target || session != source) return; closeSelection(true); terminal.pasteClipboard();
    });
    // The history badge stays hidden while selecting; closeSelection recomputes it afterwards.
    selection = opened; historyBadge.setVisibility(GONE); terminal.setSelection(opened);
    area.addView(opened, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); opened.begin(x, y);
  }
  boolean closeSelection(boolean focus) {
    // Returns false when no selection is open.
    TerminalSelection old = selection; if (old == null) return false;
    selection = null; old.dispose(); area.removeView(old); terminal.setSelection(null);
    // Reapplies the shown frame once the selection is cleared, then recomputes the badge now that
    // selection is null.
    if (shown != null) terminal.setFrame(shown); refreshHistoryBadge();
    if (focus) terminal.requestFocus(); return true;
  }
  /**
   * Shared label defaults: light text, 14sp, vertically centered, 12dp horizontal and 4dp vertical
   * padding, not focusable.
   */
  private TextView label(String value) {
    TextView view = new TextView(getContext()); view.setText(value); view.setTextColor(0xffefefef);
    view.setTextSize(14f); view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(dp(12), dp(4), dp(12), dp(4));
    view.setFocusable(false); return view;
  }

  /**
   * Converts density-independent pixels to pixels for this view through TerminalWidgets.
   */
  private int dp(int value) { return TerminalWidgets.dp(this, value); }
}
