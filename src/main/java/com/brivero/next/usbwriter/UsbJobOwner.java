/*
 * Sets the contract for the component that runs a USB write job. Through it a caller reads job
 * state and device status, starts or cancels a write with an optional resume, toggles the
 * auto-prompt setting, and tracks one wizard session with begin, ping and end calls.
 */
package com.brivero.next.usbwriter;

import java.io.IOException;

public interface UsbJobOwner {
    String DEFAULT_MANIFEST_URL = "https://releases.downloads.example/releases/current/manifest.json";
    String AUTO_PROMPT_KEY = "usb.auto_prompt";

    UsbWriteState state();
    boolean deviceConnected(Integer deviceId);
    String deviceLabel(Integer deviceId);
    boolean resumable(String manifestUrl);
    String lastWizardSession();
    boolean cancel();
    UsbWriteState start(Integer deviceId, String manifestUrl, boolean resume) throws WriteFailure;
    boolean autoPrompt();
    boolean setAutoPrompt(boolean enabled) throws IOException;
    boolean wizardBegin(String sessionId);
    boolean wizardPing(String sessionId);
    void wizardEnd(String sessionId);
    boolean wizardActive();
}
