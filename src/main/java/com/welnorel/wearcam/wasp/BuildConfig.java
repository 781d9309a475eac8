package com.welnorel.wearcam.wasp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
