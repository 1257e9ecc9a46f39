package com.brivero.next.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brivero.next.host.account.AccountServer;
import com.brivero.next.host.usb.ReleaseServer;
import com.brivero.next.host.usb.UsbStick;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

/**
 * The start (not app code): runs the app under Robolectric as a launcher would start it, through
 * {@link AppHost}, then acts only on standard input. After each line it prints what the window
 * shows; a line naming a shown button presses it, any other line is typed into the active
 * terminal. At end of input it may write a screenshot (system property brivero.screenshot).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        AppHost host = new AppHost();
        host.launch();
        hosts(host);
        String shown = settle(host);
        System.out.println(shown);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            System.out.println("> " + line);
            if (!host.press(line)) host.type(line);
            shown = settle(host);
            System.out.println(shown);
        }
        String screenshot = System.getProperty("brivero.screenshot");
        if (screenshot != null && !screenshot.isEmpty() && host.top() != null) {
            View root = host.top().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
    }

    /**
     * The hosts the start is asked for by system properties, each on this machine: the account
     * server (brivero.account: a port, or "on" for any), a folder served over http
     * (brivero.serve, on brivero.serve.port) or https (brivero.serve.https, on
     * brivero.serve.https.port), the folder the user picks (brivero.tree), and a USB stick on an
     * image file, plugged in (brivero.stick).
     */
    private static void hosts(AppHost host) throws IOException {
        String port = System.getProperty("brivero.account");
        if (port != null) {
            AccountServer server = new AccountServer(port.matches("\\d+") ? Integer.parseInt(port) : 0);
            server.start();
            System.out.println("account server: " + server.url());
        }
        String folder = System.getProperty("brivero.serve");
        if (folder != null) System.out.println("http server: " + new ReleaseServer(Path.of(folder),
                Integer.getInteger("brivero.serve.port", 0)).base());
        folder = System.getProperty("brivero.serve.https");
        if (folder != null) {
            try {
                System.out.println("https server: " + HttpsFolderServer.serve(new File(folder),
                        Integer.getInteger("brivero.serve.https.port", 0)).base());
            } catch (GeneralSecurityException failure) {
                throw new IOException(failure);
            }
        }
        folder = System.getProperty("brivero.tree");
        if (folder != null) host.pickedTree = DocumentsTree.register(new File(folder));
        String image = System.getProperty("brivero.stick");
        if (image != null) {
            Intent attached = new UsbStick(new File(image), 512).attach(host.app, true);
            if (attached != null) host.app.startActivity(attached.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            System.out.println("stick: " + image);
        }
    }

    /** Runs the app until what it shows has not changed for half a second, or ten seconds. */
    private static String settle(AppHost host) {
        String last = host.describe();
        long end = System.nanoTime() + 10_000_000_000L;
        int still = 0;
        while (still < 5 && System.nanoTime() < end) {
            host.pump(100);
            String now = host.describe();
            still = now.equals(last) ? still + 1 : 0;
            last = now;
        }
        return last;
    }
}
