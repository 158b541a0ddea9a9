package com.tencent.mm.opensdk.a;

/** Drains and sends the reporter's queue. */
final class e implements Runnable {
   private final b owner;

   e(b owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      b.access$3800(owner);
   }
}
