package com.sytenix.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;

        private mipmap() {}
    }
}
