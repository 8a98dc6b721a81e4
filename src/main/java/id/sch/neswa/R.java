package id.sch.neswa;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int neswa_blue = 0x7f05039a;
        public static int white = 0x7f0503b3;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int splash_buku = 0x7f0700ea;
        public static int splash_full = 0x7f0700eb;
        public static int splash_logo = 0x7f0700ec;
        public static int splash_wifi = 0x7f0700ed;
        private drawable() {}
    }

    public static final class id {
        public static int overlay = 0x7f080161;
        public static int overlayLogo = 0x7f080162;
        public static int overlayRetry = 0x7f080163;
        public static int overlaySpinner = 0x7f080164;
        public static int overlayText = 0x7f080165;
        public static int progress = 0x7f080176;
        public static int webView = 0x7f080209;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_NESWA = 0x7f1002bf;
        public static int Theme_NESWA_Splash = 0x7f1002c0;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        private xml() {}
    }
}
