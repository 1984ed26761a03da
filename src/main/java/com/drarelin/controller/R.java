package com.drarelin.controller;

/** AAPT-style R class. */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0c0001;
        public static int backup_rules = 0x7f0c0000;
        public static int drarelin_update_paths = 0x7f0c0002;
    }

    public static final class style {
        private style() {}

        public static int Theme_DrareLin = 0x7f0a0009;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int drarelin_launcher_round = 0x7f080003;
        public static int ic_launcher_round = 0x7f080001;
        public static int drarelin_launcher = 0x7f080002;
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}

        public static int drarelin_launcher_foreground = 0x7f040011;
        public static int drarelin_splash_background = 0x7f040014;
        public static int drarelin_header_full = 0x7f04000e;
        public static int drarelin_splash_glow_red = 0x7f040016;
        public static int drarelin_clutch_disc = 0x7f04000d;
        public static int ic_launcher_background = 0x7f040006;
        public static int drarelin_app_background = 0x7f04000c;
        public static int drarelin_native_splash_transparent = 0x7f040012;
        public static int drarelin_native_transparent = 0x7f040013;
        public static int drarelin_splash_brand = 0x7f040015;
        public static int launch_limit_native_splash_icon = 0x7f040009;
        public static int drarelin_launcher_background = 0x7f040010;
        public static int launch_limit_logo = 0x7f040008;
        public static int drarelin_header_mark = 0x7f04000f;
        public static int drarelin_splash_logo = 0x7f040018;
        public static int drarelin_throttle_pedal_side = 0x7f040019;
        public static int drarelin_splash_glow_white = 0x7f040017;
        public static int launch_limit_splash_background = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int launch_limit_splash_brand = 0x7f04000b;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f020002;
        public static int launch_limit_header = 0x7f020006;
        public static int launch_limit_red = 0x7f020009;
        public static int launch_limit_icon_background = 0x7f020007;
        public static int white = 0x7f02000f;
        public static int launch_limit_panel = 0x7f020008;
        public static int launch_limit_background = 0x7f020005;
        public static int launch_limit_white = 0x7f02000a;
    }
}
