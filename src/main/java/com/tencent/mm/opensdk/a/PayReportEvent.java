package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/** One pay report event; toJson() is its JSON form, null when it has nothing to report. */
public class PayReportEvent {
   final String name;
   final JSONObject fields;
   final long time;

   public PayReportEvent(String name, JSONObject fields) {
      this.name = name;
      this.fields = fields;
      this.time = System.currentTimeMillis();
   }

   JSONObject toJson() {
      if (name == null || name.isEmpty()) {
         return null;
      }
      try {
         return new JSONObject().put("event", name).put("time", time).put("fields", fields == null ? new JSONObject() : fields);
      } catch (Exception e) {
         return null;
      }
   }
}
