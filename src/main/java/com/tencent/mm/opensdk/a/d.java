package com.tencent.mm.opensdk.a;

import java.util.List;

/** Sends one immediate batch. */
final class d implements Runnable {
   private final List<f> events;

   d(b owner, List<f> events) {
      this.events = events;
   }

   @Override
   public void run() {
      b.access$3900(events);
   }
}
