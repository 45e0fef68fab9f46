/*
 * Writes bytes, shorts and arrays into a caller-owned buffer at a cursor, and converts ints and
 * longs to and from big-endian byte arrays. The cursor starts at 0 and only seek and the writes
 * move it. Each write advances it by the number of bytes written. Writing past the end of the
 * buffer throws ArrayIndexOutOfBoundsException.
 */
package com.calvilin.misc;

/**
 * A write cursor over a byte array, and big-endian conversions.
 */
public final class ByteIterator {
   private final byte[] buf;
   private final boolean littleEndian;
   private int pos;

   public ByteIterator(byte[] buf, boolean littleEndian) {
      this.buf = buf;
      this.littleEndian = littleEndian;
   }

   public void seek(int pos) {
      this.pos = pos;
   }

   public void writeByte(byte b) {
      buf[pos++] = b;
   }

   /**
    * For 0x1234, big-endian writes 12 then 34, and little-endian writes 34 then 12.
    */
   public void writeShort(short s) {
      if (littleEndian) {
         writeByte((byte)s);
         writeByte((byte)(s >> 8));
      }
      else {
         writeByte((byte)(s >> 8));
         writeByte((byte)s);
      }
   }

   public void write(byte[] b) {
      System.arraycopy(b, 0, buf, pos, b.length);
      pos += b.length;
   }

   /**
    * @return a hex dump of len bytes from off, 16 bytes a line
    */
   public String dump(int off, int len) {
      StringBuffer sb = new StringBuffer();
      // The end is clamped to the buffer, so a len that runs past it dumps only the bytes that
      // exist.
      int end = Math.min(buf.length, off + len);
      for (int i = off; i < end; i += 16) {
         sb.append(String.format("%04x ", i - off));
         for (int j = i; j < i + 16; j++) {
            // Missing columns on a short last line are padded with three spaces so the text column
            // lines up.
            sb.append(j < end ? String.format(" %02x", buf[j] & 0xff) : "   ");
         }
         sb.append("  ");
         for (int j = i; j < i + 16 && j < end; j++) {
            sb.append(buf[j] >= 0x20 && buf[j] < 0x7f ? (char)buf[j] : '.');
         }
         sb.append('\n');
      }
      return sb.toString();
   }

   public static byte[] toBytes(int v) {
      return new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v };
   }

   public static byte[] toBytes(long v) {
      byte[] b = new byte[8];
      // b[7] gets the lowest byte and b[0] the highest.
      for (int i = 7; i >= 0; i--, v >>>= 8) {
         b[i] = (byte)v;
      }
      return b;
   }

   public static int toInt(byte[] b) {
      return toInt(b, 0);
   }

   public static int toInt(byte[] b, int off) {
      // Each byte is masked to 0..255 before shifting so sign extension cannot set higher bits.
      // For example, {0,0,1,2} gives 258.
      return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
   }
}
