/*
 * Deletes one partner id's entry from the stored pending map, but only while that entry still
 * carries the given body, and writes the map back to the same preferences key that
 * PendingPayStore.read uses.
 */
package com.tencent.mm.opensdk.a;

import android.content.SharedPreferences;
import android.content.Context;

import org.json.JSONObject;

/** Removes a partner id's pending record when it still holds the given body. */
final class PendingPayRemoveTask implements Runnable {
   private final Context context;
   private final String partnerId;
   private final String body;

   PendingPayRemoveTask(Context context, String partnerId, String body) {
      this.context = context;
      this.partnerId = partnerId;
      this.body = body;
   }

   @Override
   public void run() {
      try {
         SharedPreferences preferences = context.getSharedPreferences(PendingPaySaveTask.PREFS, Context.MODE_PRIVATE);
         JSONObject pending = PendingPayStore.read(preferences);
         JSONObject entry = pending.optJSONObject(partnerId);
         // A later save for the same partner id overwrites the entry with a new body, so the body
         // check leaves that newer entry in place.
         if (entry != null && body.equals(entry.optString("body"))) {
            pending.remove(partnerId);
            // Any failure while reading, matching or writing is swallowed by the catch below and
            // leaves the stored map as it was.
            preferences.edit().putString("pending_map", pending.toString()).apply();
         }
      } catch (Throwable ignored) {
      }
   }
}
