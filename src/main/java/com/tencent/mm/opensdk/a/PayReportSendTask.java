/*
 * Runs on the reporter's pool and posts its batch through PayReporter.send, leaving the shared
 * queue untouched.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

/** Sends one immediate batch. */
final class PayReportSendTask implements Runnable {
   private final List<PayReportEvent> events;

   PayReportSendTask(PayReporter owner, List<PayReportEvent> events) {
      this.events = events;
   }

   @Override
   public void run() {
      PayReporter.send(events);
   }
}
