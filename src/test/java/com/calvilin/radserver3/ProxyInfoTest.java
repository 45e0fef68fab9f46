/*
 * Checks that ProxyInfo names the responding server by matching the pending request's proxy NAS
 * with the configured proxy targets, even with no timing data set.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Hashtable;

import org.junit.Test;

public class ProxyInfoTest {

    @Test
    public void namesTheRespondingServerWithoutRoundTripTiming() {
        ServerConfig config = new ServerConfig();
        config.proxyTargets = new Hashtable();
        ProxyTarget target = new ProxyTarget("far", InetAddress.getLoopbackAddress(), 0, 0, "s");
        config.proxyTargets.put("far", target);
        RADIUSSession session = new RADIUSSession(config);
        session.pendingRequest = new PendingRequest();
        // Only the proxy NAS is set on the PendingRequest; no send or receive time is recorded.
        session.pendingRequest.setProxyNas(target.getNAS());
        assertEquals("far", new ProxyInfo(session, config).getRespondingServerName());
    }
}
