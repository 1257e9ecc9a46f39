package com.brivero.next.coreterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Switch;

import com.brivero.next.host.AppHost;
import com.brivero.next.host.usb.UsbStick;
import com.brivero.next.usbwriter.UsbImageWriterServiceTest;
import com.brivero.next.usbwriter.UsbWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stick offered to the running app: the auto-prompt, and the settings USB page. */
@RunWith(RobolectricTestRunner.class)
public class UsbPromptTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    private UsbStick stick;

    @Before
    public void start() throws Exception {
        UsbImageWriterServiceTest.newProcess();
        host = new AppHost();
        // A returning user: the welcome was accepted on an earlier start.
        host.app.getSharedPreferences("brivero.introduction", Context.MODE_PRIVATE).edit()
                .putBoolean("welcome_accepted", true).commit();
        stick = UsbImageWriterServiceTest.stick(tmp, 1 << 20);
    }

    @After
    public void stop() {
        host.terminalService().onDestroy();
    }

    private boolean shows(int text) {
        return host.until(() -> host.describe().contains(host.app.getString(text)), 30_000);
    }

    @Test
    public void aStickAttachedWhileAutoPromptIsOnStartsTheWizardInTheIdleShell() {
        Intent attached = stick.attach(host.app, true);
        host.launch(attached);
        assertTrue(host.until(() -> host.describe().contains("Brivero $ brivero-usb-install --auto --device "
                + stick.device.getDeviceId()), 30_000));
        // Only the automatic wizard offers to stop asking.
        assertTrue(shows(R.string.usb_wizard_cancel_no_auto));
    }

    @Test
    public void theSettingsUsbPageSwitchesAutoPromptShowsTheStickAndRunsTheInstaller() {
        stick.attach(host.app, true);
        host.launch();
        assertTrue(host.until(() -> host.describe().startsWith("Brivero $"), 30_000));
        assertTrue(host.press("⚙"));
        assertTrue(host.press(host.app.getString(R.string.terminal_usb_title)));
        assertTrue(host.until(() -> host.describe().contains(
                host.app.getString(R.string.terminal_usb_status_device, stick.device.getProductName())), 5_000));
        Switch auto = AppHost.find(host.dialogs().get(0).getWindow().getDecorView(), Switch.class);
        assertTrue(auto.isChecked());
        assertTrue(host.press(host.app.getString(R.string.terminal_usb_auto)));
        assertTrue(host.until(() -> !UsbWriter.get(host.app).autoPrompt(), 5_000));
        assertFalse(auto.isChecked());
        ComponentName alias = new ComponentName(host.app, host.app.getPackageName() + UsbWriter.ATTACH_ALIAS);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                host.app.getPackageManager().getComponentEnabledSetting(alias));

        assertTrue(host.press(host.app.getString(R.string.terminal_usb_run)));
        assertTrue(shows(R.string.usb_wizard_question));
        assertFalse(host.describe().contains(host.app.getString(R.string.usb_wizard_cancel_no_auto)));
    }
}
