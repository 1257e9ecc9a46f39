/*
 * Drives a software mouse cursor while pointer capture is on. Relative mouse events move a
 * TerminalPointerPosition. Button changes and moves become absolute SOURCE_MOUSE events at the
 * cursor and go to Host.touch, while hover moves and scrolls go to Host.generic. A secondary press
 * calls Host.context. draw paints an arrow at the cursor, and resize should get the view size so
 * that moves are clamped to it.
 */
package com.brivero.next.coreterminal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

final class TerminalPointer {
    interface Host {
        void invalidate();

        void touch(MotionEvent event);

        void generic(MotionEvent event);

        void context();
    }

    private final Host host;
    private final float density;
    private final TerminalPointerPosition position = new TerminalPointerPosition();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();
    /**
     * primary and secondary hold the button state last forwarded; downTime is the time of the last
     * primary press and is used as the down time of every synthetic event.
     */
    private boolean captured;
    private boolean primary;
    private boolean secondary;
    private long downTime;

    TerminalPointer(Host host, float density) {
        this.host = host;
        this.density = density;
        // The arrow is drawn in dp units with its tip at the origin, so the tip marks the cursor
        // point once draw scales by density.
        arrow.moveTo(0f, 0f);
        arrow.lineTo(0f, 20f);
        arrow.lineTo(5f, 15f);
        arrow.lineTo(9f, 23f);
        arrow.lineTo(13f, 21f);
        arrow.lineTo(9f, 13f);
        arrow.lineTo(16f, 13f);
        arrow.close();
    }

    void resize(int width, int height) { position.resize(width, height); }

    void capture(boolean value) {
        if (captured == value) return;
        captured = value;
        if (!value) {
            long time = SystemClock.uptimeMillis();
            // Releasing capture with the primary button held sends CANCEL, which ends the gesture
            // its DOWN started.
            if (primary) send(time, MotionEvent.ACTION_CANCEL, 0, 0, 0, 0f, 0f, true);
            primary = false;
            secondary = false;
        }
        host.invalidate();
    }

    boolean event(MotionEvent event) {
        // Only relative mouse events are handled, and only while captured; false leaves every
        // other event to normal handling.
        if (!captured || !event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
            // For a relative source the coordinates are deltas, so the historical samples are
            // applied in order before the current one.
            for (int i = 0; i < event.getHistorySize(); i++) {
                position.move(event.getHistoricalX(i), event.getHistoricalY(i));
            }
            position.move(event.getX(), event.getY());
        }
        long time = event.getEventTime();
        int buttons = event.getButtonState();
        int meta = event.getMetaState();
        int device = event.getDeviceId();
        boolean wantedPrimary = (buttons & MotionEvent.BUTTON_PRIMARY) != 0;
        boolean wantedSecondary = (buttons & MotionEvent.BUTTON_SECONDARY) != 0;
        // UP and CANCEL count as releasing both buttons, whatever the button state says.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            wantedPrimary = false;
            wantedSecondary = false;
        }
        if (primary != wantedPrimary) {
            primary = wantedPrimary;
            if (primary) downTime = time;
            // Pressing primary sends DOWN; releasing it sends UP, or CANCEL when the incoming
            // action was CANCEL.
            send(time, primary ? MotionEvent.ACTION_DOWN
                    : action == MotionEvent.ACTION_CANCEL ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP,
                    buttons, meta, device, 0f, 0f, true);
        } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_HOVER_MOVE) {
            // A move with primary held goes to touch as MOVE; otherwise it goes to generic as
            // HOVER_MOVE.
            send(time, primary ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_HOVER_MOVE,
                    buttons, meta, device, 0f, 0f, primary);
        }
        if (secondary != wantedSecondary) {
            secondary = wantedSecondary;
            // Secondary only calls context on press and is never forwarded as a click.
            if (secondary) host.context();
        }
        if (action == MotionEvent.ACTION_SCROLL) {
            // Scroll amounts travel on the scroll axes of an event sent through generic.
            send(time, action, buttons, meta, device,
                    event.getAxisValue(MotionEvent.AXIS_VSCROLL),
                    event.getAxisValue(MotionEvent.AXIS_HSCROLL), false);
        }
        host.invalidate();
        return true;
    }

    private void send(long time, int action, int buttons, int meta, int device,
            float vertical, float horizontal, boolean allowButtons) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = position.x();
        coords[0].y = position.y();
        // Pressure is 1 only while primary is held.
        coords[0].pressure = primary ? 1f : 0f;
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, vertical);
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, horizontal);
        MotionEvent event = MotionEvent.obtain(downTime, time, action, 1, properties,
                coords, meta, allowButtons ? buttons & ~MotionEvent.BUTTON_SECONDARY : buttons,
                1f, 1f, device, 0, InputDevice.SOURCE_MOUSE, 0);
        try {
            if (allowButtons) {
                host.touch(event);
            } else {
                host.generic(event);
            }
        } finally {
            // The event is recycled as soon as the host returns, so the host must not keep a
            // reference to it.
            event.recycle();
        }
    }

    void draw(Canvas canvas) {
        if (!captured) return;
        // save and restoreToCount keep the translate and scale from affecting later drawing.
        int save = canvas.save();
        canvas.translate(position.x(), position.y());
        canvas.scale(density, density);
        paint.setStrokeWidth(2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // A light 2 dp outline is stroked first, then the dark fill is painted over its inner
        // half.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffeeeeee);
        canvas.drawPath(arrow, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff111111);
        canvas.drawPath(arrow, paint);
        canvas.restoreToCount(save);
    }
}
