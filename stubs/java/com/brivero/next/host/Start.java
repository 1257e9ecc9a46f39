package com.brivero.next.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
