package com.gt.blecard.sdk;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorAccent = 2130968614;
        public static final int colorPrimary = 2130968615;
        public static final int colorPrimaryDark = 2130968616;
        public static final int hint_color = 2130968627;
        public static final int success_color = 2130968658;
        public static final int warning_color = 2130968667;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_blecard_error = 2131099748;
        public static final int ic_blecard_success = 2131099749;
        public static final int ic_idem_large = 2131099753;
    }

    public static final class id {
        private id() {}

        public static final int LinearLayout1 = 2131165187;
        public static final int action_container = 2131165198;
        public static final int activity_check_permission = 2131165209;
        public static final int blecard_auth_description = 2131165219;
        public static final int blecard_icon = 2131165220;
        public static final int btnCancel = 2131165223;
        public static final int btnRegisterBLECard = 2131165224;
        public static final int btnScanBLE = 2131165225;
        public static final int fingerprint_container = 2131165264;
        public static final int fingerprint_status = 2131165269;
        public static final int listBLECard = 2131165286;
        public static final int scrollView1 = 2131165320;
        public static final int scrollView2 = 2131165321;
        public static final int txt_status = 2131165365;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_blecard_auth = 2131296287;
        public static final int activity_blecard_reg = 2131296288;
        public static final int activity_check_permission = 2131296289;
        public static final int activity_main = 2131296294;
        public static final int activity_unit_test = 2131296298;
        public static final int dialog_blecard_auth = 2131296300;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131558447;
        public static final int gtsdk_dialog_auth_desc = 2131558516;
        public static final int gtsdk_dialog_auth_fail = 2131558517;
        public static final int gtsdk_dialog_auth_hint = 2131558518;
        public static final int gtsdk_dialog_auth_succ = 2131558519;
        public static final int gtsdk_dialog_auth_title = 2131558520;
        public static final int gtsdk_dialog_cancel = 2131558521;
        public static final int gtsdk_dialog_reg = 2131558522;
        public static final int gtsdk_dialog_reged = 2131558523;
        public static final int gtsdk_dialog_scan = 2131558524;
        public static final int gtsdk_dialog_scanning = 2131558525;
        public static final int gtsdk_register_blecard_title = 2131558526;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 2131623941;
        public static final int TranslucentDialogTheme = 2131624209;
    }
}
