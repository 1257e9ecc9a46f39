/*
 * Runs one font-size change through begin, scale and end against a Host. begin stores the host's
 * current appearance state as base and previews its size. scale turns the running pinch factor
 * into whole size steps and previews each change. end either drops the preview or saves the new
 * size asynchronously. New begins are refused until the save callback runs. If the host's current
 * state object changes mid-change, the change is canceled.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.function.Consumer;

final class TerminalFontResize {
    private final Host host;
    private boolean active;
    private TerminalAppearance.State base;
    private int size;
    private double scale;
    /**
     * True while a save is outstanding; begin returns false until the save callback clears it.
     */
    private boolean pending;

    TerminalFontResize(Host host) {
        this.host = host;
    }

    boolean begin() {
        if (active || pending) return false;
        base = host.current();
        if (base == null) return false;
        size = base.fontSize;
        scale = 1d;
        active = true;
        host.preview(size);
        return true;
    }

    void scale(float factor) {
        if (!active) return;
        // An identity check, so any replacement of the state object cancels the change, even one
        // with the same values.
        if (host.current() != base) {
            end(true);
            return;
        }
        if (!Float.isFinite(factor) || factor <= 0f) return;
        // Each event's factor is limited to 0.5–2, then multiplied into the running scale.
        factor = Math.max(.5f, Math.min(2f, factor));
        // Font sizes are kept between 6 and 16.
        scale = Math.max(Math.pow(1.12, TerminalAppearance.MIN_FONT_SIZE - base.fontSize),
                Math.min(Math.pow(1.12, TerminalAppearance.MAX_FONT_SIZE - base.fontSize), scale * factor));
        // Each size step is a factor of 1.12. The running scale is capped at the factors that
        // reach the minimum and maximum, so pinching past a limit builds no slack to undo. For
        // example, base 10 with scale 1.25 gives ln 1.25 / ln 1.12 ≈ 1.97, which rounds to 2 and
        // gives size 12.
        int next = Math.max(TerminalAppearance.MIN_FONT_SIZE, Math.min(TerminalAppearance.MAX_FONT_SIZE,
                base.fontSize + (int) Math.round(Math.log(scale) / Math.log(1.12))));
        // Preview is called only when the whole-number size actually changes.
        if (next == size) return;
        size = next;
        host.preview(size);
    }

    void refresh() {
        if (active && host.current() != base) end(true);
    }

    void end(boolean canceled) {
        if (!active) return;
        active = false;
        // No save happens when canceled, when the state was replaced, or when the size ended where
        // it began; preview(null) removes the temporary size.
        if (canceled || host.current() != base || size == base.fontSize) {
            base = null;
            host.preview(null);
            return;
        }
        pending = true;
        // The callback ends the pending period and clears the preview whether or not the save
        // worked, and reports a non-null error through failed.
        host.save(base, size, error -> {
            pending = false;
            base = null;
            host.preview(null);
            if (error != null) host.failed();
        });
    }

    interface Host {
        TerminalAppearance.State current();
        void preview(Integer size);
        void save(TerminalAppearance.State base, int size, Consumer<IOException> done);
        void failed();
    }
}
