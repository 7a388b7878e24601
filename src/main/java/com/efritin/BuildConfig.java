package com.efritin;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.04";
    public static final int VERSION_CODE = 104;
}
