/*
 * Checks that ProxyClient refuses to forward a request it sees as looping, and that the session it
 * borrowed is given back. The config holds only what the send path touches: stats, a state store
 * with auth type 1, one proxy target named far, a shared secret and a SessionManager with room for
 * two sessions.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Hashtable;

import org.junit.Test;

public class ProxyClientTest {

    @Test(timeout = 10000)
    public void aDroppedProxyRequestGivesItsSessionBack() throws Exception {
        ServerConfig config = new ServerConfig();
        config.stats = new RADIUSStats();
        config.serverInfo = new ProxyTarget();
        config.stateStore = new SessionStore();
        config.stateStore.addAuthType(1, 1, 1);
        config.proxyTargets = new Hashtable();
        config.proxyTargets.put("far", new ProxyTarget("far", InetAddress.getLoopbackAddress(), 0, 0, "s"));
        config.sharedSecret = new byte[] { 'A', 'X', 1, 2 };
        config.sessionMgr = new SessionManager(config, 1, 2);
        // the request has been through this server twice already
        AttributeList request = new AttributeList();
        // Both attribute 33 values start with the same four bytes as config.sharedSecret and
        // differ only in the last byte.
        request.addAttribute(33, new byte[] { 'A', 'X', 1, 2, 7 });
        request.addAttribute(33, new byte[] { 'A', 'X', 1, 2, 8 });
        ProxyClient client = new ProxyClient(new PacketInfo(new RADIUSSession(config), config));
        client.configure(false, 1, request, null);
        try {
            client.send("far");
            fail("a looped request was proxied");
        } catch (RADIUSServerException expected) {
        } finally {
            // close() runs whether send threw or not, so the pool is shut down even when the test
            // fails.
            config.sessionMgr.close();
        }
        // A count of zero shows that the refused request returned the session it had taken from
        // the pool.
        assertEquals(0, config.sessionMgr.getPacketCount());
    }
}
