package com.dorvalor.rocket;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
