/*
 * Checks that a SnoopRecord's text shows its header fields and only the octets the record
 * includes.
 */
package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The records of a snoop file (RFC 1761). SnoopReader itself refuses every file:
 * the file identification it compares the header with is empty in the source.
 */
public class SnoopRecordTest {

   @Test
   public void recordShowsItsHeaderAndTheIncludedOctetsOnly() {
      // Only 5 of the 8 data bytes are included; the 3 zero bytes after them are padding.
      SnoopRecord record = new SnoopRecord(60, 5, 32, 3, 1000000000, 42);
      record.setData(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0 });
      String text = record.toString();
      // The seconds and microseconds print as 1000000000.000042, with the microseconds padded to
      // six digits.
      assertTrue(text, text.startsWith("1000000000.000042 5 of 60 octets, record 32, 3 dropped"));
      assertTrue(text, text.contains(" 01 02 03 04 05 "));
      assertFalse("padding is not data: " + text, text.contains("05 00"));
   }
}
