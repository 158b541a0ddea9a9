/*
 * Looks up one partner id's entry after pruning expired ones and always hands the callback a
 * Record. The Record is filled only when the entry exists, and stays empty on a null input, a
 * missing entry or any failure.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Hands a partner id's live pending record to the callback once; an empty record when there is none. */
final class PendingPayResolveTask implements Runnable {
   private final Context context;
   private final String partnerId;
   private final PendingPayStore.Callback callback;

   PendingPayResolveTask(Context context, String partnerId, PendingPayStore.Callback callback) {
      this.context = context;
      this.partnerId = partnerId;
      this.callback = callback;
   }

   @Override
   public void run() {
      // A fresh Record has a null body, a zero timestamp and a null partnerId, and that is what
      // the callback gets unless an entry is found.
      PendingPayStore.Record record = new PendingPayStore.Record();
      try {
         if (context != null && partnerId != null) {
            SharedPreferences preferences = context.getSharedPreferences(PendingPaySaveTask.PREFS, Context.MODE_PRIVATE);
            JSONObject pending = PendingPayStore.read(preferences);
            // The map is rewritten only when dropExpired reports a removal, so a lookup with
            // nothing expired writes nothing.
            if (PendingPayStore.dropExpired(pending, System.currentTimeMillis())) {
               preferences.edit().putString("pending_map", pending.toString()).apply();
            }
            JSONObject entry = pending.optJSONObject(partnerId);
            if (entry != null) {
               record.body = entry.optString("body");
               record.timestamp = entry.optLong("t");
               // partnerId is set only on a hit, so a null partnerId tells the caller no live
               // entry existed.
               record.partnerId = partnerId;
            }
         }
      } catch (Throwable ignored) {
      }
      // This is outside the first try, so the callback runs even after a read failure, and its own
      // exceptions stay off the store thread.
      try {
         callback.resolved(record);
      } catch (Throwable ignored) {
      }
   }
}
