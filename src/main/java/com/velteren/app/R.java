package com.velteren.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int velteren_icon = 0x7f040000;
        public static int velteren_splash = 0x7f040001;
        public static int velteren_splash_icon = 0x7f040002;
        public static int velteren_splash_icon_ajustado = 0x7f040003;
        public static int ic_velteren_notification = 0x7f040019;

        private drawable() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f090013;
        public static int google_api_key = 0x7f090014;
        public static int google_app_id = 0x7f090015;
        public static int google_crash_reporting_api_key = 0x7f090016;
        public static int google_storage_bucket = 0x7f090017;
        public static int project_id = 0x7f090018;

        private string() {}
    }

    public static final class style {
        public static int VelteRenTheme = 0x7f0a0000;

        private style() {}
    }
}
