package com.brivero.next.settingsui;

public final class R {
    private R() {}

    public static final class id {
        public static int settings_window_effect = 0x7f010000;

        private id() {}
    }

    public static final class string {
        public static int settings_close = 0x7f0400fb;

        private string() {}
    }

    public static final class style {
        public static int BriveroSettingsTheme = 0x7f050001;

        private style() {}
    }
}
