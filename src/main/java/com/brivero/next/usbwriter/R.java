package com.brivero.next.usbwriter;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int pc_tools_back = 2130968807;
        public static int pc_tools_cancelled = 2130968808;
        public static int pc_tools_choose = 2130968809;
        public static int pc_tools_description = 2130968810;
        public static int pc_tools_done = 2130968811;
        public static int pc_tools_downloading = 2130968812;
        public static int pc_tools_error_busy = 2130968813;
        public static int pc_tools_error_extra = 2130968814;
        public static int pc_tools_error_folder = 2130968815;
        public static int pc_tools_error_network = 2130968816;
        public static int pc_tools_error_recovery = 2130968817;
        public static int pc_tools_error_release = 2130968818;
        public static int pc_tools_error_rename = 2130968819;
        public static int pc_tools_error_storage = 2130968820;
        public static int pc_tools_publishing = 2130968821;
        public static int pc_tools_ready = 2130968822;
        public static int pc_tools_running = 2130968823;
        public static int pc_tools_title = 2130968824;
        public static int usb_error_busy = 2130969046;
        public static int usb_error_cancelled = 2130969047;
        public static int usb_error_chunk_source_mismatch = 2130969048;
        public static int usb_error_chunk_verify_failed = 2130969049;
        public static int usb_error_image_too_large = 2130969050;
        public static int usb_error_internal = 2130969051;
        public static int usb_error_manifest_invalid = 2130969052;
        public static int usb_error_network = 2130969053;
        public static int usb_error_resume_mismatch = 2130969054;
        public static int usb_error_usb_device_missing = 2130969055;
        public static int usb_error_usb_permission_denied = 2130969056;
        public static int usb_error_usb_transport = 2130969057;
        public static int usb_notification_cancelled = 2130969058;
        public static int usb_notification_channel = 2130969059;
        public static int usb_notification_done = 2130969060;
        public static int usb_notification_failed = 2130969061;
        public static int usb_notification_preparing = 2130969062;
        public static int usb_notification_writing = 2130969063;
        public static int usb_wizard_auto_off = 2130969064;
        public static int usb_wizard_busy = 2130969065;
        public static int usb_wizard_cancel = 2130969066;
        public static int usb_wizard_cancel_no_auto = 2130969067;
        public static int usb_wizard_cancelled = 2130969068;
        public static int usb_wizard_choice = 2130969069;
        public static int usb_wizard_confirm = 2130969070;
        public static int usb_wizard_detached = 2130969071;
        public static int usb_wizard_device = 2130969072;
        public static int usb_wizard_done = 2130969073;
        public static int usb_wizard_failed = 2130969074;
        public static int usb_wizard_install = 2130969075;
        public static int usb_wizard_no_device = 2130969076;
        public static int usb_wizard_permission = 2130969077;
        public static int usb_wizard_press_enter = 2130969078;
        public static int usb_wizard_question = 2130969079;
        public static int usb_wizard_reconnected = 2130969080;
        public static int usb_wizard_resume_continue = 2130969081;
        public static int usb_wizard_resume_found = 2130969082;
        public static int usb_wizard_resume_fresh = 2130969083;
        public static int usb_wizard_settings_hint = 2130969084;
        public static int usb_wizard_stage_already = 2130969085;
        public static int usb_wizard_stage_checking = 2130969086;
        public static int usb_wizard_stage_manifest = 2130969087;
        public static int usb_wizard_stage_opening = 2130969088;
        public static int usb_wizard_stage_verifying = 2130969089;
        public static int usb_wizard_stage_writing = 2130969090;
        public static int usb_wizard_start_failed = 2130969091;
        public static int usb_wizard_title = 2130969092;
        public static int usb_wizard_warning = 2130969093;
    }

    public static final class xml {
        private xml() {}
        public static int usb_device_filter = 2131099648;
    }
}
