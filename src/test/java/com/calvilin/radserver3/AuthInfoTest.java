/*
 * Checks that AuthInfo collects only the State attributes, type 24, of the request into its state
 * list.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import org.junit.Test;

public class AuthInfoTest {

    @Test
    public void stateListHoldsOnlyTheStateAttributes() {
        ServerConfig config = new ServerConfig();
        RADIUSSession session = new RADIUSSession(config);
        session.requestAttributes = new AttributeList();
        session.requestAttributes.addAttribute(1, "bob");
        session.requestAttributes.addAttribute(24, new byte[] {1, 2});
        AttributeList state = new AuthInfo(session, config).getState();
        // The user name is left out, so the list has exactly one entry.
        assertEquals(1, state.size());
        assertArrayEquals(new byte[] {1, 2}, state.getBinaryAttribute(24));
    }
}
