/*
 * Picks one of two paths by API level: from API 30 it uses the window's insets controller, and
 * below that it sets system UI visibility flags on the decor view.
 */
package com.brivero.next.coreterminal;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Hides the system bars while the phone shows the terminal in landscape and brings them back in
 * portrait. Each call states the whole mode, so calling it again changes nothing.
 */
final class TerminalWindowMode {
    private TerminalWindowMode() {}

    @SuppressWarnings("deprecation")
    static void apply(Window window, boolean landscape) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            // A window that has no controller is left unchanged.
            if (controller == null) return;
            if (landscape) {
                // A swipe from an edge shows the bars for a moment; they hide again by themselves.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            } else {
                controller.show(WindowInsets.Type.systemBars());
            }
            return;
        }
        View decor = window.getDecorView();
        // IMMERSIVE_STICKY keeps the hidden bars hidden after a swipe shows them.
        // SYSTEM_UI_FLAG_VISIBLE is zero, so it clears every flag and brings back both bars.
        decor.setSystemUiVisibility(landscape ? View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
