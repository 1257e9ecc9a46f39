package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import com.brivero.next.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Job 1: MainActivity's first start shows the welcome and starts no session while it is pending;
 * its Start button starts the session, and later starts show no welcome.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalAboutPanelTest {
    private Application application;
    private ServiceController<TerminalService> host;
    private TerminalService service;

    /** The host's part: the native folder, shared storage and the service that MainActivity binds. */
    @Before
    public void host() {
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("shared");
        // The screen redraws on every frame; frames then come only as the clock advances.
        ShadowChoreographer.setPaused(true);
        application.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        host = Robolectric.buildService(TerminalService.class).create();
        service = host.get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TerminalService.class), service.onBind(null));
    }

    @After
    public void end() { host.destroy(); }

    private static void frames() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
            Thread.sleep(20);
            frames();
        }
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        frames();
        return controller;
    }

    private AlertDialog welcome() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && application.getString(
                    R.string.terminal_welcome).contentEquals(shadowOf(dialog).getTitle()))
                return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void firstStartWaitsForTheWelcome() throws InterruptedException {
        ActivityController<MainActivity> first = start();
        AlertDialog shown = welcome();
        assertNotNull("welcome on the first start", shown);
        assertEquals(shown, ShadowDialog.getLatestDialog());
        assertFalse("the welcome cannot be cancelled", shadowOf(shown).isCancelable());
        await(() -> service.starterState() != null && service.starterState().ready(), "the starter");
        frames();
        assertTrue("no session while the welcome is pending", service.registry().entries().isEmpty());

        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> service.registry().active() != null, "the session");
        assertFalse(shown.isShowing());
        first.pause().stop().destroy();

        start();
        assertNull("no welcome once accepted", welcome());
    }
}
