package xyz.belrolor.app;

public final class R {

    private R() {}

    public static final class color {
        public static int start_bg = 2131034208;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131623966;
        public static int default_web_client_id = 2131623998;
        public static int gcm_defaultSenderId = 2131624004;
        public static int google_api_key = 2131624005;
        public static int google_app_id = 2131624006;
        public static int google_crash_reporting_api_key = 2131624007;
        public static int google_storage_bucket = 2131624008;
        public static int notif_channel_major = 2131624070;
        public static int notif_channel_major_silent = 2131624071;
        public static int project_id = 2131624072;
        private string() {}
    }

    public static final class drawable {
        public static int app_icon = 2131165263;
        public static int banner_etf = 2131165264;
        public static int banner_belrolor_daily = 2131165265;
        public static int banner_rwa = 2131165266;
        public static int belrolor_news_logo = 2131165296;
        public static int ic_daily_report = 2131165304;
        public static int ic_feed_bolt = 2131165305;
        public static int ic_feed_flame = 2131165306;
        public static int ic_launcher_monochrome = 2131165307;
        public static int ic_stat_belrolor = 2131165311;
        public static int illu_default = 2131165312;
        public static int illu_default_dark = 2131165313;
        public static int illu_funding = 2131165314;
        public static int illu_funding_dark = 2131165315;
        public static int illu_listing = 2131165316;
        public static int illu_listing_dark = 2131165317;
        public static int illu_market = 2131165318;
        public static int illu_market_dark = 2131165319;
        public static int illu_people = 2131165320;
        public static int illu_people_dark = 2131165321;
        public static int illu_regulation = 2131165322;
        public static int illu_regulation_dark = 2131165323;
        public static int illu_security = 2131165324;
        public static int illu_security_dark = 2131165325;
        public static int poster_brand_logo = 2131165339;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Belrolor = 2131689742;
        private style() {}
    }

    public static final class xml {
        public static int share_paths = 2131820545;
        private xml() {}
    }
}
