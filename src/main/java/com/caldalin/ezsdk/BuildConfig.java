package com.caldalin.ezsdk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
