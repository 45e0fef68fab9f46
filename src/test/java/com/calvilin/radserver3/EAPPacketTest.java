/*
 * Checks EAPPacket conversion to and from EAP-Message attributes (type 79). A long packet is split
 * into 253-octet pieces and joined back. Success, failure and start packets carry no type, and a
 * missing or short message raises EAPException.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class EAPPacketTest {

   @Test
   public void longPacketIsSplitIntoEapMessagesAndJoinedBack() throws EAPException {
      byte[] data = new byte[300];
      for (int i = 0; i < data.length; i++) {
         data[i] = (byte) i;
      }
      EAPPacket packet = new EAPPacket(2, 7);
      // The packet length is 4 header octets + 1 type octet + 300 data octets = 305.
      packet.setData(4, data);
      AttributeList list = packet.toAttributeList();

      Attribute[] parts = list.getAttributeArray(79);
      assertEquals(2, parts.length);
      // The first piece is full at 253 octets, the most a 255-octet attribute can carry after its
      // 2-octet header, which leaves 52 for the second.
      assertEquals(253, parts[0].getAttributeData().length);
      assertEquals(305 - 253, parts[1].getAttributeData().length);
      // The first seven octets are code 2, identifier 7, length 1*256 + 49 = 305, type 4, then the
      // first data bytes 0 and 1.
      assertArrayEquals(new byte[] {2, 7, 1, 49, 4, 0, 1}, Arrays.copyOf(parts[0].getAttributeData(), 7));

      EAPPacket parsed = new EAPPacket(list);
      assertEquals(2, parsed.getCode());
      assertEquals(7, parsed.getPacketIdentifier());
      assertEquals(4, parsed.getType());
      assertArrayEquals(data, parsed.getData());
      assertFalse(parsed.isEAPStart());
   }

   @Test
   public void successFailureAndStartHaveNoType() throws EAPException {
      AttributeList failure = new EAPPacket().createFailure(9);
      // A failure packet is only the 4-octet header: code 4, identifier 9, length 4.
      assertArrayEquals(new byte[] {4, 9, 0, 4}, failure.getBinaryAttribute(79));
      EAPPacket parsed = new EAPPacket(new EAPPacket().createSuccess(3));
      assertTrue(parsed.isSuccess());
      assertEquals(0, parsed.getType());
      assertEquals(0, parsed.getData().length);

      AttributeList start = new AttributeList();
      // An EAP-Message with no data is read as EAP-Start, with identifier 0 and empty data.
      start.addAttribute(79, new byte[0]);
      EAPPacket eapStart = new EAPPacket(start);
      assertTrue(eapStart.isEAPStart());
      assertEquals(0, eapStart.getPacketIdentifier());
      assertEquals(0, eapStart.getData().length);
   }

   @Test
   public void missingOrTruncatedEapMessageIsRejected() {
      AttributeList truncated = new AttributeList();
      // The length field says 9, but only 5 octets are present, so parsing must throw rather than
      // read beyond them.
      truncated.addAttribute(79, new byte[] {1, 1, 0, 9, 1});
      for (AttributeList list : new AttributeList[] {new AttributeList(), truncated}) {
         try {
            new EAPPacket(list);
            fail();
         } catch (EAPException expected) {
         }
      }
   }
}
