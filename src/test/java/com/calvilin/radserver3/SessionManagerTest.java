/*
 * Checks SessionManager's pool limits. With a maximum of two, a third getSessionThread returns
 * null. A released session is lent again, raising the maximum allows one more, and close stops
 * checkOut from lending.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import org.junit.Test;

public class SessionManagerTest {

    @Test(timeout = 10000)
    public void lendsAtMostTheMaximumTakesWorkersBackAndEndsThemOnClose() {
        ServerConfig config = new ServerConfig();
        config.stats = new RADIUSStats();
        SessionManager pool = new SessionManager(config, 1, 2);
        RADIUSSession first = pool.getSessionThread(0);
        RADIUSSession second = pool.getSessionThread(0);
        assertNotNull(first);
        assertNotNull(second);
        assertNotSame(first, second);
        // getPacketCount counts sessions lent and not yet released, and highWaterPackets records
        // the peak.
        assertEquals(2, pool.getPacketCount());
        assertNull(pool.getSessionThread(0)); // the maximum is busy
        assertEquals(2, config.stats.highWaterPackets);

        pool.releaseSessionThread(first);
        assertEquals(1, pool.getPacketCount());
        // The session just released is the one lent next.
        assertSame(first, pool.getSessionThread(0));

        pool.setMaximumPackets(3);
        assertNotNull(pool.getSessionThread(0));
        pool.close();
        assertNull(pool.checkOut(true));
    }
}
