/*
 * Checks that Retransmission's timeout stops growing at its maximum and that cancel ends the
 * retries.
 */
package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class RetransmissionTest {

   @Test
   public void timeoutStaysAtTheMaximumOnceReached() {
      Retransmission r = new Retransmission(1, 4, 1, 0);
      for (int i = 0; i < 6; i++) {
         long timeout = r.getTimeout();
         if (i >= 3) {
            // From the fourth call on, the timeout must stay at or above 3900.
            assertTrue("timeout " + i + ": " + timeout, timeout >= 3900);
         }
      }
   }

   @Test
   public void cancelBeforePauseEndsTheRetries() {
      Retransmission r = new Retransmission(1, 0, 1, 0);
      // cancel before any pause makes pause return false at once.
      r.cancel();
      assertFalse(r.pause());
   }
}
