package com.brivero.next;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2130968765;

        private string() {
        }
    }

    public static final class style {
        public static int BriveroBaseTheme = 2131034112;
        public static int BriveroTheme = 2131034114;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        private mipmap() {
        }
    }
}
