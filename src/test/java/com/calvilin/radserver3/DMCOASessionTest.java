/*
 * Checks that DMCOASession.copyFrom copies session fields from a source whose runtime class is a
 * subclass of RADIUSSession, not RADIUSSession itself.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import org.junit.Test;

public class DMCOASessionTest {

    /** A handler class of its own, as a server may run. */
    static class Handler extends RADIUSSession {
        Handler(ServerConfig config) { super(config); }
    }

    @Test
    public void copiesTheSessionFieldsFromASubclassOfRADIUSSession() {
        ServerConfig config = new ServerConfig();
        RADIUSSession source = new Handler(config);
        source.identifier = 7;
        source.requestAttributes = new AttributeList();
        DMCOASession copy = new DMCOASession(config);
        // The source is a Handler, so the copy must not depend on the exact class of the source.
        copy.copyFrom(source);
        assertEquals(7, copy.identifier);
        // The request list is shared by reference, not duplicated.
        assertSame(source.requestAttributes, copy.requestAttributes);
    }
}
