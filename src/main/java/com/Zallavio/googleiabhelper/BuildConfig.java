package com.Zallavio.googleiabhelper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
