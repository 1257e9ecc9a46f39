/*
 * Turns touch drags into scroll positions on a ScrollTarget and then runs a decaying fling,
 * carrying momentum from an unfinished fling into the next gesture. A gesture is down, then any
 * number of move calls, then up or cancel. The host calls step once per frame while it returns
 * true. move and up also call hold, so a finger resting on a carried fling stops it. Dragging is
 * measured absolutely from the touch origin, while a fling advances by velocity times frame time.
 * All timing comes from the injected Clock.
 */
package com.brivero.next.coreterminal;

import java.util.Objects;

public final class KineticScroller {
    /**
     * How long a finger must rest within the slop after landing on a carried fling before hold
     * stops that fling.
     */
    public static final long HOLD_DELAY_MS = 260L;
    public interface Clock {
        long uptimeMillis();
    }

    public interface ScrollTarget {
        long position();

        long maximum();

        void scrollTo(long position);

        int heightPx();

        int lineHeightPx();

        long totalLines();
    }

    private final Clock clock;
    private final ScrollTarget target;
    private final float density;
    private final int touchSlop;
    /**
     * Velocities are in position units per second, and a drag moves one position unit per pixel.
     * carryVelocity is momentum brought into the current gesture. recentVelocity with recentUntil
     * lets a just-finished fling still be carried.
     */
    private float lastY, downY, dragOriginY, velocity, carryVelocity, recentVelocity;
    private boolean touchActive, touchMoved, holdStopped, scrolling;
    private long dragOriginPosition, lastFrame, holdDeadline;
    private long recentUntil;
    /**
     * Counts consecutive carried flicks, capped at 4; start uses it to boost the carried momentum.
     */
    private int stack;

    public KineticScroller(Clock clock, ScrollTarget target, float density, int touchSlop) {
        this.clock = Objects.requireNonNull(clock);
        this.target = Objects.requireNonNull(target);
        if (!Float.isFinite(density) || density <= 0f || touchSlop < 0) throw new IllegalArgumentException("positive density and nonnegative touch slop required");
        this.density = density; this.touchSlop = touchSlop;
    }

    public void down(float y) {
        requireFinite(y); long t = clock.uptimeMillis();
        // Momentum of a running or recently finished fling carries into the new gesture.
        carryVelocity = scrolling ? velocity : t <= recentUntil ? recentVelocity : 0f;
        boolean carried = Math.abs(carryVelocity) > 1f;
        // stopAnimation(false) halts the frame loop but keeps the velocities, so the fling is
        // paused until the gesture decides what to do with it.
        if (carried) { stack = Math.min(4, stack + 1); stopAnimation(false); } else stack = 0;
        touchActive = true; touchMoved = false; holdStopped = false;
        holdDeadline = carried ? t + HOLD_DELAY_MS : 0L;
        // Drag offsets are taken from this origin rather than summed per move, so rounding never
        // drifts.
        lastY = downY = dragOriginY = y; dragOriginPosition = target.position();
    }

    public void move(float y) {
        requireFinite(y); if (!touchActive) return;
        // Checking hold first lets a finger that rested past the deadline stop the fling before
        // this move can count as a drag.
        hold();
        float dy = lastY - y; lastY = y;
        boolean carried = Math.abs(carryVelocity) > 1f;
        // With carried momentum the slop shrinks to 35% of touchSlop, at least one pixel, so a
        // follow-up flick starts dragging sooner; touchSlop 20 gives 7 pixels.
        float slop = carried ? Math.max(1f, touchSlop * 0.35f) : touchSlop;
        if (Math.abs(y - downY) > slop) { touchMoved = true; holdStopped = false; holdDeadline = 0L; }
        if (touchMoved) {
            // Each move of at least half a pixel in the carried direction bleeds 12% off the
            // carried momentum, so a long drag keeps little of it.
            if (Math.abs(dy) >= 0.5f && Math.signum(dy) == Math.signum(carryVelocity) && Math.abs(carryVelocity) > 1f) carryVelocity *= 0.88f;
            dragTo(y);
        }
    }

    public boolean up(float fingerVelocityY) {
        requireFinite(fingerVelocityY); if (!touchActive) return false;
        hold();
        boolean tap = !touchMoved && !holdStopped;
        int max = Math.max(dp(18_000), target.heightPx() * 18);
        // Finger velocity is clamped to the larger of 18,000 dp or 18 view heights per second. It
        // is then negated, because a finger moving down scrolls toward position 0, and scaled by
        // gestureMultiplier.
        float release = -Math.max(-max, Math.min(max, fingerVelocityY)) * gestureMultiplier();
        touchActive = false; holdDeadline = 0L;
        // Without a drag no fling starts: after a hold all momentum memory is cleared, while a
        // plain tap only drops the carried value and leaves the paused fling stopped.
        if (touchMoved) start(release); else { if (holdStopped) clearCarry(); else carryVelocity = 0f; holdStopped = false; }
        return tap;
    }

