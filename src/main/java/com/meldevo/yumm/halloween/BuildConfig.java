package com.meldevo.yumm.halloween;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
