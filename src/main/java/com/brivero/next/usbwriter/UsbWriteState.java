/*
 * Holds one immutable snapshot of a USB write operation and renders it for the UI. Each transition
 * method copies every field, changes only what the transition needs, and stamps the current time,
 * so readers never see a half-updated snapshot. The phase goes from IDLE through
 * AWAITING_PERMISSION or PREPARING to WRITING, then ends in DONE, FAILED or CANCELLED. json and
 * text add four flags that the caller passes in, because the snapshot does not hold them.
 */
package com.brivero.next.usbwriter;

import java.util.Locale;

/**
 * Immutable operation state published to the UI and serialized as JSON or text.
 */
public final class UsbWriteState {
    /**
     * Only AWAITING_PERMISSION, PREPARING and WRITING count as active. IDLE and the three end
     * phases all let a new operation start.
     */
    public enum Phase {
        IDLE, AWAITING_PERMISSION, PREPARING, WRITING, DONE, FAILED, CANCELLED;
        public boolean active() {
            return this == AWAITING_PERMISSION || this == PREPARING || this == WRITING;
        }

        /**
         * Locale.ROOT keeps the lowercasing the same on every device locale, so
         * AWAITING_PERMISSION gives "awaiting_permission" even under a Turkish locale.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Progress -1 means no percentage yet, and the null stage means no stage reported. The empty
     * strings let json and text call isEmpty without null checks.
     */
    public static final UsbWriteState IDLE =
            new UsbWriteState(Phase.IDLE, -1, null, 0, 0, "", "", "", -1, "", false, 0, 0L);

    public final Phase phase;
    /**
     * Stays -1 until the first withProgress call, and done sets it to 100.
     */
    public final int progress;
    public final WriteStage stage;
    public final int chunk;
    public final int chunkCount;
    /**
     * An empty string means no error. failed fills it and done clears it.
     */
    public final String errorCode;
    public final String errorDetail;
    public final String manifestUrl;
    public final int deviceId;
    public final String deviceLabel;
    public final boolean resume;
    /**
     * Set only by done, from its argument. Every other transition carries it over unchanged.
     */
    public final int rewritten;
    public final long updatedAt;

    private UsbWriteState(Phase phase, int progress, WriteStage stage, int chunk,
            int chunkCount, String errorCode, String errorDetail, String manifestUrl,
            int deviceId, String deviceLabel, boolean resume, int rewritten,
            long updatedAt) {
        this.phase = phase;
        this.progress = progress;
        this.stage = stage;
        this.chunk = chunk;
        this.chunkCount = chunkCount;
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.manifestUrl = manifestUrl;
        this.deviceId = deviceId;
        this.deviceLabel = deviceLabel;
        this.resume = resume;
        this.rewritten = rewritten;
        this.updatedAt = updatedAt;
    }

    /**
     * Starts a new operation from scratch: progress -1, no stage, zero chunks, no error, and
     * rewritten 0.
     */
    static UsbWriteState begin(Phase phase, String manifestUrl, int deviceId,
            String deviceLabel, boolean resume) {
        return new UsbWriteState(phase, -1, null, 0, 0, "", "", manifestUrl,
                deviceId, deviceLabel, resume, 0, System.currentTimeMillis());
    }

    UsbWriteState withPhase(Phase next) {
        return new UsbWriteState(next, progress, stage, chunk, chunkCount,
                errorCode, errorDetail, manifestUrl, deviceId, deviceLabel,
                resume, rewritten, System.currentTimeMillis());
    }

    /**
     * The first progress report moves PREPARING to WRITING. Any other phase is kept, so a late
     * report after FAILED cannot bring the operation back. For example, PREPARING with 5 becomes
     * WRITING at 5.
     */
    UsbWriteState withProgress(int percent) {
        return new UsbWriteState(phase == Phase.PREPARING ? Phase.WRITING : phase,
                percent, stage, chunk, chunkCount, errorCode, errorDetail,
                manifestUrl, deviceId, deviceLabel, resume, rewritten,
                System.currentTimeMillis());
    }

    /**
     * Any stage except OPENING moves PREPARING to WRITING, so opening the device still counts as
     * preparing.
     */
    UsbWriteState withStage(WriteStage next, int chunk, int chunkCount) {
        return new UsbWriteState(phase == Phase.PREPARING && next != WriteStage.OPENING
                ? Phase.WRITING : phase, progress,
                next, chunk, chunkCount, errorCode, errorDetail, manifestUrl,
                deviceId, deviceLabel, resume, rewritten,
                System.currentTimeMillis());
    }

