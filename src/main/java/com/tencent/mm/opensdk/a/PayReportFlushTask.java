package com.tencent.mm.opensdk.a;

/** Drains and sends the reporter's queue. */
final class PayReportFlushTask implements Runnable {
   private final PayReporter owner;

   PayReportFlushTask(PayReporter owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      PayReporter.drainAndSend(owner);
   }
}
