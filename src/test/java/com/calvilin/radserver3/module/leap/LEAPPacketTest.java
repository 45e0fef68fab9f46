/*
 * Builds an EAP-Message attribute holding a LEAP peer response. It checks that LEAPPacket reads
 * the EAP header fields and returns the LEAP data that follows LEAP's own three-byte header.
 */
package com.calvilin.radserver3.module.leap;

import static org.junit.Assert.*;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPException;

import org.junit.Test;

public class LEAPPacketTest {

   @Test
   public void parsesPeerResponseFromEapMessage() throws EAPException {
      // EAP Response, id 5, type 17: version 1, unused, count 24, response, name "bob"
      byte[] eap = new byte[5 + 3 + 24 + 3];
      eap[0] = 2;
      eap[1] = 5;
      // Bytes 2 and 3 hold the length; the high byte stays 0 because the packet is 5 + 3 + 24 + 3
      // = 35 octets.
      eap[3] = (byte) eap.length;
      eap[4] = 17;
      eap[5] = 1;
      // The count of 24 sets the response length; the 3 bytes after the response are the name.
      eap[7] = 24;
      for (int i = 0; i < 24; i++) {
         eap[8 + i] = (byte) (0xA0 + i);
      }
      System.arraycopy("bob".getBytes(), 0, eap, 32, 3);
      AttributeList list = new AttributeList();
      list.addAttribute(79, eap);

      LEAPPacket packet = new LEAPPacket(list);
      assertEquals(2, packet.getCode());
      assertEquals(5, packet.getPacketIdentifier());
      assertEquals(17, packet.getType());
      byte[] leapData = packet.getLEAPData();
      // 27 is the 24 response bytes plus the 3-byte name; the version, unused and count octets are
      // left out.
      assertEquals(27, leapData.length);
      assertEquals((byte) 0xA0, leapData[0]);
      assertEquals('b', leapData[24]);
   }
}
