package com.mibetro.midrive.app.map;

public final class R {
    private R() {}

    public static final class id {
        public static final int map_location_anchor=2131296615;

        private id() {}
    }

    public static final class layout {

        public static final int map_location_anchor=2131427591;

        private layout() {}
    }

    public static final class mipmap {
        public static final int bus=2131492867;
        public static final int car=2131492868;
        public static final int end=2131493066;
        public static final int location=2131493301;
        public static final int location_car=2131493302;
        public static final int man=2131493304;
        public static final int start=2131493402;
        private mipmap() {}
    }
}
