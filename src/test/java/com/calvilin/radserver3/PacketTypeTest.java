/*
 * Checks PacketType's kind and direction flags, its names, and how it takes the realm from
 * attribute 1 of an AttributeList.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import org.junit.Test;

public class PacketTypeTest {

    @Test
    public void kindsAndDirections() {
        // These constructor arguments give a dynamic-authorization response whose name is CoA-ACK.
        PacketType coaAck = new PacketType(44, 0, 2, 1);
        assertTrue(coaAck.isDynAuth() && coaAck.isResponse() && !coaAck.isRequest());
        PacketType dump = new PacketType(99, 1, 1812, 0);
        assertFalse(dump.isAuthentication() || dump.isAccounting() || dump.isDynAuth() || dump.isResponse());
        assertEquals("CoA-ACK", coaAck.getTypeName());
        // For a code it does not know, the name is just the code's decimal digits.
        assertEquals("99", new PacketType().getName(99));
    }

    @Test
    public void realmFollowsProxyCharacter() {
        AttributeList list = new AttributeList();
        PacketType t = new PacketType();
        // With no attribute 1 in the list, the realm is empty, not null.
        assertEquals("", t.getRealm(list, '@'));
        list.addAttribute(1, "@lead");
        assertEquals("lead", t.getRealm(list, '@'));
        list.setAttribute(1, com.calvilin.radserver3.radutil.Util.toUTF8("bob@realm.example"));
        assertEquals("realm.example", t.getRealm(list, '@'));
    }
}
