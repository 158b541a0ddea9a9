// Stand-in for the AMap SDK (a map renderer and location device that can't be had here): the SDK's key and privacy consent.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    static String apiKey = "";
    static boolean agreed;

    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
        agreed = agree;
    }

    public static void setApiKey(String key) {
        apiKey = key == null ? "" : key;
    }
}
