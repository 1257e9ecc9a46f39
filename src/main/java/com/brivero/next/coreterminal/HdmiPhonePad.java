/*
 * Fills the phone screen with black and consumes all touch, generic and captured pointer events.
 * It keeps the pointer captured whenever the view is shown and its window is focused, and can draw
 * an optional centred hint line.
 */
package com.brivero.next.coreterminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

/** Black surface shown on the phone that swallows touch and captures the pointer. */
final class HdmiPhonePad extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String hint = "";

    HdmiPhonePad(Context context) {
        super(context);
        setBackgroundColor(0xff000000);
        setClickable(true);
        setFocusable(false);
        // A null pointer icon hides the mouse cursor over the pad.
        setPointerIcon(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL));
        paint.setColor(0xff8a94a0);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    void setHint(String value) {
        hint = value == null ? "" : value;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff000000);
        if (hint.isEmpty()) return;
        // Text scales with width but never below 28 px; a 1080 px wide pad gives 37.8 px.
        paint.setTextSize(Math.max(28f, getWidth() * 0.035f));
        canvas.drawText(hint, getWidth() / 2f, getHeight() / 2f, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) { return true; }
    @Override public boolean onGenericMotionEvent(MotionEvent event) { return true; }
    @Override public boolean onCapturedPointerEvent(MotionEvent event) { return true; }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Capture is posted rather than called directly and re-checked in captureWhenShown, since
        // pointer capture needs the view shown in a focused window.
        if (hasWindowFocus) post(this::captureWhenShown);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(this::captureWhenShown);
    }

    private void captureWhenShown() {
        if (isShown() && hasWindowFocus()) {
            // A refused capture request is ignored; the next focus or visibility change tries
            // again.
            try { requestPointerCapture(); } catch (RuntimeException ignored) {}
        }
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding releases capture; showing again re-requests it.
        if (!isShown() && hasPointerCapture()) releasePointerCapture();
        else if (isShown()) post(this::captureWhenShown);
    }
}
