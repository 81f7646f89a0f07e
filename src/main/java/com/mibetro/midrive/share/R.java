package com.mibetro.midrive.share;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int umeng_socialize_fav = 0x7f080165;
        public static final int umeng_socialize_sina = 0x7f080166;
        public static final int umeng_socialize_wechat = 0x7f080167;
        public static final int umeng_socialize_wxcircle = 0x7f080168;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0f0044;

        private string() {}
    }
}
