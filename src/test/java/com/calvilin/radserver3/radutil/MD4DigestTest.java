/*
 * Checks MD4Digest against known digests of fixed strings. Each string is hashed both in one
 * update and split across several updates, which tests carrying a partial block from one call to
 * the next.
 */
package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The test suite of RFC 1320, appendix A.5.
 */
public class MD4DigestTest {

   /**
    * Feeds each part to one digest in order and returns the result as the uppercase hex that
    * Util.toHexString gives.
    */
   private static String md4(String... parts) {
      MD4Digest d = new MD4Digest();
      for (String p : parts) {
         d.update(p.getBytes());
      }
      return Util.toHexString(d.digest());
   }

   @Test
   public void rfc1320TestSuite() {
      // The empty string still gives a full digest, made from padding alone.
      assertEquals("31D6CFE0D16AE931B73C59D7E0C089C0", md4(""));
      assertEquals("A448017AAF21D8525FC10AE87AA6729D", md4("abc"));
      assertEquals("D9130A8164549FE818874806E1C7014B", md4("message digest"));
      assertEquals("E33B4DDC9C38F2199C3E7B164FCC0536",
            md4("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
   }

   @Test
   public void updatesInPiecesGiveTheSameDigest() {
      assertEquals("A448017AAF21D8525FC10AE87AA6729D", md4("a", "bc"));
      // Ten bytes and then seventy leave a partial block pending across the first update.
      assertEquals("E33B4DDC9C38F2199C3E7B164FCC0536",
            md4("1234567890", "12345678901234567890123456789012345678901234567890123456789012345678901234567890".substring(10)));
   }
}
