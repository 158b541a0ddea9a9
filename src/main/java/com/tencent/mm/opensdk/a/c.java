package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Daemon threads for the reporter's send pool. */
final class c implements ThreadFactory {
   private final AtomicInteger count = new AtomicInteger();

   c(b owner) {
   }

   @Override
   public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "PayReport-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