    public void hold() {
        // A finger resting past the hold deadline stops the carried fling.
        if (touchActive && !touchMoved && holdDeadline != 0L && clock.uptimeMillis() >= holdDeadline) {
            holdStopped = true;
            holdDeadline = 0L; stopAnimation(true); clearCarry();
        }
    }

    public void cancel() { touchActive = false; holdStopped = false; holdDeadline = 0L; clearCarry(); }

    public void stop() { cancel(); touchMoved = false; stopAnimation(true); }

    public boolean step() {
        if (!scrolling) return false;
        long now = clock.uptimeMillis();
        // Frame time is clamped to 1–50 ms, so a stalled frame jumps at most 50 ms worth and a
        // repeated timestamp still advances.
        float dt = Math.max(0.001f, Math.min(0.050f, (now - lastFrame) / 1000f)); lastFrame = now;
        // Every step moves at least one unit, so a slow fling still reaches the stop threshold or
        // an edge instead of stalling.
        long before = target.position(); int delta = Math.round(velocity * dt); if (delta == 0) delta = velocity > 0 ? 1 : -1;
        scrollBy(delta); long after = target.position(); boolean edge = after == before || after <= 0 || after >= target.maximum();
        // Decay is independent of frame rate at 0.982 per 1/60 s; after one second velocity is
        // about 0.982^60 ≈ 0.34 of its start. Each frame also renews a 700 ms carry window.
        velocity *= (float) Math.pow(0.982f, dt * 60f); remember(velocity, 700);
        int stop = Math.max(dp(45), target.heightPx() / 28);
        if (edge || Math.abs(velocity) < stop) stopAnimation(true);
        return scrolling;
    }

    public boolean isScrolling() { return scrolling; }
    public float velocity() { return velocity; }

    private void start(float raw) {
        float previous = carryVelocity; carryVelocity = 0f; float initial = raw;
        // Same-direction momentum is added with a boost of 1.05 plus 0.22 per stacked flick: raw
        // 3000 after a carry of 2000 with stack 1 gives 3000 + 2000 × 1.27 = 5540. A flick weaker
        // than 45% of the carried speed keeps 70% of the carry. Anything else starts fresh and
        // resets the stack.
        if (Math.signum(previous) == Math.signum(raw) && Math.abs(previous) > 1f) initial += previous * (1.05f + 0.22f * Math.min(stack, 4));
        else if (Math.abs(raw) < Math.abs(previous) * 0.45f) initial += previous * 0.70f; else stack = 0;
        int max = Math.max(dp(22_000), target.heightPx() * 22);
        int stop = Math.max(dp(80), target.heightPx() / 20);
        initial = Math.max(-max, Math.min(max, initial));
        // Below the larger of 80 dp or a 20th of the view height per second, no fling starts and
        // all carried state is dropped.
        if (Math.abs(initial) < stop) { clearCarry(); return; }
        remember(initial, 900); velocity = initial; scrolling = true; lastFrame = clock.uptimeMillis();
    }

    private float gestureMultiplier() {
        int visible = Math.max(1, target.heightPx() / Math.max(1, target.lineHeightPx()));
        long total = Math.max(1L, target.totalLines());
        // Long content flings harder: a 1200-pixel view of 40-pixel lines shows 30 lines, and 5000
        // total lines exceed 30 × 120, giving 1.60.
        return total > visible * 120L ? 1.60f : total > visible * 40L ? 1.35f : total > visible * 12L ? 1.15f : 1f;
    }

    private void scrollBy(int delta) {
        long pos = target.position(), max = Math.max(0L, target.maximum());
        // Positive deltas saturate at Long.MAX_VALUE before the clamp to [0, maximum]; a negative
        // maximum counts as 0.
        long next = delta > 0 ? pos > Long.MAX_VALUE - delta ? Long.MAX_VALUE : pos + delta : pos + delta;
        target.scrollTo(Math.max(0L, Math.min(max, next)));
    }

    private void dragTo(float y) {
        long delta = Math.round((double) dragOriginY - y), next = delta > 0 && dragOriginPosition > Long.MAX_VALUE - delta ? Long.MAX_VALUE : dragOriginPosition + delta;
        boolean saturated = delta > 0 && dragOriginPosition > Long.MAX_VALUE - delta;
        long clamped = Math.max(0L, Math.min(Math.max(0L, target.maximum()), next)); target.scrollTo(clamped);
        // At an edge the origin is rebased to the finger's current spot, so reversing direction
        // moves the content at once instead of first retracing the overshoot.
        if (clamped != next || saturated) { dragOriginY = y; dragOriginPosition = clamped; }
    }

    private int dp(int value) { return (int) (value * density + 0.5f); }
    private void remember(float value, long ttl) { if (Math.abs(value) < 1f) return; recentVelocity = value; recentUntil = clock.uptimeMillis() + Math.max(120L, ttl); }
    private void clearCarry() { recentVelocity = carryVelocity = 0f; recentUntil = 0; stack = 0; }
    private void stopAnimation(boolean clear) { scrolling = false; if (clear) carryVelocity = velocity = 0f; }
    private static void requireFinite(float value) { if (!Float.isFinite(value)) throw new IllegalArgumentException("finite gesture value required"); }
}
