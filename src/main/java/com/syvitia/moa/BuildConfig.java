package com.syvitia.moa;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
