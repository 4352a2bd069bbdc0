package com.fenrivo.travel;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
