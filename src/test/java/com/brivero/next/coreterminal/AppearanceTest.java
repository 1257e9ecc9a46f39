package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivero.next.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    private AppHost host;

    private String text(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private void press(int label) {
        assertTrue("no button " + text(label) + " in\n" + host.describe(), host.press(text(label)));
    }

    /** The appearance as saved, read the way the app reads it when it starts. */
    private TerminalAppearance.State saved() {
        try {
            return new TerminalAppearance(new TerminalSettings.FileStorage(
                    new File(host.app.getFilesDir(), "settings/terminal.appearance"))).get();
        } catch (IOException unreadable) {
            throw new AssertionError(unreadable);
        }
    }

    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) views(group.getChildAt(index), type, found);
        }
        return found;
    }

    private List<RadioButton> choices() {
        return views(host.dialogs().get(0).getWindow().getDecorView(), RadioButton.class, new ArrayList<>());
    }

    /** Taps the settings choice standing for that value, and waits for it to be saved. */
    private void choose(Object value, java.util.function.BooleanSupplier stored) {
        for (RadioButton choice : choices()) {
            if (choice.getTag() == value) {
                choice.performClick();
                assertTrue(host.until(stored, 5_000));
                return;
            }
        }
        throw new AssertionError("no choice " + value + " in\n" + host.describe());
    }

    private static MotionEvent touch(long down, int action, float[][] fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int index = 0; index < fingers.length; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = index;
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = fingers[index][0];
            coords[index].y = fingers[index][1];
            coords[index].pressure = 1;
            coords[index].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.length, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void stylePagesSaveStyleFontCursorAndOpacityAndAPinchResizesTheFont() {
        host = new AppHost();
        host.launch();
        press(R.string.terminal_about_start);
        assertTrue(host.until(() -> HostTerminal.screen(host.session()).contains("Brivero $"), 60_000));
        TerminalView terminal = AppHost.find(host.top().getWindow().getDecorView(), TerminalView.class);

        // Style: the choice is saved and the terminal takes its colours.
        assertTrue(host.press("\u2699"));
        press(R.string.terminal_style);
        choose(TerminalAppearance.Style.AMBER, () -> saved().style == TerminalAppearance.Style.AMBER);
        host.pump(50);
        assertEquals(saved().background(), background(terminal));

        // Font: each sample is drawn in its own font.
        press(R.string.terminal_font);
        List<RadioButton> fonts = choices();
        assertEquals(TerminalAppearance.Font.values().length, fonts.size());
        for (RadioButton font : fonts) {
            assertSame(TerminalFonts.get(host.app, (TerminalAppearance.Font) font.getTag()), font.getTypeface());
        }
        choose(TerminalAppearance.Font.JETBRAINS_MONO, () -> saved().font == TerminalAppearance.Font.JETBRAINS_MONO);
        press(R.string.terminal_settings_back);

        // Cursor.
        press(R.string.terminal_cursor);
        choose(TerminalAppearance.Cursor.BAR, () -> saved().cursor == TerminalAppearance.Cursor.BAR);
        press(R.string.terminal_settings_back);

        // Opacity: dragging previews on the terminal; letting go saves.
        press(R.string.terminal_opacity);
        SeekBar bar = views(host.dialogs().get(0).getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(0);
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][] {{bar.getWidth() * 0.8f, y}}));
        for (int tenths = 7; tenths >= 3; tenths--) {
            bar.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, new float[][] {{bar.getWidth() * tenths / 10f, y}}));
        }
        host.pump(50);
        int dragged = bar.getProgress();
        assertTrue(dragged < 60);
        assertEquals(saved().withOpacity(dragged).background(), background(terminal));
        assertEquals(TerminalAppearance.DEFAULT_OPACITY, saved().opacity);
        bar.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][] {{bar.getWidth() * 0.3f, y}}));
        assertTrue(host.until(() -> saved().opacity == dragged, 5_000));
        press(android.R.string.ok);
        host.pump(50);
        assertEquals(saved().background(), background(terminal));

        // Pinch: two fingers spreading apart preview a larger font, which is saved when they lift.
        int columns = terminal.columns();
        TextView badge = AppHost.find(host.top().getWindow().getDecorView(), TerminalScene.class).fontSizeBadge;
        down = SystemClock.uptimeMillis();
        float cx = terminal.getWidth() / 2f, cy = terminal.getHeight() / 2f;
        terminal.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, new float[][] {{cx - 60, cy - 60}}));
        float[][] fingers = {{cx - 60, cy - 60}, {cx + 60, cy + 60}};
        terminal.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers));
        for (int step = 1; step <= 10; step++) {
            float spread = 60 + step * 4;
            fingers = new float[][] {{cx - spread, cy - spread}, {cx + spread, cy + spread}};
            terminal.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, fingers));
        }
        host.pump(50);
        assertEquals(View.VISIBLE, badge.getVisibility());
        String previewed = badge.getText().toString();
        terminal.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers));
        terminal.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, new float[][] {fingers[0]}));
        assertTrue(host.until(() -> saved().fontSize > TerminalAppearance.DEFAULT_FONT_SIZE, 5_000));
        assertEquals(text(R.string.terminal_font_size_value, saved().fontSize), previewed);
        host.pump(100);
        assertEquals(View.GONE, badge.getVisibility());
        assertTrue(terminal.columns() < columns);
    }
}
