/*
 * Keeps three lists of positive long ids, for footprints, favorites and follows, as JSON array
 * strings in SharedPreferences. Each key gets the stored userId added to it, so each user has
 * separate lists. replace() overwrites all three at once. push() and toggleFavorite() keep
 * newest-first order capped at LIMIT, and the readers drop non-positive entries. Writes use
 * apply(), which updates memory at once and saves to disk in the background.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class MineStore {
    private static final String PREF = "share-points";
    /**
     * Caps footprints and favorite additions. Lists written by replace() are stored as given,
     * without this cap.
     */
    private static final int LIMIT = 40;

    private MineStore() {}

    static void replace(Context context, JSONObject data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit();
        // types and keys are parallel arrays. A type missing from data writes "[]", which clears
        // that list.
        String[] types = {"FOOTPRINT", "FAVORITE", "FOLLOW"};
        String[] keys = {"mineFootprints", "mineFavorites", "mineFollowing"};
        for (int i = 0; i < types.length; i++) {
            JSONArray ids = data.optJSONArray(types[i]);
            editor.putString(scoped(context, keys[i]), ids == null ? "[]" : ids.toString());
        }
        editor.apply();
    }

    static long[] following(Context context) {
        return ids(read(context, "mineFollowing"));
    }

    static boolean isFollowing(Context context, long sharerId) {
        for (long id : following(context)) {
            if (id == sharerId) {
                return true;
            }
        }
        return false;
    }

    // Lists are stored per signed-in user.
    private static String scoped(Context context, String key) {
        // If no userId is stored, the key uses 0, for example "mineFavorites:0".
        long userId = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("userId", 0);
        return key + ":" + userId;
    }

    static void rememberFootprint(Context context, long shareId) {
        if (shareId <= 0) {
            return;
        }
        push(context, "mineFootprints", shareId);
    }

    /**
     * Returns the new state: true when the id was added, false when it was removed. For example,
     * with [5,3], toggling 3 leaves [5] and returns false, and toggling 7 gives [7,5,3].
     */
    static boolean toggleFavorite(Context context, long shareId) {
        if (shareId <= 0) {
            return false;
        }
        JSONArray current = read(context, "mineFavorites");
        JSONArray next = new JSONArray();
        boolean favorite = false;
        for (int i = 0; i < current.length(); i++) {
            long id = current.optLong(i, 0);
            if (id == shareId) {
                favorite = true;
            } else if (id > 0) {
                next.put(id);
            }
        }
        if (!favorite) {
            JSONArray created = new JSONArray();
            created.put(shareId);
            // The new id goes first, and at most LIMIT - 1 older ids follow it.
            for (int i = 0; i < next.length() && created.length() < LIMIT; i++) {
                created.put(next.optLong(i));
            }
            next = created;
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(scoped(context, "mineFavorites"), next.toString())
                .apply();
        return !favorite;
    }

    static boolean isFavorite(Context context, long shareId) {
        JSONArray favorites = read(context, "mineFavorites");
        for (int i = 0; i < favorites.length(); i++) {
            if (favorites.optLong(i, 0) == shareId) {
                return true;
            }
        }
        return false;
    }

    static long[] footprints(Context context) {
        return ids(read(context, "mineFootprints"));
    }

    static long[] favorites(Context context) {
        return ids(read(context, "mineFavorites"));
    }

    // Moves the id to the front, dropping duplicates and keeping at most LIMIT entries.
    private static void push(Context context, String key, long shareId) {
        JSONArray current = read(context, key);
        JSONArray next = new JSONArray();
        next.put(shareId);
        // For example, pushing 4 onto [9,4,7] gives [4,9,7]. The loop stops once next holds LIMIT
        // ids.
        for (int i = 0; i < current.length() && next.length() < LIMIT; i++) {
            long id = current.optLong(i, 0);
            if (id > 0 && id != shareId) {
                next.put(id);
            }
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(scoped(context, key), next.toString())
                .apply();
    }

    private static JSONArray read(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        try {
            return new JSONArray(prefs.getString(scoped(context, key), "[]"));
        } catch (Exception exception) {
            return new JSONArray();
        }
    }

    private static long[] ids(JSONArray values) {
        long[] result = new long[values.length()];
        int count = 0;
        for (int i = 0; i < values.length(); i++) {
            // optLong returns the 0 default for entries it cannot convert to a number, so those
            // are skipped along with non-positive ids. The array is sized for every entry and then
            // trimmed to count.
            long value = values.optLong(i, 0);
            if (value > 0) {
                result[count++] = value;
            }
        }
        long[] trimmed = new long[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }
}
