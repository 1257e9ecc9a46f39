/*
 * Builds the AiInstallerScript.Texts interface from Android string resources. Every method looks
 * its string up in the captured context on each call and caches nothing. The anonymous class keeps
 * no state other than that context reference. Its lifetime is therefore tied to however long the
 * returned Texts object is kept.
 */
package com.brivero.next.airuntime;

import android.content.Context;

import com.brivero.next.R;

/**
 * Builds the AI installer texts from Android string resources, so the script follows the app
 * language. The resources hold printf formats with plain %s, as AiInstallerScript.Texts asks.
 */
public final class AiInstallerTexts {
    /**
     * Holds static members only, so it is never instantiated.
     */
    private AiInstallerTexts() {
    }

    /**
     * Every getString runs when the script is rendered. A language change takes effect only after
     * rendering again.
     */
    public static AiInstallerScript.Texts texts(Context context) {
        // The returned object captures context and keeps it reachable for as long as the Texts
        // instance lives. Its configuration decides which language each lookup returns.
        return new AiInstallerScript.Texts() {
            // Each method is a single resource lookup with no arguments, so two calls to title()
            // make two lookups. A change of context configuration between them can give two
            // different strings.
            @Override public String title() { return context.getString(R.string.ai_title); }
            @Override public String notInstalled() { return context.getString(R.string.ai_not_installed); }
            @Override public String installQuestion() { return context.getString(R.string.ai_install_question); }
            @Override public String installSizeNote() { return context.getString(R.string.ai_install_size_note); }
            @Override public String yesInstall() { return context.getString(R.string.ai_yes_install); }
            @Override public String no() { return context.getString(R.string.ai_no); }
            @Override public String choice() { return context.getString(R.string.ai_choice); }
            @Override public String cancelled() { return context.getString(R.string.ai_cancelled); }
            @Override public String modeQuestion() { return context.getString(R.string.ai_mode_question); }
            @Override public String modeStandard() { return context.getString(R.string.ai_mode_standard); }
            @Override public String modeYolo() { return context.getString(R.string.ai_mode_yolo); }
            @Override public String modeUpdate() { return context.getString(R.string.ai_mode_update); }
            // The stage texts are separate entries so the script can print each stage on its own.
            // Their order of use is decided by the script, not by this class.
            @Override public String stageChecking() { return context.getString(R.string.ai_stage_checking); }
            @Override public String stageDownloading() { return context.getString(R.string.ai_stage_downloading); }
            @Override public String stageVerifying() { return context.getString(R.string.ai_stage_verifying); }
            @Override public String stageUnpacking() { return context.getString(R.string.ai_stage_unpacking); }
            @Override public String stageTesting() { return context.getString(R.string.ai_stage_testing); }
            @Override public String stageActivating() { return context.getString(R.string.ai_stage_activating); }
            @Override public String installed() { return context.getString(R.string.ai_installed); }
            @Override public String upToDate() { return context.getString(R.string.ai_up_to_date); }
            // getString is called with the resource id alone, so any %s in the resource is
            // returned unfilled. AiInstallerScript substitutes the values itself.
            @Override public String updateAvailable() { return context.getString(R.string.ai_update_available); }
            @Override public String updateQuestion() { return context.getString(R.string.ai_update_question); }
            @Override public String failed() { return context.getString(R.string.ai_failed); }
            @Override public String failedKeep() { return context.getString(R.string.ai_failed_keep); }
            @Override public String offline() { return context.getString(R.string.ai_offline); }
            @Override public String noTool() { return context.getString(R.string.ai_no_tool); }
            @Override public String statusInstalled() { return context.getString(R.string.ai_status_installed); }
            @Override public String statusMissing() { return context.getString(R.string.ai_status_missing); }
            @Override public String details() { return context.getString(R.string.ai_details); }
            @Override public String codexSourceNote() { return context.getString(R.string.ai_codex_source_note); }
            @Override public String claudeSourceNote() { return context.getString(R.string.ai_claude_source_note); }
            // As with the other texts, a %s placeholder in usage reaches the script unchanged.
            @Override public String usage() { return context.getString(R.string.ai_usage); }
            @Override public String codexLoginFirst() { return context.getString(R.string.ai_codex_login_first); }
        };
    }
}
