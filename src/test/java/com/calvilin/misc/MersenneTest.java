package com.calvilin.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class MersenneTest {

   @Test
   public void seedGivesTheMT19937Sequence() {
      Mersenne mt = new Mersenne(5489);
      assertEquals(3499211612L, mt.nextInt() & 0xffffffffL);
      assertEquals(581869302L, mt.nextInt() & 0xffffffffL);
   }

   @Test
   public void nextBytesTakesEachIntMostSignificantByteFirst() {
      byte[] b = new byte[6];
      new Mersenne(5489).nextBytes(b);
      assertEquals("D091BB5C9EF6", Mersenne.toHexString(b));
   }
}
