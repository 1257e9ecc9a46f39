/*
 * Decides once, on a fresh launcher start, whether to bring the task forward with the home screen
 * behind it, and acts on the first window focus gain. The constructor only records a pending flag.
 * The Host interface keeps the eligibility check and the move apart from Android, and the second
 * constructor lets any Host be passed in.
 */
package com.brivero.next;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

/**
 * On a real launcher start, moves the task to the front with Home placed behind it.
 * Other launches keep their explicit destination.
 */
final class TerminalLaunchBackdrop {
    private final Host host;
    private boolean pending;

    interface Host {
        boolean eligible();
        void placeHomeBehind();
    }

    TerminalLaunchBackdrop(Activity activity, Bundle saved) {
        this(new AndroidHost(activity), activity.getIntent(), saved != null);
    }

    TerminalLaunchBackdrop(Host host, Intent intent, boolean restoring) {
        this.host = host;
        // Pending only when not restoring and the intent is a MAIN/LAUNCHER intent not relaunched
        // from recents; a null intent leaves it false.
        pending = !restoring && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;
    }

    void windowFocus(boolean focused) {
        if (!focused || !pending) return;
        // Cleared before trying, so the move is attempted at most once even if the framework call
        // throws.
        pending = false;
        try {
            if (host.eligible()) host.placeHomeBehind();
        } catch (SecurityException | IllegalArgumentException optionalFrameworkPath) {
            // Ignored: the terminal simply stays in front as it is.
        }
    }

    private static final class AndroidHost implements Host {
        private final Activity activity;
        AndroidHost(Activity activity) { this.activity = activity; }

        @Override
        public boolean eligible() {
            // Requires API 27 or later, a live task-root activity with a valid task id, no
            // multi-window or picture-in-picture mode, portrait orientation, the default display
            // and no lock-task mode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1
                    || activity.isFinishing() || activity.isDestroyed() || !activity.isTaskRoot()
                    || activity.getTaskId() < 0 || activity.isInMultiWindowMode()
                    || activity.isInPictureInPictureMode()
                    || activity.getResources().getConfiguration().orientation
                            != Configuration.ORIENTATION_PORTRAIT) return false;
            Display display = activity.getWindow().getDecorView().getDisplay();
            ActivityManager activities = activity.getSystemService(ActivityManager.class);
            return display != null && display.getDisplayId() == Display.DEFAULT_DISPLAY
                    && activities != null
                    && activities.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE;
        }

        @Override
        public void placeHomeBehind() {
            ActivityManager activities = activity.getSystemService(ActivityManager.class);
            // MOVE_TASK_NO_USER_ACTION marks the move as not started by the user.
            if (activities != null) activities.moveTaskToFront(activity.getTaskId(),
                    ActivityManager.MOVE_TASK_WITH_HOME | ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }
}
