/*
 * Checks that PacketInfo gives the realm as the text after a leading '@' in the session's user
 * name, without the '@' itself.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import org.junit.Test;

public class PacketInfoTest {

    @Test
    public void realmFollowsAProxyCharacterAtTheStart() {
        ServerConfig config = new ServerConfig();
        RADIUSSession session = new RADIUSSession(config);
        session.userName = "@realm.example";
        assertEquals("realm.example", new PacketInfo(session, config).getRealm());
    }
}
