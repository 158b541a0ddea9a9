package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues pay report events and posts them to the report endpoint.
 */
public final class b implements a {
   /**
    * Guarded by its own monitor; queuing and draining both synchronize on it.
    */
   final List<f> E = new ArrayList<>();
   /**
    * With two threads, immediate sends and flushes may run at once. Drained events still go out
    * once, because the queue is emptied under the lock.
    */
   private final ExecutorService D = Executors.newFixedThreadPool(2, new c(this));

   // Sends every queued event and empties the queue.
   static void access$3800(b reporter) {
      List<f> pending;
      synchronized (reporter.E) {
         if (reporter.E.isEmpty()) {
            return;
         }
         // Copies and clears under the lock and sends outside it, so callers adding events never
         // wait on the network.
         pending = new ArrayList<>(reporter.E);
         reporter.E.clear();
      }
      a(pending);
   }

   // Reads a response stream to its end and closes it.
   private static void a(InputStream stream) {
      // Reads and discards the whole body. Read errors are ignored, and the stream is always
      // closed.
      if (stream != null) {
         try {
            byte[] buffer = new byte[512];

            while(true) {
               if (stream.read(buffer) == -1) {
                  break;
               }
            }
         } catch (Throwable e) {
         } finally {
            try {
               stream.close();
            } catch (Throwable ignored) {
            }

         }

      }
   }

   /**
    * Events become a JSON array, then a form body, then a POST. The chain stops at the first null.
    */
   private static void a(List<f> events) {
      String json = b(events);
      if (json != null) {
         json = b(json);
         if (json != null) {
            c(json);
         }
      }
   }

   private static String b(String events) {
      String body;
      try {
         body = "keyid=" + URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8");
         body = body + "&";
         // Form-encoding the JSON keeps any '&' or '=' inside it from splitting fields.
         events = body + "events" + "=" + URLEncoder.encode(events, "UTF-8");
         return events;
      } catch (Throwable e) {
         body = e.getMessage();
         Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + body);
         return null;
      }
   }

   /**
    * Skips null events and events whose b() is null. Returns null when none remain, so an empty
    * batch is never posted.
    */
   private static String b(List<f> events) {
      String json;
      try {
         JSONArray array = new JSONArray();

         for(int index = 0; index < events.size(); ++index) {
            f event = events.get(index);
            if (event != null) {
               JSONObject object = event.b();
               if (object != null) {
                  array.put(object);
               }
            }
         }

         if (array.length() == 0) {
            return null;
         }

         json = array.toString();
      } catch (Throwable e) {
         String message = e.getMessage();
         Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + message);
         return null;
      }

      return json;
   }

   static void access$3900(List list) {
      a(list);
   }

   // Posts the form body; true only for a 2xx response.
   private static boolean c(String body) {
      OutputStream stream = null;
      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
         connection.setRequestMethod("POST");
         // The connect and the read each give up after 5 seconds.
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         connection.setDoOutput(true);
         connection.setUseCaches(false);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         byte[] bytes = body.getBytes("UTF-8");
         // Content-Length is the UTF-8 byte count, which exceeds the character count for non-ASCII
         // text.
         connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
         stream = connection.getOutputStream();
         stream.write(bytes);
         stream.flush();
         int responseCode = connection.getResponseCode();
         boolean success = responseCode >= 200 && responseCode < 300;
         // On failure the error stream is drained instead; a null stream is tolerated.
         a(success ? connection.getInputStream() : connection.getErrorStream());
         if (!success) {
            Log.w("MicroMsg.SDK.PayReport", "report http code=".concat(String.valueOf(responseCode)));
         }
         return success;
      } catch (IOException e) {
         Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
         return false;
      } catch (Throwable e) {
         Log.w("MicroMsg.SDK.PayReport", "report ex: " + e.getMessage());
         return false;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Throwable ignored) {
            }
         }
         if (connection != null) {
            try {
               connection.disconnect();
            } catch (Throwable ignored) {
            }
         }
      }
   }

   @Override
   public final void a(List<f> events, boolean immediate) {
      // Null or empty input does nothing.
      if (events != null && !events.isEmpty()) {
         try {
            // Immediate batches skip the queue and are copied, so later changes by the caller do
            // not affect the send.
            if (immediate) {
               ArrayList<f> copy = new ArrayList<>(events);
               this.D.execute(new d(this, copy));
               return;
            }
            synchronized (this.E) {
               // For example, 190 queued plus 30 added drops the first 20.
               this.E.addAll(events);
               // Keeps at most 200 queued events, dropping the oldest.
               while (this.E.size() > 200) {
                  this.E.remove(0);
               }
            }
         } catch (Throwable e) {
            // If the task is rejected or anything else throws, the batch is only logged and
            // dropped.
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
         }
      }
   }

   @Override
   public final void flush() {
      // Only schedules the drain; the send happens later on the pool.
      try {
         ExecutorService executor = this.D;
         e task = new e(this);
         executor.execute(task);
      } catch (Throwable e) {
         String message = e.getMessage();
         Log.w("MicroMsg.SDK.PayReport", "flush drop: " + message);
      }

   }
}
