package com.htc.lib1.cs.auth;

public final class R {
    public static final class layout {
        public static final int specific_activity_add_account = 2130903058;
    }
    public static final class id {
        public static final int webview = 2131230789;
        public static final int layout_fragment_container = 2131230788;
    }
    public static final class style {
        public static final int AppTranslucentThemeStyle = 2131492864;
        public static final int HTCAccountTheme = 2131492865;
        public static final int HTCAccountTranslucentTheme = 2131492866;
    }

    public static final class string {
        public static final int label_htc_account = 2131427426;
        public static final int dialog_msg_please_wait = 2131427415;
        public static final int toast_txt_error_general_failure = 2131427505;
        public static final int nn_settings = 2131427462;
        public static final int dialog_msg_network_unavailable = 2131427414;
        public static final int dialog_title_network_unavailable = 2131427416;
        public static final int va_back = 2131427506;
        public static final int va_cancel = 2131427507;
    }
}
