/*
 * Exercises AttributeList encoding and parsing: a round trip that includes tagged and
 * vendor-specific attributes, tunnel-tag conversion, rejection of malformed lengths, and byte
 * offsets reported by findPosition after in-place changes.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import com.calvilin.radserver3.dictionary.DefaultDictionary;

import java.net.InetAddress;

import org.junit.Test;

public class AttributeListTest {

    @Test
    public void blockRoundTripsThroughLoad() throws Exception {
        AttributeList list = new AttributeList();
        list.addAttribute(1, "bob");
        list.addAttribute(5, 7);
        list.addAttribute(4, InetAddress.getByName("127.0.0.1"));
        // Tag 2 with three data octets encodes as type, length 6, tag, then the data.
        list.addAttribute(new Attribute(64, 2, new byte[] {0, 0, 3}));
        VendorSpecific vs = new VendorSpecific(311);
        vs.addAttribute(26, new byte[] {9, 8});
        list.addAttribute(vs);

        byte[] block = list.createRadiusAttributeBlock();
        assertEquals(list.getSize(), block.length);
        // The first three attributes take 5 + 6 + 6 = 17 octets, so the tagged one starts at
        // offset 17 and its length and tag sit at 18 and 19.
        assertEquals(6, block[18]); // tagged: type 64, length 6, tag 2
        assertEquals(2, block[19]);

        AttributeList back = new AttributeList();
        back.loadRadiusAttributes(block, 0, block.length, true);
        // The vendor-specific container counts as one attribute, however many sub-attributes it
        // holds.
        assertEquals(5, back.size());
        assertEquals("bob", back.getStringAttribute(1));
        assertEquals(7, back.getInt(5));
        assertEquals(InetAddress.getByName("127.0.0.1"), back.getIPAttribute(4));
        Attribute[] sub = back.getVendorSpecific(311, 26);
        assertEquals(1, sub.length);
        assertArrayEquals(new byte[] {9, 8}, sub[0].getAttributeData());
        // Re-encoding the parsed list must give back the same bytes, so parsing loses neither
        // order nor tags.
        assertArrayEquals(block, back.createRadiusAttributeBlock());
    }

    @Test
    public void taggedAttributeConvertsOnce() {
        Dict.addDictionary(new DefaultDictionary());
        AttributeList list = new AttributeList();
        // Type 64 has length 6, tag 2 and value 0,0,3; type 66 has length 5, tag 1 and "ab";
        // together they are 11 octets.
        list.loadRadiusAttributes(new byte[] {64, 6, 2, 0, 0, 3, 66, 5, 1, 'a', 'b'}, 0, 11, true);
        Attribute type = list.getAttributeAt(0);
        Attribute endpoint = list.getAttributeAt(1);
        assertEquals(33, type.getDataType());
        // Converting twice must not strip the tag byte a second time, so the tag and value checks
        // below would fail if the conversion were not idempotent.
        for (int i = 0; i < 2; i++) {
            type.convertToTunnel();
            endpoint.convertToTunnel();
        }
        assertEquals(2, type.getTunnelTag());
        assertEquals(3, type.getInt());
        assertEquals(1, endpoint.getTunnelTag());
        assertEquals("ab", endpoint.getString());
        // The encoded size is unchanged by conversion.
        assertEquals(11, list.getSize());
    }

    @Test
    public void malformedInputThrows() {
        // Each block has a bad length field and must throw rather than yield a partial list.
        byte[][] bad = {
            {1, 1, 0},        // length below 2
            {1, 5, 'a', 'b'}, // runs past the block
            {1, 3, 'a', 4},   // header cut off
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                new AttributeList().loadRadiusAttributes(bad[i], 0, bad[i].length, true);
                fail("case " + i);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        try { // the length field must not reach beyond len, even inside a larger buffer
            // The attribute claims 4 octets but only 3 are in range, so the spare buffer byte must
            // not be read.
            new AttributeList().loadRadiusAttributes(new byte[] {1, 4, 'a', 'b', 0}, 0, 3, true);
            fail();
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    @Test
    public void findPositionAndSetAttributeKeepOrder() {
        AttributeList list = new AttributeList();
        list.addAttribute(1, "bob");
        list.addAttribute(new Attribute(69, 1, new byte[] {1, 2}));
        list.addAttribute(24, new byte[] {1});
        list.addAttribute(24, new byte[] {2});
        // Offsets are in bytes: "bob" takes 0–4, and the tagged 69 takes 5 + 2 + 1 = 5 octets at
        // 5–9, which puts the first 24 at 10.
        assertEquals(0, list.findPosition(1));
        assertEquals(10, list.findPosition(24));
        assertEquals(-1, list.findPosition(80));

        // The value is replaced where it stands, and the shorter "x" attribute is 3 octets, so 69
        // moves from 5 to 3.
        list.setAttribute(1, new byte[] {'x'});
        assertEquals(0, list.findPosition(1));
        assertEquals(3, list.findPosition(69));
        assertEquals("x", list.getStringAttribute(1));
        // Only one of the two type-24 attributes is deleted, and the value {2} is the one still
        // read.
        list.delete(24);
        assertArrayEquals(new byte[] {2}, list.getBinaryAttribute(24));
    }
}
