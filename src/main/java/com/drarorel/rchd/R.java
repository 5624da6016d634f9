package com.drarorel.rchd;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon_120=0x7f020000;
    }
}
