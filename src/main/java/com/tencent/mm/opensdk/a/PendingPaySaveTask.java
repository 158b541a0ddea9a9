/*
 * Writes one partner id's entry into the pending map. Expired entries are pruned first, then the
 * entry is stored with the caller's timestamp, its unique key and the write time, then the map is
 * trimmed to 8 entries and saved.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Saves a pending record under its partner id, dropping expired entries and keeping the newest 8. */
final class PendingPaySaveTask implements Runnable {
   /**
    * The remove and resolve tasks open the same preferences file by this name.
    */
   static final String PREFS = "wechat_pay_report";
   private final Context context;
   private final String body;
   private final long timestamp;
   private final String uniqueKey;
   private final String partnerId;

   PendingPaySaveTask(Context context, String body, long timestamp, String uniqueKey, String partnerId) {
      this.context = context;
      this.body = body;
      this.timestamp = timestamp;
      this.uniqueKey = uniqueKey;
      this.partnerId = partnerId;
   }

   @Override
   public void run() {
      try {
         SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
         JSONObject pending = PendingPayStore.read(preferences);
         long now = System.currentTimeMillis();
         // Pruning happens before the put, so the new entry, stamped with now, is not checked
         // against the ten-minute limit.
         PendingPayStore.dropExpired(pending, now);
         // "t" holds the caller's timestamp and "w" the write time; expiry and trimming both look
         // only at "w", and an existing entry for this partner id is replaced.
         pending.put(partnerId, new JSONObject().put("body", body).put("t", timestamp).put("u", uniqueKey).put("w", now));
         // Trimming removes the smallest "w" first, and the new entry's "w" is the current time.
         // For example, 8 live entries plus this one become 9, and the oldest write goes.
         PendingPayStore.trim(pending);
         preferences.edit().putString("pending_map", pending.toString()).apply();
      } catch (Throwable ignored) {
      }
   }
}
