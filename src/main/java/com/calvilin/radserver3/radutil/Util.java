/*
 * Static helpers shared by the server code: UTF-8 conversion between strings, char arrays and
 * bytes, byte-range comparison, big-endian integer encoding, and thin wrappers over the misc hex
 * and stack-trace helpers. The class has no state and cannot be instantiated.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.misc.Mersenne;
import com.calvilin.misc.StackTrace;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for bytes and text.
 */
public final class Util {
   private Util() {
   }

   public static byte[] toUTF8(String s) {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   /**
    * @return the text, or "" for null
    */
   public static String toUTF8(byte[] b) {
      return b == null ? "" : new String(b, StandardCharsets.UTF_8);
   }

   public static byte[] toUTF8(char[] c) {
      // The encoded buffer's backing array may be longer than the text it holds, so only the
      // remaining bytes are copied out.
      ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(c));
      byte[] b = new byte[bb.remaining()];
      bb.get(b);
      return b;
   }

   public static char[] toUTF8Chars(byte[] b) {
      CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(b));
      char[] c = new char[cb.remaining()];
      cb.get(c);
      return c;
   }

   /**
    * @return true if both arrays hold the same bytes; false if either is null
    */
   public static boolean cmp(byte[] a, byte[] b) {
      // Passing the longer length makes arrays of different sizes fail the range check in the
      // five-argument cmp. For example, lengths 3 and 4 give n = 4, and 0 + 4 > 3 returns false.
      return a != null && b != null && cmp(a, 0, b, 0, Math.max(a.length, b.length));
   }

   /**
    * @return true if the n bytes of a at oa equal those of b at ob; false
    *         if either range falls outside its array
    */
   public static boolean cmp(byte[] a, int oa, byte[] b, int ob, int n) {
      // A range that starts before an array or runs past its end returns false instead of
      // throwing.
      if (a == null || b == null || oa < 0 || ob < 0 || oa + n > a.length || ob + n > b.length) {
         return false;
      }
      for (int i = 0; i < n; i++) {
         if (a[oa + i] != b[ob + i]) {
            return false;
         }
      }
      return true;
   }

   public static String toHexString(byte[] b) {
      return Mersenne.toHexString(b);
   }

   /**
    * @return the n low-order bytes of v, most significant first
    */
   public static byte[] toBytes(long v, int n) {
      byte[] b = new byte[n];
      // The array fills from the last byte backwards while v is shifted right unsigned by 8 each
      // step. For example, toBytes(0x1234, 3) gives {0x00, 0x12, 0x34}, and any byte beyond the
      // eighth comes out as zero.
      for (int i = n - 1; i >= 0; i--, v >>>= 8) {
         b[i] = (byte)v;
      }
      return b;
   }

   public static String dumpStack(Throwable t) {
      return StackTrace.getStackTrace(t);
   }
}
