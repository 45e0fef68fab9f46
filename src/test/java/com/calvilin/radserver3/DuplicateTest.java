/*
 * Tests the duplicate detectors. Each exists call records its key, and a key is reported again
 * only until TTL rotations have passed. The tests also check that both detectors close without an
 * exception whether or not their thread was started.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/** Each rotate() is one second of the detectors' rotation thread. */
public class DuplicateTest {

    @Test
    public void authenticatorRepeatIsCaughtWithinTheTTLAndNotAfter() {
        Duplicate dup = new Duplicate("t");
        // With a TTL of 2, an entry is still seen after one rotation and gone after the second.
        dup.setTTL(2);
        byte[] auth = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        assertFalse(dup.exists(auth));
        assertFalse(dup.exists(new byte[16]));
        dup.rotate();
        // A clone is used so that lookup is by content, not by array identity.
        assertTrue(dup.exists(auth.clone()));
        dup.rotate();
        // After expiry, exists reports false and records the key again, which is why the remove
        // below returns true.
        assertFalse(dup.exists(auth));
        assertTrue(dup.remove(auth));
        assertFalse(dup.exists(auth));
    }

    @Test
    public void nasPortRepeatIsCaughtPerNasWithinTheTTLAndNotAfter() throws Exception {
        DuplicateNASPortId dup = new DuplicateNASPortId("t");
        dup.setTTL(2);
        NAS a = new NAS(InetAddress.getByName("127.0.0.1"), "s");
        NAS b = new NAS(InetAddress.getByName("127.0.0.2"), "s");
        assertFalse(dup.exists(a, 7, 3));
        // The key includes the NAS, so the same two numbers from another NAS are new, as is a
        // different second number from the same NAS.
        assertFalse(dup.exists(b, 7, 3));
        assertFalse(dup.exists(a, 7, 4));
        dup.rotate();
        assertTrue(dup.exists(a, 7, 3));
        dup.rotate();
        assertFalse(dup.exists(a, 7, 3));
        // remove returns true because the exists call just above re-recorded the expired key.
        assertTrue(dup.remove(a, 7, 3));
        assertFalse(dup.exists(a, 7, 3));
    }

    @Test(timeout = 10000)
    public void closeRightAfterStartEndsTheThreadWithoutAnException() {
        // as disableAuthDuplicateChecking() does when it follows the server's start
        for (int i = 0; i < 20; i++) {
            Duplicate dup = new Duplicate("t");
            dup.startThread();
            dup.close();
            DuplicateNASPortId nasPort = new DuplicateNASPortId("t");
            nasPort.startThread();
            nasPort.close();
        }
    }

    @Test
    public void closeWithoutStartThreadClosesWithoutAnException() {
        // as a store that was built but never started is closed
        Duplicate dup = new Duplicate("t");
        // close must also work when startThread was never called.
        dup.close();
        new DuplicateNASPortId("t").close();
    }
}
