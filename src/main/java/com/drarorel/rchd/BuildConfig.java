package com.drarorel.rchd;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
