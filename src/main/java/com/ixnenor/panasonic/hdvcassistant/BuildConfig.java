package com.ixnenor.panasonic.hdvcassistant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
