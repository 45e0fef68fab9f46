/*
 * Holds one record of a snoop capture as its six header fields plus the raw bytes that follow. It
 * renders the record as a summary line followed by a hex dump. The constructor fills the header,
 * and setData must be called before toString to get a non-empty dump.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.misc.ByteIterator;

/**
 * A packet record of a snoop capture file (RFC 1761): the 24-octet record header
 * and the data that follows it.
 */
public class SnoopRecord {
   /**
    * The header fields are kept exactly as read from the file, so no range checks are made here.
    */
   private int originalLength, includedLength, recordLength, drops, seconds, microseconds;
   private byte[] data = new byte[0];

   /**
    * Takes the six fields of the record header in file order.
    */
   public SnoopRecord(int originalLength, int includedLength, int recordLength, int drops, int seconds,
      int microseconds) {
      this.originalLength = originalLength;
      this.includedLength = includedLength;
      this.recordLength = recordLength;
      this.drops = drops;
      this.seconds = seconds;
      this.microseconds = microseconds;
   }

   /**
    * @param data  the record after its header, padding included
    */
   public void setData(byte[] data) {
      this.data = data;
   }

   /**
    * @return the time, the lengths and a hex dump of the captured octets
    */
   public String toString() {
      // The mask prints seconds as an unsigned 32-bit count, so a value with the top bit set does
      // not show as negative. The dump stops at the smaller of includedLength and data.length.
      // This leaves out padding, for example 60 of 64 stored octets, and never reads past a short
      // array.
      return String.format("%d.%06d %d of %d octets, record %d, %d dropped%n", seconds & 0xFFFFFFFFL, microseconds,
         includedLength, originalLength, recordLength, drops)
         + new ByteIterator(data, false).dump(0, Math.min(includedLength, data.length));
   }
}
