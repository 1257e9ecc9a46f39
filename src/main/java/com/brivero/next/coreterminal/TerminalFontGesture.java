/*
 * Turns a two-finger pinch into font-scaling calls on a Host. touch receives every MotionEvent of
 * a stream. When a second finger lands and every pointer is a finger, the gesture is captured with
 * host.capture(true), and host.begin decides whether it is accepted. While accepted, the
 * ScaleGestureDetector reports factors to host.scale. Dropping from two fingers to one, a full
 * lift or a cancel ends it through host.end. cancel ends an accepted gesture as canceled from
 * outside the event stream.
 */
package com.brivero.next.coreterminal;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

final class TerminalFontGesture {
    private final ScaleGestureDetector detector;
    private final Host host;
    /**
     * True from the qualifying second finger until the final up or cancel; touch returns it so the
     * caller knows to keep the events.
     */
    private boolean captured;
    /**
     * Holds host.begin's answer and gates every scale and end callback, so a declined pinch never
     * reaches the host beyond begin.
     */
    private boolean accepted;

    TerminalFontGesture(Context context, Host host) {
        this.host = host;
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector current) {
                // Refusing here makes the detector ignore the pinch when the host declined it in
                // touch.
                return accepted;
            }

            @Override
            public boolean onScale(ScaleGestureDetector current) {
                if (accepted) host.scale(current.getScaleFactor());
                return true;
            }
        });
        // Quick scale (double-tap then drag) and stylus scaling are off, so only the two-finger
        // path in touch can start a resize.
        detector.setQuickScaleEnabled(false);
        detector.setStylusScaleEnabled(false);
    }

    boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        // A new stream first ends anything left from the previous one, canceling an accepted
        // resize, before the capture flag is reset.
        if (action == MotionEvent.ACTION_DOWN) {
            cancel();
            captured = false;
        }
        // Only the first qualifying POINTER_DOWN runs begin; a third finger does not restart the
        // resize.
        if (!captured && action == MotionEvent.ACTION_POINTER_DOWN && fingers(event)) {
            captured = true;
            host.capture(true);
            accepted = host.begin();
        }
        // The detector sees every event, including those before capture, so it knows the pointer
        // positions when scaling starts.
        detector.onTouchEvent(event);
        // Sampled before the release below, so the final UP of a captured gesture is still
        // reported as consumed.
        boolean consume = captured;
        // POINTER_UP with two pointers is the drop to one finger. End reports canceled only for
        // ACTION_CANCEL, so a normal lift keeps the new size.
        if (accepted && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2)) {
            accepted = false;
            host.end(action == MotionEvent.ACTION_CANCEL);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Capture lasts until every finger lifts, even after the pinch itself has ended.
            if (captured) host.capture(false);
            captured = false;
        }
        return consume;
    }

    void cancel() {
        if (accepted) {
            accepted = false;
            host.end(true);
        }
        if (captured) host.capture(false);
    }

    /**
     * Requires at least two pointers, all finger tools; a finger plus a stylus or mouse returns
     * false.
     */
    private static boolean fingers(MotionEvent event) {
        if (event.getPointerCount() < 2) return false;
        for (int index = 0; index < event.getPointerCount(); index++) {
            if (event.getToolType(index) != MotionEvent.TOOL_TYPE_FINGER) return false;
        }
        return true;
    }

    interface Host {
        boolean begin();
        void scale(float factor);
        void end(boolean canceled);
        void capture(boolean capture);
    }
}
