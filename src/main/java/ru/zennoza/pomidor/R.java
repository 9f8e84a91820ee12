package ru.zennoza.pomidor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_monochrome = 0x7f020001;
        public static int ic_notification = 0x7f020002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }

    public static final class raw {
        private raw() {}

        public static int arcade = 0x7f040000;
        public static int beep = 0x7f040001;
        public static int bell = 0x7f040002;
        public static int double_beep = 0x7f040003;
        public static int gong = 0x7f040004;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f060000;
    }
}
