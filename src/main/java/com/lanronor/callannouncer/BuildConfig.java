package com.lanronor.callannouncer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
