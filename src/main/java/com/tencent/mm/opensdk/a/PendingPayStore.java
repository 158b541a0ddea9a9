/*
 * Keeps a map of pending payments as JSON text under "pending_map" in SharedPreferences. resolve,
 * save and remove each submit a task to one background thread, so tasks run one at a time in
 * submission order. read, trim and dropExpired are static helpers on the parsed JSONObject: trim
 * caps the map at 8 entries by oldest "w" time, and dropExpired removes stale entries. Callers may
 * pass any Context, and tasks receive the application context where one is available.
 */
package com.tencent.mm.opensdk.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PendingPayStore {
   private static final ExecutorService executor = Executors.newSingleThreadExecutor(new PendingPayThreadFactory());

   /**
    * Missing, empty or unparseable text all give a new empty JSONObject, so this method never
    * returns null.
    */
   static JSONObject read(SharedPreferences preferences) {
      try {
         String stored = preferences.getString("pending_map", null);
         if (stored != null && stored.length() > 0) {
            return new JSONObject(stored);
         }
      } catch (Throwable ignored) {
      }

      return new JSONObject();
   }

   static void resolve(Context context, String partnerId, Callback callback) {
      // A null context is passed on as null to the task.
      Context target = context != null ? appContext(context) : null;

      try {
         executor.execute(new PendingPayResolveTask(target, partnerId, callback));
      } catch (Throwable e) {
         Log.w("MicroMsg.SDK.PayReport", "store resolve submit ex: " + e.getMessage());

         // If submitting fails, the callback still receives an empty Record on the calling thread,
         // so the caller is not left waiting.
         try {
            callback.resolved(new Record());
         } catch (Throwable ignored) {
         }
      }

   }

   static void remove(Context context, String partnerId, String body) {
      // A null context, a null or empty partner id, or a null body makes the call a silent no-op.
      if (context != null && partnerId != null && partnerId.length() != 0 && body != null) {
         Context appContext = appContext(context);

         try {
            executor.execute(new PendingPayRemoveTask(appContext, partnerId, body));
         } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "store remove submit ex: " + e.getMessage());
         }

      }
   }

   static void save(Context context, String partnerId, String body, long timestamp, String uniqueKey) {
      if (context != null && partnerId != null && partnerId.length() != 0 && body != null) {
         Context appContext = appContext(context);

         try {
            // The task's argument order (body, timestamp, uniqueKey, partnerId) differs from this
            // method's parameter order.
            executor.execute(new PendingPaySaveTask(appContext, body, timestamp, uniqueKey, partnerId));
         } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "store save submit ex: " + e.getMessage());
         }

      }
   }

   // Drops the entries with the oldest "w" time until at most 8 remain.
   static void trim(JSONObject pending) {
      try {
         // Each pass scans every key and removes the one entry with the smallest time. For
         // example, 10 entries take two passes. An entry with no object or no "w" counts as time
         // 0, so it goes first.
         while (pending.length() > 8) {
            Iterator<String> keys = pending.keys();
            String oldestKey = null;
            long oldestTime = Long.MAX_VALUE;
            while (keys.hasNext()) {
               String key = keys.next();
               JSONObject entry = pending.optJSONObject(key);
               long time = 0L;
               if (entry != null) {
                  time = entry.optLong("w", 0L);
               }
               if (time < oldestTime) {
                  oldestKey = key;
                  oldestTime = time;
               }
            }
            // oldestKey stays null only if no entry had a time below Long.MAX_VALUE.
            if (oldestKey == null) {
               return;
            }
            pending.remove(oldestKey);
         }
      } catch (Throwable ignored) {
      }
   }

   // Removes entries without a time or older than ten minutes; true if any was removed.
   static boolean dropExpired(JSONObject pending, long now) {
      boolean removed = false;

      ArrayList<String> expired;
      int index;
      try {
         expired = new ArrayList<>();
         Iterator<String> keys = pending.keys();

         long written;
         while(keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = pending.optJSONObject(key);
            if (entry != null) {
               written = entry.optLong("w", 0L);
            } else {
               written = 0L;
            }

            // For example, with now=1,000,000: w=500,000 gives an age of 500,000 and is kept,
            // while w=300,000 gives 700,000 and is removed. A w later than now gives a negative
            // age and is kept.
            if (written > 0L && now - written <= 600000L) {
               continue;
            }

            expired.add(key);
         }

         index = 0;
      } catch (Throwable e) {
         // If the scan fails, nothing has been removed and false is returned.
         return removed;
      }

      while(true) {
         try {
            if (index >= expired.size()) {
               break;
            }

            // Keys are collected first and removed afterwards, so the map does not change while
            // its key iterator is in use.
            pending.remove(expired.get(index));
         } catch (Throwable e) {
            return removed;
         }

         removed = true;
         ++index;
      }

      return removed;
   }

   /**
    * Falls back to the given context if getApplicationContext returns null or throws.
    */
   private static Context appContext(Context context) {
      try {
         Context applicationContext = context.getApplicationContext();
         if (applicationContext != null) {
            return applicationContext;
         }
      } catch (Throwable ignored) {
      }

      return context;
   }

   /**
    * An empty Record has null strings and a timestamp of 0.
    */
   static final class Record {
      String body;
      long timestamp;
      String partnerId;
   }

   interface Callback {
      void resolved(Record record);
   }
}
