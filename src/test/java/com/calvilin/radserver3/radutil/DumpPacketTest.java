/*
 * Checks that DumpPacket.toByteArray rebuilds a packet's bytes from a text log holding
 * ByteIterator hex dumps. Only the first dump is read and the lines after it are ignored. Text
 * with no dump raises IOException.
 */
package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import com.calvilin.misc.ByteIterator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class DumpPacketTest {

   /**
    * Wraps the text in a buffered reader, the way a log file would be read.
    */
   private static byte[] read(String text) throws IOException {
      return new DumpPacket().toByteArray(new BufferedReader(new StringReader(text)));
   }

   @Test
   public void readsTheFirstDumpOfADebugLog() throws IOException {
      // 37 octets: a short last line whose text column holds hex-like characters
      byte[] packet = new byte[37];
      for (int i = 0; i < packet.length; i++) {
         // Multiplying by 37 spreads the values over the whole byte range, including negatives
         // after the cast.
         packet[i] = (byte)(i * 37);
      }
      // The last line has only 5 bytes, and its text column holds letters a to d that look like
      // hex digits next to the real hex.
      packet[32] = 'a';
      packet[33] = 'b';
      packet[34] = ' ';
      packet[35] = 'c';
      packet[36] = 'd';
      byte[] other = { 2, 9, 0, 20 };
      // The 0000 line and the second dump follow the first dump; neither may add bytes to the
      // result.
      String log = "7 Access-Request from 127.0.0.1\n" + new ByteIterator(packet, false).dump(0, packet.length)
         + "User-Name(1)=alice\n0000 ends the record\n" + new ByteIterator(other, false).dump(0, other.length);
      assertArrayEquals(packet, read(log));
   }

   @Test(expected = IOException.class)
   public void textWithoutADumpIsRefused() throws IOException {
      read("no packet here\n");
   }
}
