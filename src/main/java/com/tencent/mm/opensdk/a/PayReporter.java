/*
 * Collects pay report events and posts them as a URL-encoded form to a fixed HTTPS endpoint, using
 * a two-thread pool. report either hands a copy to a PayReportSendTask when immediate is true, or
 * appends to the shared queue, which is capped at 200. flush schedules a PayReportFlushTask.
 * Sending runs eventsJson, then formBody, then post, and a null from any stage stops the chain.
 * Failures are logged and are not thrown to callers.
 */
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
public final class PayReporter implements PayReportSink {
   /**
    * Package-private. Every access in this class synchronizes on the list itself.
    */
   final List<PayReportEvent> queue = new ArrayList<>();
   /**
    * With two threads, an immediate batch and a flush can post at the same time. The thread
    * factory receives this reporter.
    */
   private final ExecutorService senders = Executors.newFixedThreadPool(2, new PayReportThreadFactory(this));

   // Sends every queued event and empties the queue.
   static void drainAndSend(PayReporter reporter) {
      List<PayReportEvent> pending;
      synchronized (reporter.queue) {
         if (reporter.queue.isEmpty()) {
            return;
         }
         // The queue is copied and cleared under the lock and sent outside it, so report never
         // waits on network I/O.
         pending = new ArrayList<>(reporter.queue);
         reporter.queue.clear();
      }
      // Events whose post fails are not re-queued, so they are lost.
      send(pending);
   }

   // Reads a response stream to its end and closes it.
   private static void discard(InputStream stream) {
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
    * post's boolean is ignored here, so callers of send cannot tell whether delivery worked.
    */
   static void send(List<PayReportEvent> events) {
      String json = eventsJson(events);
      if (json != null) {
         json = formBody(json);
         if (json != null) {
            post(json);
         }
      }
   }

   private static String formBody(String events) {
      try {
         // The key id and the JSON array text are each URL-encoded as UTF-8 to make the body
         // keyid=…&events=….
         return "keyid=" + URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8") + "&events=" + URLEncoder.encode(events, "UTF-8");
      } catch (Throwable e) {
         Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + e.getMessage());
         return null;
      }
   }

   /**
    * Skips null events and events whose toJson() is null. Returns null when none remain, so an empty
    * batch is never posted.
    */
   private static String eventsJson(List<PayReportEvent> events) {
      try {
         JSONArray array = new JSONArray();

         for(int index = 0; index < events.size(); ++index) {
            PayReportEvent event = events.get(index);
            if (event != null) {
               // A Throwable from any toJson call drops the whole batch, not just that event.
               JSONObject object = event.toJson();
               if (object != null) {
                  array.put(object);
               }
            }
         }

         if (array.length() == 0) {
            return null;
         }

         return array.toString();
      } catch (Throwable e) {
         Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + e.getMessage());
         return null;
      }
   }

   // Posts the form body; true only for a 2xx response.
   private static boolean post(String body) {
      OutputStream stream = null;
      HttpURLConnection connection = null;
      try {
         // Every post opens a new connection. The 5-second connect and read timeouts limit how
         // long a sender thread can block.
         connection = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
         connection.setRequestMethod("POST");
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         connection.setDoOutput(true);
         connection.setUseCaches(false);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         byte[] bytes = body.getBytes("UTF-8");
         // The length is taken from the exact bytes that are written.
         connection.setRequestProperty("Content-Length", String.valueOf(bytes.length));
         stream = connection.getOutputStream();
         stream.write(bytes);
         stream.flush();
         int responseCode = connection.getResponseCode();
         boolean success = responseCode >= 200 && responseCode < 300;
         // getErrorStream can return null, and discard accepts that.
         discard(success ? connection.getInputStream() : connection.getErrorStream());
         if (!success) {
            Log.w("MicroMsg.SDK.PayReport", "report http code=" + responseCode);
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
   public final void report(List<PayReportEvent> events, boolean immediate) {
      if (events != null && !events.isEmpty()) {
         try {
            if (immediate) {
               // The copy keeps later changes to the caller's list out of the pending send.
               ArrayList<PayReportEvent> copy = new ArrayList<>(events);
               this.senders.execute(new PayReportSendTask(this, copy));
               return;
            }
            synchronized (this.queue) {
               // For example, 190 queued plus 20 new gives 210, and the loop then removes the 10
               // oldest from the front.
               this.queue.addAll(events);
               // Keeps at most 200 queued events, dropping the oldest.
               while (this.queue.size() > 200) {
                  this.queue.remove(0);
               }
            }
         } catch (Throwable e) {
            // A rejected execute lands here, and the events are dropped with only a log line.
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
         }
      }
   }

   @Override
   public final void flush() {
      try {
         // flush returns at once, and any sending happens on a pool thread.
         this.senders.execute(new PayReportFlushTask(this));
      } catch (Throwable e) {
         Log.w("MicroMsg.SDK.PayReport", "flush drop: " + e.getMessage());
      }

   }
}