    /**
     * Forces progress 100, stage DONE and chunk equal to chunkCount, and clears the error. A count
     * of 12 shows as chunk 12 of 12.
     */
    UsbWriteState done(int rewritten) {
        return new UsbWriteState(Phase.DONE, 100, WriteStage.DONE, chunkCount,
                chunkCount, "", "", manifestUrl, deviceId, deviceLabel, resume,
                rewritten, System.currentTimeMillis());
    }

    UsbWriteState failed(WriteFailure failure) {
        // The CANCELLED code gives the CANCELLED phase and every other code gives FAILED.
        // Progress, stage and chunk are kept so the UI can show where the write stopped.
        boolean cancelled = WriteFailure.CANCELLED.equals(failure.code);
        return new UsbWriteState(cancelled ? Phase.CANCELLED : Phase.FAILED,
                progress, stage, chunk, chunkCount, failure.code,
                failure.getMessage() == null ? "" : failure.getMessage(),
                manifestUrl, deviceId, deviceLabel, resume, rewritten,
                System.currentTimeMillis());
    }

    /**
     * Builds the JSON by hand in a fixed key order. Each string goes through quote, which needs
     * non-null values. The IDLE and begin defaults meet this for the error fields.
     */
    public String json(boolean deviceConnected, boolean resumable, boolean autoPrompt,
            boolean wizardActive) {
        StringBuilder out = new StringBuilder();
        out.append("{\"phase\":").append(quote(phase.id()));
        out.append(",\"progress\":").append(progress);
        out.append(",\"stage\":").append(stage == null ? "null" : quote(stage.name()));
        out.append(",\"chunk\":").append(chunk);
        out.append(",\"chunks\":").append(chunkCount);
        // An empty error code becomes JSON null, while detail is always a quoted string, even when
        // it is empty.
        out.append(",\"error\":").append(errorCode.isEmpty() ? "null" : quote(errorCode));
        out.append(",\"detail\":").append(quote(errorDetail));
        out.append(",\"manifest\":").append(quote(manifestUrl));
        out.append(",\"device_id\":").append(deviceId);
        out.append(",\"device\":").append(quote(deviceLabel));
        out.append(",\"device_connected\":").append(deviceConnected);
        out.append(",\"resume\":").append(resume);
        out.append(",\"resumable\":").append(resumable);
        out.append(",\"rewritten\":").append(rewritten);
        out.append(",\"auto_prompt\":").append(autoPrompt);
        out.append(",\"wizard_active\":").append(wizardActive);
        out.append(",\"updated_at\":").append(updatedAt).append('}');
        return out.toString();
    }

    /**
     * Writes one key=value line per field. auto_prompt shows as on or off, and the other flags
     * show as yes or no. A null message gives an empty value.
     */
    public String text(boolean deviceConnected, boolean resumable,
            boolean autoPrompt, boolean wizardActive, String message) {
        StringBuilder out = new StringBuilder();
        out.append("phase=").append(phase.id()).append('\n');
        out.append("progress=").append(progress).append('\n');
        out.append("stage=").append(stage == null ? "" : stage.name()).append('\n');
        out.append("chunk=").append(chunk).append('\n');
        out.append("chunks=").append(chunkCount).append('\n');
        out.append("error=").append(errorCode).append('\n');
        out.append("detail=").append(oneLine(errorDetail)).append('\n');
        out.append("manifest=").append(oneLine(manifestUrl)).append('\n');
        out.append("device_id=").append(deviceId).append('\n');
        out.append("device=").append(oneLine(deviceLabel)).append('\n');
        out.append("device_connected=").append(deviceConnected ? "yes" : "no").append('\n');
        out.append("resumable=").append(resumable ? "yes" : "no").append('\n');
        out.append("rewritten=").append(rewritten).append('\n');
        out.append("auto_prompt=").append(autoPrompt ? "on" : "off").append('\n');
        out.append("wizard_active=").append(wizardActive ? "yes" : "no").append('\n');
        out.append("message=").append(oneLine(message)).append('\n');
        return out.toString();
    }

    private static String oneLine(String value) {
        // Turns CR and LF into spaces so no value can break the line-based format. A null value
        // becomes empty.
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
    }

    static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
