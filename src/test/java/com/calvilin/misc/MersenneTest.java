/*
 * Checks Mersenne against the reference MT19937 outputs for an int seed and an int-array seed. It
 * also checks that a byte-array seed is packed into ints the same way, and that nextBytes takes
 * the bytes of each output most significant first.
 */
package com.calvilin.misc;

import static org.junit.Assert.*;

import org.junit.Test;

public class MersenneTest {

   @Test
   public void seedGivesTheMT19937Sequence() {
      Mersenne mt = new Mersenne(5489);
      // The mask turns the signed int into its unsigned 32-bit value so that it can be compared
      // with the published output.
      assertEquals(3499211612L, mt.nextInt() & 0xffffffffL);
      assertEquals(581869302L, mt.nextInt() & 0xffffffffL);
   }

   @Test
   public void intArraySeedGivesTheMT19937Sequence() {
      Mersenne mt = new Mersenne(new int[] { 0x123, 0x234, 0x345, 0x456 });
      assertEquals(1067595299L, mt.nextInt() & 0xffffffffL);
      assertEquals(955945823L, mt.nextInt() & 0xffffffffL);
   }

   @Test
   public void byteSeedTakesTrailingBytesUnsigned() {
      // Six bytes give one full int and a trailing pair, and the pair becomes 0x0580. This shows
      // that 0x80 is taken unsigned and that a short tail forms the low-order bytes.
      int[] ints = { 0x01020304, 0x0580 };
      byte[] bytes = { 1, 2, 3, 4, 5, (byte) 0x80 };
      assertEquals(new Mersenne(ints).nextInt(), new Mersenne(bytes).nextInt());
   }

   @Test
   public void nextBytesTakesEachIntMostSignificantByteFirst() {
      byte[] b = new byte[6];
      new Mersenne(5489).nextBytes(b);
      // The first four octets, D091BB5C, are the first output 3499211612 written most significant
      // byte first.
      assertEquals("D091BB5C9EF6", Mersenne.toHexString(b));
   }
}
