/*
 * Checks that TempSecretKey keeps its bytes out of toString and equals only another key with the
 * same bytes.
 */
package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class TempSecretKeyTest {

   @Test
   public void toStringLeavesTheKeyOut() {
      TempSecretKey key = new TempSecretKey(new byte[] {0x12, 0x34, 0x56});
      assertFalse(key.toString().contains("123456"));
   }

   @Test
   public void equalsIsFalseForNullAndOtherTypes() {
      TempSecretKey key = new TempSecretKey(new byte[] {0x12, 0x34, 0x56});
      assertFalse(key.equals(null));
      // An Integer with the same hash is still not equal, so equals checks the type, not just the
      // hash.
      assertFalse(key.equals(Integer.valueOf(key.hashCode())));
      assertTrue(key.equals(new TempSecretKey(new byte[] {0x12, 0x34, 0x56})));
   }
}
