/*
 * Counts threads atomically, so names run PayReport-1, PayReport-2 and so on; being daemon
 * threads, they never keep the process alive by themselves.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads for the reporter's send pool. */
final class PayReportThreadFactory implements ThreadFactory {
   private final AtomicInteger count = new AtomicInteger();

   PayReportThreadFactory(PayReporter owner) {
   }

   @Override
   public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "PayReport-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
