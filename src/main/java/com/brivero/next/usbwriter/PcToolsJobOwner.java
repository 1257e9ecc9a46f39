/*
 * Describes an owner of a tools job that reports progress as an immutable State snapshot of phase,
 * error, release, destination and completed/total counts, and that can open, start or cancel a
 * job.
 */
package com.brivero.next.usbwriter;

import java.io.IOException;

public interface PcToolsJobOwner {
    final class State {
        public final String phase, error, release, destination;
        public final int completed, total;

        public State(String phase, String error, String release,
                String destination, int completed, int total) {
            this.phase = phase;
            this.error = error;
            this.release = release;
            this.destination = destination;
            this.completed = completed;
            this.total = total;
        }

        /**
         * Only preparing, downloading and publishing count as running, and any other phase string
         * does not; phase must be non-null.
         */
        public boolean active() {
            return phase.equals("preparing") || phase.equals("downloading")
                    || phase.equals("publishing");
        }
    }

    State state();

    void requestOpen(String url) throws IOException;

    void startSaved(String url) throws IOException;

    boolean cancel();
}
