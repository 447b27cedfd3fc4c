package com.torviria.weishang;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
