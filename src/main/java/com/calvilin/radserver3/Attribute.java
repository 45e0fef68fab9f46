/*
 * Holds one attribute's type number and value octets, plus an RFC 2868 tag once one has been split
 * off, and writes them back in wire form. Type information comes from the installed dictionaries
 * through getDataType. convertToTunnel uses it to decide whether the first value octet is a tag.
 * After a split the value no longer contains the tag, and getLength and write add the tag octet
 * back.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;
import com.calvilin.radserver3.radutil.Util;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * One RADIUS attribute (RFC 2865 section 5): type, length and value, or one
 * sub-attribute of a Vendor-Specific attribute. A tagged attribute
 * (RFC 2868) holds its tag apart from its value.
 */
public class Attribute {
   private int tag;
   private byte[] data;
   private int tunnelTag;
   /**
    * True once tunnelTag holds the tag and data no longer does. write then emits three header
    * octets instead of two.
    */
   private boolean tunnel;

   public Attribute(int tag, byte[] data) {
      this.tag = tag;
      this.data = data;
   }

   /**
    * @param value  stored as 4 bytes, big-endian
    */
   public Attribute(int tag, int value) {
      this(tag, ByteIterator.toBytes(value));
   }

   /**
    * Creates a tagged attribute.
    *
    * @param tunnelTag  the RFC 2868 tag
    * @param value      the value without the tag
    */
   public Attribute(int tag, int tunnelTag, byte[] value) {
      this(tag, value);
      this.tunnelTag = tunnelTag;
      this.tunnel = true;
   }

   public int getTag() {
      return tag;
   }

   public byte[] getAttributeData() {
      return data;
   }

   /**
    * Splits the leading RFC 2868 tag off the value, once. Integer attributes and
    * Tunnel-Password always carry the tag; strings only when the first byte is below 0x20.
    */
   public void convertToTunnel() {
      // If the tag is already split off or the value is empty, there is nothing to take off. A
      // second call would otherwise cut a real value octet.
      if (tunnel || data.length == 0) {
         return;
      }
      // Clearing bit 32 drops the tagged flag so only the base type is compared. An unknown
      // attribute gives 0 and goes through the first-octet test.
      int type = getDataType() & ~32;
      // For a string value {0x01, 'a', 'b'}, the tag becomes 1 and the value "ab". A string
      // starting with 'a' (0x61) is left whole.
      if (type != 1 && tag != 69 && (data[0] & 0xFF) >= 0x20) {
         return;
      }
      tunnelTag = data[0] & 0xFF;
      byte[] value = new byte[data.length - 1];
      System.arraycopy(data, 1, value, 0, value.length);
      data = value;
      tunnel = true;
   }

   public boolean isTunnelAttribute() {
      return tunnel;
   }

   public int getTunnelTag() {
      return tunnelTag;
   }

   public byte[] getTunnelValue() {
      return data;
   }

   /**
    * Returns the type code of this standard attribute in the installed dictionaries:
    * 1 integer, 4 string, 8 date, 16 address, 2 any other binary form, plus 32 if tagged.
    *
    * @return the type code, or 0 if no dictionary knows the attribute
    */
   public int getDataType() {
      RADIUSDictionary[] dicts = Dict.getDictionaries();
      for (int i = 0; i < dicts.length; i++) {
         int type = dicts[i].getDataType(0, tag);
         if (type != 0) {
            // Bits 64 and 128 are dropped and only bit 32 is kept. A dictionary type of 36 (4 plus
            // 32) returns 36, and a base above 16, such as 24, becomes 2.
            int base = type & ~(32 | 64 | 128);
            return (type & 32) | (base > 16 ? 2 : base);
         }
      }
      return 0;
   }

   /**
    * @return the value as an unsigned big-endian number of up to 4 bytes
    */
   public int getInt() {
      int value = 0;
      // Only the first four octets count. A two-octet value 0x01 0x02 gives 258, and an empty
      // value gives 0.
      for (int i = 0; i < data.length && i < 4; i++) {
         value = (value << 8) | (data[i] & 0xFF);
      }
      return value;
   }

   /**
    * @return the address held in a 4 or 16 byte value, else null
    */
   public InetAddress getIP() {
      try {
         // InetAddress.getByAddress throws UnknownHostException for lengths other than 4 or 16,
         // and that is turned into null here.
         return InetAddress.getByAddress(data);
      }
      catch (UnknownHostException e) {
         return null;
      }
   }

   public String getString() {
      return Util.toUTF8(data);
   }

   /**
    * @return true if the value is UTF-8 text without control characters
    */
   public boolean isPrintable() {
      String s;
      try {
         s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
      }
      catch (CharacterCodingException e) {
         return false;
      }
      for (int i = 0; i < s.length(); i++) {
         if (Character.isISOControl(s.charAt(i))) {
            return false;
         }
      }
      return true;
   }

   public boolean isPrintableAscii() {
      for (int i = 0; i < data.length; i++) {
         if (data[i] < 0x20 || data[i] > 0x7E) {
            return false;
         }
      }
      return true;
   }

   public int getDataLength() {
      return data.length;
   }

   /**
    * @return the length on the wire, type and length octets included
    */
   public int getLength() {
      // A tagged 4-octet value takes 7 octets on the wire: type, length, tag and value.
      return data.length + (tunnel ? 3 : 2);
   }

   /**
    * @return the Vendor-Id of a Vendor-Specific attribute, else 0
    */
   public int getVendorID() {
      if (tag != 26 || data.length < 4) {
         return 0;
      }
      return ByteIterator.toInt(data);
   }

   void write(ByteArrayOutputStream out) {
      out.write(tag);
      // The length octet counts the header and tag octets too, taken from getLength.
      out.write(getLength());
      if (tunnel) {
         out.write(tunnelTag);
      }
      out.write(data, 0, data.length);
   }

   public String toString() {
      return AttributeName.lookup(tag) + '(' + tag + (tunnel ? ":" + tunnelTag : "") + ")="
         + (isPrintable() ? getString() : Util.toHexString(data));
   }
}
