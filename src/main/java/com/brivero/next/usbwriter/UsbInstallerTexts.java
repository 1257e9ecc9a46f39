/*
 * Turns Android string resources into the text the USB installer script shows. texts() returns an
 * anonymous UsbInstallerScript.Texts whose methods each call getString on the captured Context
 * every time they run, so nothing is cached. error(code) hands off to errorText, which maps a
 * machine error code to a message and uses a generic internal-error message for codes it does not
 * know.
 */
package com.brivero.next.usbwriter;

import android.content.Context;

public final class UsbInstallerTexts {
    /**
     * The private constructor stops instantiation, because the class only offers static helpers.
     */
    private UsbInstallerTexts() {
    }

    /**
     * The returned object keeps a reference to the given Context for as long as callers hold it,
     * since every method resolves its string through that Context.
     */
    public static UsbInstallerScript.Texts texts(Context context) {
        return new UsbInstallerScript.Texts() {
            // updates() takes the PC tools title resource rather than one from the usb_wizard
            // family.
            @Override public String updates() { return context.getString(R.string.pc_tools_title); }
            @Override public String title() { return context.getString(R.string.usb_wizard_title); }
            @Override public String device() { return context.getString(R.string.usb_wizard_device); }
            @Override public String noDevice() { return context.getString(R.string.usb_wizard_no_device); }
            @Override public String question() { return context.getString(R.string.usb_wizard_question); }
            @Override public String install() { return context.getString(R.string.usb_wizard_install); }
            @Override public String cancel() { return context.getString(R.string.usb_wizard_cancel); }
            @Override public String cancelNoAuto() { return context.getString(R.string.usb_wizard_cancel_no_auto); }
            @Override public String settingsHint() { return context.getString(R.string.usb_wizard_settings_hint); }
            @Override public String choice() { return context.getString(R.string.usb_wizard_choice); }
            @Override public String warning() { return context.getString(R.string.usb_wizard_warning); }
            @Override public String confirm() { return context.getString(R.string.usb_wizard_confirm); }
            @Override public String resumeFound() { return context.getString(R.string.usb_wizard_resume_found); }
            @Override public String resumeFresh() { return context.getString(R.string.usb_wizard_resume_fresh); }
            @Override public String resumeContinue() { return context.getString(R.string.usb_wizard_resume_continue); }
            @Override public String autoOff() { return context.getString(R.string.usb_wizard_auto_off); }
            @Override public String cancelled() { return context.getString(R.string.usb_wizard_cancelled); }
            @Override public String busy() { return context.getString(R.string.usb_wizard_busy); }
            @Override public String startFailed() { return context.getString(R.string.usb_wizard_start_failed); }
            @Override public String permission() { return context.getString(R.string.usb_wizard_permission); }
            @Override public String done() { return context.getString(R.string.usb_wizard_done); }
            @Override public String failed() { return context.getString(R.string.usb_wizard_failed); }
            @Override public String detached() { return context.getString(R.string.usb_wizard_detached); }
            @Override public String reconnected() { return context.getString(R.string.usb_wizard_reconnected); }
            @Override public String pressEnter() { return context.getString(R.string.usb_wizard_press_enter); }
            @Override public String stageOpening() { return context.getString(R.string.usb_wizard_stage_opening); }
            @Override public String stageManifest() { return context.getString(R.string.usb_wizard_stage_manifest); }
            @Override public String stageChecking() { return context.getString(R.string.usb_wizard_stage_checking); }
            @Override public String stageWriting() { return context.getString(R.string.usb_wizard_stage_writing); }
            @Override public String stageVerifying() { return context.getString(R.string.usb_wizard_stage_verifying); }
            @Override public String stageAlready() { return context.getString(R.string.usb_wizard_stage_already); }
            // Error codes go through errorText, so the script and direct callers share one
            // code-to-message mapping.
            @Override public String error(String code) { return UsbInstallerTexts.errorText(context, code); }
        };
    }

    /**
     * Codes match exactly and case-sensitively. For example, "BUSY" gives the busy message, but
     * "busy" or an unknown code such as "DISK_FULL" falls to default and gives the internal-error
     * message.
     */
    public static String errorText(Context context, String code) {
        // Null becomes the empty string because switching on a null String throws
        // NullPointerException. The empty string matches no case, so it ends in the default
        // branch.
        switch (code == null ? "" : code) {
            case "MANIFEST_INVALID": return context.getString(R.string.usb_error_manifest_invalid);
            case "IMAGE_TOO_LARGE": return context.getString(R.string.usb_error_image_too_large);
            case "USB_TRANSPORT": return context.getString(R.string.usb_error_usb_transport);
            case "USB_DEVICE_MISSING": return context.getString(R.string.usb_error_usb_device_missing);
            case "USB_PERMISSION_DENIED": return context.getString(R.string.usb_error_usb_permission_denied);
            case "NETWORK": return context.getString(R.string.usb_error_network);
            case "CHUNK_SOURCE_MISMATCH": return context.getString(R.string.usb_error_chunk_source_mismatch);
            case "CHUNK_VERIFY_FAILED": return context.getString(R.string.usb_error_chunk_verify_failed);
            case "RESUME_MISMATCH": return context.getString(R.string.usb_error_resume_mismatch);
            case "CANCELLED": return context.getString(R.string.usb_error_cancelled);
            case "BUSY": return context.getString(R.string.usb_error_busy);
            default: return context.getString(R.string.usb_error_internal);
        }
    }
}
