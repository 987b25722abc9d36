package com.melmedex.ebanhui;

public final class BuildConfig {
    // this is a debug build?
    public final static boolean DEBUG = true;
}
