/*
 * Stores a JSON array of posts per user in the "share-points" SharedPreferences file. replace
 * overwrites the whole stored list, and all parses it back and filters it.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalLifePosts {
    private static String key(Context context) {
        // The userId comes from the same preferences file and defaults to 0, so changing that
        // stored value switches which list both replace and all use.
        return "local_cloud_posts_" + prefs(context).getLong("userId", 0);
    }

    private LocalLifePosts() {}

    static void replace(Context context, JSONArray posts) {
        // apply writes to disk asynchronously, but the new string is visible to getString
        // immediately.
        prefs(context).edit().putString(key(context), posts.toString()).apply();
    }

    static JSONArray all(Context context) {
        String stored = prefs(context).getString(key(context), "[]");
        try {
            JSONArray source = new JSONArray(stored);
            JSONArray visible = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                // Keeps only JSON objects whose "demo" is 0 or absent and whose "id" is positive.
                // Non-object entries and items without an id are dropped, and unparseable stored
                // text yields an empty array.
                if (item != null && item.optInt("demo", 0) == 0
                        && item.optLong("id") > 0) {
                    visible.put(item);
                }
            }
            return visible;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("share-points", Context.MODE_PRIVATE);
    }
}
