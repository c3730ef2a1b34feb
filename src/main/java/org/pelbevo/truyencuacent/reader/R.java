package org.pelbevo.truyencuacent.reader;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7F070000;
        public static int view_connection_error = 0x7F07000A;
    }

    public static final class id {
        private id() {}
        public static int reader_root    = 0x7F050038;
        public static int reader_webview = 0x7F050039;
        public static int connection_error = 0x7F050029;
        public static int retry_button   = 0x7F05003B;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F090001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher      = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7F040006;
        public static int ic_notification = 0x7F040007;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7F020004;
    }

    public static final class style {
        private style() {}
        public static int Theme_TruyenCuaCent = 0x7F0A0005;
    }
}
