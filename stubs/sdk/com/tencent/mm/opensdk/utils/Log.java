// Stand-in for the WeChat OpenSDK (a sign-in and pay service that can't be had here): its logger.
package com.tencent.mm.opensdk.utils;

public final class Log {
    private Log() {
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }
}
