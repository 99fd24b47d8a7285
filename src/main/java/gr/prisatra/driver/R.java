package gr.prisatra.driver;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_cdv_splashscreen = 0x7f07005f;
    }

    public static final class raw {
        private raw() {}

        public static int new_booking = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}

        public static int cdv_background_color = 0x7f03002b;
        public static int cdv_splashscreen_background = 0x7f03002c;
    }

    public static final class style {
        private style() {}

        public static int Theme_App_SplashScreen = 0x7f0f00fb;
        public static int Theme_Cordova_App_DayNight = 0x7f0f0112;
    }

    public static final class string {
        private string() {}

        public static int activity_name = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int launcher_name = 0x7f0e0025;
    }

    public static final class xml {
        private xml() {}

        public static int cdv_core_file_provider_paths = 0x7f110000;
        public static int config = 0x7f110001;
    }
}
