package com.brivero.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.brivero.next.coreterminal.TerminalService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/** Job 1: the first start shows the welcome; once its Start button is pressed, later starts do not. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityWelcomeTest {
    private Application application;
    private TerminalService service;

    /** The host's part: the native folder, shared storage and the service that MainActivity binds. */
    @Before
    public void host() {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("shared");
        // The screen redraws on every frame; frames then come only as the clock advances.
        ShadowChoreographer.setPaused(true);
        application.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        service = Robolectric.buildService(TerminalService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TerminalService.class), service.onBind(null));
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    private AlertDialog welcome() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && application.getString(
                    com.brivero.next.coreterminal.R.string.terminal_welcome).contentEquals(
                    shadowOf(dialog).getTitle())) return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void firstStartShowsWelcomeUntilAccepted() {
        ActivityController<MainActivity> first = start();
        AlertDialog shown = welcome();
        assertNotNull("welcome on the first start", shown);
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertFalse("the welcome cannot be cancelled", shadowOf(shown).isCancelable());

        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shown.isShowing());
        first.pause().stop().destroy();

        start();
        assertNull("no welcome once accepted", welcome());
    }
}
