/*
 * Checks how SessionStore maps a packet code and a port kind to a PacketType. Types added as
 * authentication are found only with kind 0, and accounting types only with kind 1. findPacketType
 * reaches the dynamic-authorization entry, which getPacketType does not return for kind 0.
 * divertType marks a registered type as extended and ignores codes never registered. Removing a
 * code leaves the others in place.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import org.junit.Test;

public class SessionStoreTest {

    @Test
    public void tableKeepsTheThreeKindsApartAndDivertsOnlyRegisteredTypes() {
        SessionStore store = new SessionStore();
        store.addAuthType(1, 1, 1);
        store.addAuthType(2, 0, 1);
        store.addAcctType(4, 1, 1);
        store.addPacketType(new PacketType(40, 1, 2, 1));

        // The second argument selects the port kind: 0 for authentication here, 1 for accounting.
        PacketType request = store.getPacketType(1, 0);
        assertTrue(request.isAuthentication() && request.isRequest());
        PacketType response = store.getPacketType(2, 0);
        assertTrue(response.isResponse() && !response.isRequest());
        assertTrue(store.getPacketType(4, 1).isAccounting());
        assertTrue(store.findPacketType(40, 2).isDynAuth());
        // a code counts only on the kind of port it was registered for
        assertNull(store.getPacketType(1, 1));
        assertNull(store.getPacketType(4, 0));
        assertNull(store.getPacketType(40, 0));

        store.divertType(4);
        // Code 99 was never registered, so diverting it adds no entry on either kind.
        store.divertType(99);
        PacketType diverted = store.getPacketType(4, 1);
        assertTrue(diverted.isExtended() && diverted.isAccounting());
        assertFalse(store.getPacketType(1, 0).isExtended());
        assertNull(store.getPacketType(99, 0));
        assertNull(store.getPacketType(99, 1));

        store.removeAuthType(1);
        assertNull(store.getPacketType(1, 0));
        store.removeAcctType(4);
        assertNull(store.getPacketType(4, 1));
        // Code 2 was added separately and survives the removal of code 1.
        assertNotNull(store.getPacketType(2, 0));
    }
}
