/*
 * Chooses the backend base URL and checks that it answers. A non-local build URL is used and saved
 * without probing. Otherwise the saved URL, the emulator host address and the build URL are probed
 * in that order, and the first that answers with code 0 is saved under apiBase. resolve then
 * probes the chosen URL once more to report reachability. All probing is blocking network I/O.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public final class ApiConfig {
    private static final String PROBE_PATH = "/api/app/health";
    private static final String FALLBACK_PROBE_PATH = "/api/app/home";

    private ApiConfig() {
    }

    static Result resolve(Context context, SharedPreferences preferences) {
        String chosen = resolveBaseUrl(context, preferences);
        return new Result(chosen, probe(chosen));
    }

    static String resolveBaseUrl(Context context, SharedPreferences preferences) {
        String production = normalize(BuildConfig.API_BASE_URL);
        // A build URL that names none of the local hosts is treated as fixed: it overwrites any
        // saved choice and skips probing.
        if (isFixedRemoteBase(production)) {
            preferences.edit().putString("apiBase", production).apply();
            return production;
        }

        // LinkedHashSet drops duplicates while keeping probe order, so a saved URL equal to the
        // build URL is probed once.
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        String saved = preferences.getString("apiBase", "").trim();
        if (!saved.isEmpty()) candidates.add(normalize(saved));
        if (isEmulator()) {
            candidates.add("http://10.0.2.2:8080");
        }
        candidates.add(production);

        for (String candidate : candidates) {
            // The empty check skips an unset build URL. Each probe can make two requests of up to
            // 2.5 s connect plus 2.5 s read, so three unreachable candidates can block for about
            // 30 s.
            if (candidate != null && !candidate.isEmpty() && probe(candidate)) {
                preferences.edit().putString("apiBase", candidate).apply();
                return candidate;
            }
        }
        // When nothing answers, nothing is saved, and an empty build URL falls back to the
        // emulator host address.
        return production.isEmpty() ? "http://10.0.2.2:8080" : production;
    }

    static String inviteBaseUrl() {
        return normalize(BuildConfig.INVITE_BASE_URL);
    }

    private static boolean isFixedRemoteBase(String base) {
        if (base == null || base.isEmpty()) return false;
        String lower = base.toLowerCase();
        return !lower.contains("10.0.2.2") && !lower.contains("127.0.0.1") && !lower.contains("localhost");
    }

    /**
     * The health endpoint is tried first. The home endpoint is the fallback and is sent with a
     * user id header of 1.
     */
    static boolean probe(String base) {
        String normalized = normalize(base);
        if (probePath(normalized, PROBE_PATH, false)) return true;
        return probePath(normalized, FALLBACK_PROBE_PATH, true);
    }

    private static boolean probePath(String base, String path, boolean requireUserId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setRequestProperty("Accept", "application/json");
            if (requireUserId) connection.setRequestProperty("X-User-Id", "1");
            int code = connection.getResponseCode();
            // Only a 2xx status whose JSON body has code 0 counts as reachable. Any exception,
            // including a parse error, yields false.
            if (code < 200 || code >= 300) return false;
            String body = readStream(connection.getInputStream());
            JSONObject json = new JSONObject(body);
            return json.optInt("code", -1) == 0;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Heuristic that matches typical emulator fingerprints, models, products and hardware names; a
     * device reporting such values is treated as an emulator.
     */
    static boolean isEmulator() {
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String product = Build.PRODUCT == null ? "" : Build.PRODUCT;
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        return fp.startsWith("generic")
                || fp.toLowerCase().contains("emulator")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || product.contains("sdk")
                || product.contains("sdk_gphone")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu");
    }

    private static String normalize(String value) {
        if (value == null) return "";
        String text = value.trim();
        while (text.endsWith("/")) text = text.substring(0, text.length() - 1);
        return text;
    }

    private static String readStream(InputStream input) throws Exception {
        // A null stream reads as {}, whose missing code gives -1 and so a failed probe.
        if (input == null) return "{}";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) builder.append(line);
        reader.close();
        return builder.toString();
    }

    /**
     * Carries the chosen base URL and whether the final probe of it succeeded. A false flag still
     * comes with a URL the caller can use.
     */
    static final class Result {
        final String baseUrl;
        final boolean connected;

        Result(String baseUrl, boolean connected) {
            this.baseUrl = baseUrl;
            this.connected = connected;
        }
    }
}
