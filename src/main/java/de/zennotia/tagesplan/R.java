package de.zennotia.tagesplan;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f050000;
        public static int ic_refresh = 0x7f050001;
        public static int row_next = 0x7f05000e;
        public static int widget_bg = 0x7f05000f;
    }

    public static final class id {
        private id() {}

        public static int account = 0x7f060021;
        public static int email = 0x7f06002b;
        public static int empty = 0x7f06002c;
        public static int form = 0x7f06002e;
        public static int header = 0x7f06002f;
        public static int list = 0x7f060036;
        public static int login = 0x7f060037;
        public static int logout = 0x7f060038;
        public static int password = 0x7f06003d;
        public static int pin = 0x7f06003e;
        public static int plan = 0x7f06003f;
        public static int portal = 0x7f060040;
        public static int refresh = 0x7f060041;
        public static int row = 0x7f060044;
        public static int status = 0x7f060045;
        public static int time = 0x7f060055;
        public static int title = 0x7f060056;
        public static int what = 0x7f060058;
        public static int where = 0x7f060059;
        public static int who = 0x7f06005a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 0x7f080000;
        public static int widget = 0x7f080008;
        public static int widget_item = 0x7f080009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int widget_desc = 0x7f090003;
    }

    public static final class xml {
        private xml() {}

        public static int plan_widget_info = 0x7f0c0000;
    }
}
