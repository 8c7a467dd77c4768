package com.synero.core;

public final class R {
    private R() {
    }

    public static final class string {
        public static int permission_alert_dialog_ok = 2131820835;
        public static int permission_alert_dialog_open_setting = 2131820836;
        public static int permission_alert_dialog_open_setting_msg = 2131820837;
        public static int permission_alert_dialog_refuse = 2131820838;
        public static int permission_alert_dialog_title = 2131820839;

        private string() {
        }
    }

    public static final class style {
        public static int SyneroTheme = 2131886458;

        private style() {
        }
    }
}
