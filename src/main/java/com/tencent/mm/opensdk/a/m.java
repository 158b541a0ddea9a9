package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Hands a partner id's live pending record to the callback once; an empty record when there is none. */
final class m implements Runnable {
   private final Context context;
   private final String partnerId;
   private final i.a callback;

   m(Context context, String partnerId, i.a callback) {
      this.context = context;
      this.partnerId = partnerId;
      this.callback = callback;
   }

   @Override
   public void run() {
      i.b record = new i.b();
      try {
         if (context != null && partnerId != null) {
            SharedPreferences preferences = context.getSharedPreferences(k.PREFS, 0);
            JSONObject pending = i.a(preferences);
            if (i.a(pending, System.currentTimeMillis())) {
               preferences.edit().putString("pending_map", pending.toString()).apply();
            }
            JSONObject entry = pending.optJSONObject(partnerId);
            if (entry != null) {
               record.J = entry.optString("body");
               record.aq = entry.optLong("t");
               record.partnerId = partnerId;
            }
         }
      } catch (Throwable ignored) {
      }
      try {
         callback.a(record);
      } catch (Throwable ignored) {
      }
   }
}
