/*
 * Tracks whether the app has shared-storage access and coordinates one permission prompt across
 * threads through a three-state atomic value. require classifies a path through Access. It fails
 * for protected paths, and when access is missing it queues a prompt request before failing.
 */
package com.brivero.next.coreterminal;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

final class TerminalStorage {
    static final String USAGE = "gxm storage status|request [--json]";

    interface Access {
        boolean granted();
        boolean supported();
        int path(File path) throws IOException;
    }

    private final Access access;
    /**
     * Prompt state: 0 idle, 1 requested, 2 prompt being opened.
     */
    private final AtomicInteger prompt = new AtomicInteger();

    TerminalStorage(Access access) { this.access = access; }
    boolean granted() { return access.granted(); }
    boolean supported() { return access.supported(); }
    boolean pending() { return prompt.get() != 0; }
    /**
     * Only moves idle to requested, so a repeated request never disturbs a prompt that is already
     * opening.
     */
    void request() { if (supported() && !granted()) prompt.compareAndSet(0, 1); }

    boolean takeRequest() {
        if (granted()) {
            prompt.compareAndSet(1, 0);
            return false;
        }
        // Only the exclusive pending-to-opening transition claims the request.
        return prompt.compareAndSet(1, 2);
    }

    void finished() { prompt.set(0); }

    // Clears a prompt left in the opening state; pending requests stay untouched.
    void recoverAbandonedPrompt() { prompt.compareAndSet(2, 0); }

    void require(File path) throws IOException {
        int kind = access.path(path);
        if (kind == 2) throw new HistoryExport.Failure("PROTECTED_PATH", 3);
        if (kind == 1 && !access.granted()) {
            request();
            throw new HistoryExport.Failure("PERMISSION_REQUIRED", 3);
        }
    }

    /**
     * Returns 0 outside root or inside this package's own Android/data or Android/obb folder, 2
     * inside those folders for any other package, and 1 for the rest of root. With root /sdcard
     * and package p, /sdcard/Android/data/p/x gives 0 and /sdcard/Android/data/q gives 2.
     */
    static int sharedPath(String canonical, String root, String packageName) {
        if (!inside(canonical, root)) return 0;
        for (String blocked : new String[]{"Android/data", "Android/obb"}) {
            String base = root + "/" + blocked;
            if (inside(canonical, base)) return inside(canonical, base + "/" + packageName) ? 0 : 2;
        }
        return 1;
    }

    private static boolean inside(String canonical, String base) {
        // The added slash keeps /sdcard2 from counting as inside /sdcard.
        return canonical.equals(base) || canonical.startsWith(base + "/");
    }
}
