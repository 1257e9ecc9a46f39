package com.brivero.next.networkbuilder;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int pc_address = 2130968766;
        public static int pc_cli_help = 2130968767;
        public static int pc_cli_hint = 2130968768;
        public static int pc_connect = 2130968769;
        public static int pc_connected = 2130968770;
        public static int pc_description = 2130968771;
        public static int pc_discover = 2130968772;
        public static int pc_error_bad_arguments = 2130968773;
        public static int pc_error_existing_enrollment_state_missing = 2130968774;
        public static int pc_error_export_already_exists = 2130968775;
        public static int pc_error_host_proof_failed = 2130968776;
        public static int pc_error_invalid_consent_proof = 2130968777;
        public static int pc_error_known_hosts_changed = 2130968778;
        public static int pc_error_missing_runtime = 2130968779;
        public static int pc_error_pc_consent_busy = 2130968780;
        public static int pc_error_pc_consent_cancelled = 2130968781;
        public static int pc_error_pc_consent_expired = 2130968782;
        public static int pc_error_pc_consent_failed = 2130968783;
        public static int pc_error_pc_consent_rejected = 2130968784;
        public static int pc_error_pc_consent_superseded = 2130968785;
        public static int pc_error_pc_consent_unavailable = 2130968786;
        public static int pc_error_pc_identity_not_ready = 2130968787;
        public static int pc_error_pc_not_paired = 2130968788;
        public static int pc_error_pc_not_selected = 2130968789;
        public static int pc_error_pc_unreachable = 2130968790;
        public static int pc_error_pc_update_required = 2130968791;
        public static int pc_error_pinned_host_changed = 2130968792;
        public static int pc_error_ssh_authentication_or_command_failed = 2130968793;
        public static int pc_error_streaming_json_unsupported = 2130968794;
        public static int pc_export_folder = 2130968795;
        public static int pc_exported = 2130968796;
        public static int pc_failed = 2130968797;
        public static int pc_found = 2130968798;
        public static int pc_id = 2130968799;
        public static int pc_not_found = 2130968800;
        public static int pc_pair = 2130968801;
        public static int pc_pair_hint = 2130968802;
        public static int pc_select = 2130968803;
        public static int pc_selected = 2130968804;
        public static int pc_test = 2130968805;
        public static int pc_title = 2130968806;
        public static int pc_waiting = 2130968825;
        public static int pc_working = 2130968826;
    }
}
