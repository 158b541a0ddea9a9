package com.tencent.mm.opensdk.a;

import java.util.List;

/** Takes pay report events: queued, or sent at once when immediate, and flushed on demand. */
public interface PayReportSink {
   void report(List<PayReportEvent> events, boolean immediate);

   void flush();
}
