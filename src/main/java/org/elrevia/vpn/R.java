package org.elrevia.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 2131099698;
        public static int iconBackground = 2131099747;
        public static int splashscreen_background = 2131100589;
    }

    public static final class drawable {
        private drawable() {}

        public static int assets_branding_vdostatkelogo = 2131230839;
        public static int assets_wbstream_apps = 2131230840;
        public static int assets_wbstream_copylink = 2131230841;
        public static int assets_wbstream_quickmeeting = 2131230842;
        public static int ic_launcher_background = 2131230873;
        public static int rn_edit_text_material = 2131230962;
        public static int splashscreen_logo = 2131230963;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 2131361861;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 2131755008;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131755009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131820573;
        public static int react_native_dev_server_ip = 2131820770;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 2131886682;
        public static int AppTheme = 2131886093;
    }
}
