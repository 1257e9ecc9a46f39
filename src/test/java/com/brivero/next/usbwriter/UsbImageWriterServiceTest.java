/*
 * Tests the USB image writer service against a file-backed UsbStick and a local ReleaseServer that
 * serves a chunked image with its manifest.json. Public static helpers build a fixed random image
 * of eight chunks, cut it into a release with ChunkedImageTool, and make a zero-filled stick.
 * runService plays the host: it finds the started UsbImageWriterService, runs it, and waits for
 * the job and its writer thread to end. One test cancels a write and resumes it; the other feeds
 * broken manifests and a stick that is too small.
 */
package com.brivero.next.usbwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.brivero.next.host.AppHost;
import com.brivero.next.host.usb.ChunkedImageTool;
import com.brivero.next.host.usb.ReleaseServer;
import com.brivero.next.host.usb.UsbStick;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UsbImageWriterServiceTest {
    /**
     * 64 KiB per chunk.
     */
    private static final int CHUNK = 64 * 1024;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;
    private Application app;
    private byte[] image;
    private Path release;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        image = image();
        release = release(tmp, image);
    }

    @After
    public void tearDown() {
        host.terminalService().onDestroy();
    }

    /** An image of eight chunks, the last one short. */
    public static byte[] image() {
        // 8 × 65536 − 1000 = 523288 bytes: seven full chunks and a last one of 64536.
        byte[] image = new byte[8 * CHUNK - 1000];
        // Seed 7 gives the same image on every run.
        new Random(7).nextBytes(image);
        return image;
    }

    /** The release folder for the image: its manifest.json and chunks. */
    public static Path release(TemporaryFolder tmp, byte[] image) throws Exception {
        Path file = tmp.newFile().toPath();
        Files.write(file, image);
        Path release = tmp.newFolder().toPath();
        ChunkedImageTool.make(file, release, CHUNK);
        return release;
    }

    public static UsbStick stick(TemporaryFolder tmp, int bytes) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), new byte[bytes]);
        return new UsbStick(file, 512);
    }

    /** Does the host's part: creates the service the app started and waits for the job's end. */
    public static UsbWriteState runService(Application app) throws Exception {
        UsbWriter writer = UsbWriter.get(app);
        // One 30-second deadline covers both waiting for the start and waiting for the job to end.
        long deadline = System.currentTimeMillis() + 30_000;
        Intent started = null;
        while (started == null) {
            assertTrue("the writer service started", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            // Other started services are skipped; only the writer's intent is taken.
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) Thread.sleep(10);
            else if (next.getComponent().getClassName().equals(UsbImageWriterService.class.getName())) started = next;
        }
        Robolectric.buildService(UsbImageWriterService.class, started).create().startCommand(0, 1);
        while (writer.state().phase.active() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins the thread named Brivero-usb-writer for up to 5 s, so its writes are finished
            // before the stick is read.
            if (thread.getName().equals("Brivero-usb-writer")) thread.join(5_000);
        }
        return writer.state();
    }

    private byte[] written(UsbStick stick) throws Exception {
        // The stick is larger than the image, so only the first image.length bytes are compared.
        return Arrays.copyOf(Files.readAllBytes(stick.image.toPath()), image.length);
    }

    @Test
    public void aCancelledWriteResumesRewritingOnlyWhatIsMissing() throws Exception {
        UsbStick stick = stick(tmp, 1 << 20);
        stick.attach(app, true);
        try (ReleaseServer server = new ReleaseServer(release, 0)) {
            UsbWriter writer = UsbWriter.get(app);
            String manifest = server.base() + "manifest.json";
            int[] writes = {0};
            // The user cancels while the fifth chunk is being written.
            stick.beforeWrite = () -> { if (++writes[0] == 5) writer.cancel(); };
            writer.start(null, manifest, false);
            UsbWriteState cancelled = runService(app);
            assertEquals(UsbWriteState.Phase.CANCELLED, cancelled.phase);
            assertEquals(WriteFailure.CANCELLED, cancelled.errorCode);
            assertTrue(writer.resumable(manifest));

            stick.beforeWrite = null;
            writer.start(null, manifest, true);
            UsbWriteState done = runService(app);
            assertEquals(done.errorCode + " " + done.errorDetail, UsbWriteState.Phase.DONE, done.phase);
            // The resume is expected to rewrite 3 chunks, not all 8, yet still leave the whole
            // image on the stick.
            assertEquals(3, done.rewritten);
            assertArrayEquals(image, written(stick));
        }
    }

    @Test
    public void refusesABrokenManifestAndAStickTooSmall() throws Exception {
        Path manifest = release.resolve("manifest.json");
        // Moving the second chunk's offset to 512 makes it overlap the first.
        Files.writeString(release.resolve("overlap.json"),
                Files.readString(manifest).replace("\"offset\":" + CHUNK + ",", "\"offset\":512,"));
        // Prefixing "https:" gives each chunk URL a scheme of its own.
        Files.writeString(release.resolve("scheme.json"),
                Files.readString(manifest).replace("\"url\":\"", "\"url\":\"https:"));
        try (ReleaseServer server = new ReleaseServer(release, 0)) {
            UsbStick stick = stick(tmp, 1 << 20);
            stick.attach(app, true);
            UsbWriter writer = UsbWriter.get(app);
            writer.start(null, server.base() + "overlap.json", false);
            UsbWriteState refused = runService(app);
            assertEquals(UsbWriteState.Phase.FAILED, refused.phase);
            assertEquals(WriteFailure.MANIFEST_INVALID, refused.errorCode);
            // A chunk url with a scheme of its own is refused, not fetched from elsewhere.
            writer.start(null, server.base() + "scheme.json", false);
            assertEquals(WriteFailure.MANIFEST_INVALID, runService(app).errorCode);

            // 4 chunks is 262144 bytes, less than the 523288-byte image.
            UsbStick small = stick(tmp, 4 * CHUNK);
            // Detaches the first stick, so only the small one is attached.
            shadowOf(app.getSystemService(android.hardware.usb.UsbManager.class)).removeUsbDevice(stick.device);
            small.attach(app, true);
            writer.start(null, server.base() + "manifest.json", false);
            refused = runService(app);
            assertEquals(WriteFailure.IMAGE_TOO_LARGE, refused.errorCode);
            // The refusal comes before any write: the small stick stays all zeros.
            assertArrayEquals(new byte[4 * CHUNK], Files.readAllBytes(small.image.toPath()));
        }
    }
}
