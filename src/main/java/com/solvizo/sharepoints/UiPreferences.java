/*
 * Loads the app's display, image-loading, notification, privacy and security settings from the
 * "share-points" shared preferences into an immutable snapshot, and writes single values back.
 * load builds a fresh snapshot on each call and supplies a default for every missing key. saveFont
 * and saveBoolean write through apply(), but the fields of an existing snapshot are final, so it
 * only reflects later writes once load runs again. allowImageLoad combines the stored
 * wifiOnlyImages flag with a live network check to decide whether images may be fetched.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class UiPreferences {
    static final String FONT_SMALL = "small";
    static final String FONT_MEDIUM = "medium";
    static final String FONT_LARGE = "large";

    static final String PRESET_AVATAR_PREFIX = "/assets/avatars/preset-";
    /**
     * Built once at class initialisation, with one path per CartoonAvatars ID in the same index
     * order.
     */
    static final String[] PRESET_AVATARS = cartoonAvatarPaths();

    /**
     * Text size multiplier derived from the stored font name: 0.92 for small, 1.12 for large,
     * otherwise 1.
     */
    final float fontScale;
    final boolean wifiOnlyImages;
    final boolean notifySignIn;
    final boolean notifyPoints;
    final boolean notifyRisk;
    final boolean notifyPromo;
    final boolean notifyFriendsChat;
    final boolean notifyFriendsSound;
    final boolean notifyFriendsVibrate;
    final boolean privacyContacts;
    final boolean privacyAddress;
    final boolean privacyDevice;
    final boolean securityLoginAlert;

    private static String[] cartoonAvatarPaths() {
        String[] paths = new String[CartoonAvatars.IDS.length];
        for (int i = 0; i < paths.length; i++) paths[i] = CartoonAvatars.path(i);
        return paths;
    }

    private UiPreferences(
            float fontScale,
            boolean wifiOnlyImages,
            boolean notifySignIn,
            boolean notifyPoints,
            boolean notifyRisk,
            boolean notifyPromo,
            boolean notifyFriendsChat,
            boolean notifyFriendsSound,
            boolean notifyFriendsVibrate,
            boolean privacyContacts,
            boolean privacyAddress,
            boolean privacyDevice,
            boolean securityLoginAlert
    ) {
        this.fontScale = fontScale;
        this.wifiOnlyImages = wifiOnlyImages;
        this.notifySignIn = notifySignIn;
        this.notifyPoints = notifyPoints;
        this.notifyRisk = notifyRisk;
        this.notifyPromo = notifyPromo;
        this.notifyFriendsChat = notifyFriendsChat;
        this.notifyFriendsSound = notifyFriendsSound;
        this.notifyFriendsVibrate = notifyFriendsVibrate;
        this.privacyContacts = privacyContacts;
        this.privacyAddress = privacyAddress;
        this.privacyDevice = privacyDevice;
        this.securityLoginAlert = securityLoginAlert;
    }

    static UiPreferences load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("share-points", Context.MODE_PRIVATE);
        String font = prefs.getString("uiFont", FONT_MEDIUM);
        // Any stored value other than "small" or "large" gives 1, so "medium", an unknown string
        // or a missing key all read as the middle size.
        float scale = FONT_SMALL.equals(font) ? 0.92f : FONT_LARGE.equals(font) ? 1.12f : 1f;
        // When a key is absent, wifiOnlyImages, notifyPromo and privacyContacts default to false
        // and every other flag defaults to true.
        return new UiPreferences(
                scale,
                prefs.getBoolean("wifiOnlyImages", false),
                prefs.getBoolean("notifySignIn", true),
                prefs.getBoolean("notifyPoints", true),
                prefs.getBoolean("notifyRisk", true),
                prefs.getBoolean("notifyPromo", false),
                prefs.getBoolean("notifyFriendsChat", true),
                prefs.getBoolean("notifyFriendsSound", true),
                prefs.getBoolean("notifyFriendsVibrate", true),
                prefs.getBoolean("privacyContacts", false),
                prefs.getBoolean("privacyAddress", true),
                prefs.getBoolean("privacyDevice", true),
                prefs.getBoolean("securityLoginAlert", true)
        );
    }

    /**
     * The name is stored unchecked; a value other than the three font constants reads back as
     * scale 1 in load.
     */
    void saveFont(Context context, String font) {
        context.getSharedPreferences("share-points", Context.MODE_PRIVATE)
                .edit()
                .putString("uiFont", font)
                .apply();
    }

    /**
     * Any key is accepted, but load only reads back the twelve boolean keys it names, so other
     * keys have no effect on a snapshot.
     */
    void saveBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences("share-points", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    String fontLabel() {
        // The cut points bracket the three scales that load produces: 0.92 is at most 0.93 and
        // gives 小, 1.12 is at least 1.1 and gives 大, and 1 falls between them and gives 中.
        if (fontScale <= 0.93f) return "小";
        if (fontScale >= 1.1f) return "大";
        return "中";
    }

    String generalSummary() {
        return fontLabel() + " · " + (wifiOnlyImages ? "WiFi省流" : "移动网络可载图");
    }

    /**
     * Returns true when the connectivity service is missing or the query throws, and false only
     * when there is no active network or it lacks the Wi‑Fi transport.
     */
    static boolean isOnWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception ignored) {
            return true;
        }
    }

    static boolean allowImageLoad(Context context) {
        UiPreferences prefs = load(context);
        // Loads a fresh snapshot on every call; images are blocked only when wifiOnlyImages is set
        // and the device is not on Wi‑Fi.
        return !prefs.wifiOnlyImages || isOnWifi(context);
    }
}
