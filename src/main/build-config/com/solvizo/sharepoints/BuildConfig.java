package com.solvizo.sharepoints;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.solvizo.sharepoints";
    public static final int VERSION_CODE = 20261150;
    public static final String VERSION_NAME = "1.8.0.20261130";
    public static final String API_BASE_URL = "https://app.example";
    public static final String INVITE_BASE_URL = "https://app.example";
}
