package com.brareza.zxing;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int possible_result_points = 0x7f0600b8;
        public static final int white = 0x7f0600fc;
        public static final int result_view = 0x7f0600c3;
        public static final int transparent = 0x7f0600ee;
        public static final int viewfinder_frame = 0x7f0600ef;
        public static final int viewfinder_laser = 0x7f0600f0;
        public static final int viewfinder_mask = 0x7f0600f1;
        public static final int white_60 = 0x7f060102;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int capture_notice_layout_margin_top = 0x7f070057;
        public static final int homepage_item_spacing = 0x7f0700c6;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int corner_blue = 0x7f0800cc;
        public static final int saosao_tip_bg = 0x7f08014b;
        public static final int sweeptips_line = 0x7f08015b;
    }

    public static final class id {
        private id() {
        }

        public static final int auto_focus = 0x7f090039;
        public static final int corner_blue = 0x7f09009a;
        public static final int decode = 0x7f0900a3;
        public static final int decode_failed = 0x7f0900a4;
        public static final int decode_succeeded = 0x7f0900a5;
        public static final int encode_failed = 0x7f0900d7;
        public static final int encode_succeeded = 0x7f0900d8;
        public static final int launch_product_query = 0x7f090151;
        public static final int no_internet_tv = 0x7f090189;
        public static final int preview_view = 0x7f0901ce;
        public static final int quit = 0x7f0901e4;
        public static final int restart_preview = 0x7f0901f1;
        public static final int return_scan_result = 0x7f0901f3;
        public static final int scan_info = 0x7f090203;
        public static final int viewfinder_view = 0x7f0902c8;
        public static final int viewfinder_view_block = 0x7f0902c9;
        public static final int viewfinder_view_linearlayout = 0x7f0902ca;
    }

    public static final class layout {
        private layout() {
        }

        public static final int capture = 0x7f0b0056;
    }

    public static final class raw {
        private raw() {
        }

        public static final int beep = 0x7f0e0000;
    }
}
