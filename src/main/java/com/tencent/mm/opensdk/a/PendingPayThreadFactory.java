package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/** The one daemon thread of the pending store. */
final class PendingPayThreadFactory implements ThreadFactory {
   @Override
   public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "PayReportStore");
      thread.setDaemon(true);
      return thread;
   }
}
