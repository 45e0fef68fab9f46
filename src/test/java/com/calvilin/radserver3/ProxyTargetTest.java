/*
 * Checks two ProxyTarget behaviours. The constructors with a trailing boolean still store the
 * secret they are given, and toString leaves that secret out. Also, setSynonyms can replace the
 * list while another thread reads it, and the reader never sees a partial list.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

public class ProxyTargetTest {

    @Test
    public void constructorsWithThePasswordFlagKeepTheSecret() throws Exception {
        ProxyTarget byName = new ProxyTarget("a", "127.0.0.1", 0, 0, "s1", false);
        ProxyTarget byAddress = new ProxyTarget("b", InetAddress.getLoopbackAddress(), 0, 0, "s2", true);
        assertTrue(byName.verify());
        assertTrue(byAddress.verify());
        assertArrayEquals("s1".getBytes(), byName.getNAS().getSecret());
        assertArrayEquals("s2".getBytes(), byAddress.getNAS().getSecret());
        // The secret must not appear in the text form, since that text may end up in logs.
        assertFalse(byName.toString().contains("s1"));
    }

    @Test(timeout = 20000)
    public void synonymsSetWhileReadAreSeenWhole() throws Exception {
        final ProxyTarget target = new ProxyTarget("a", InetAddress.getLoopbackAddress(), 0, 0, "s");
        // 2000 names make each replacement take long enough for the reads to overlap it.
        final String[] names = new String[2000];
        for (int i = 0; i < names.length; i++) names[i] = "realm" + i;
        target.setSynonyms(names);
        Thread setter = new Thread() {
            public void run() {
                for (int i = 0; i < 200; i++) target.setSynonyms(names);
            }
        };
        setter.start();
        // The main thread polls until the setter ends; realm1999, the last name, must be found on
        // every read.
        while (setter.isAlive())
            assertTrue(target.containsSynonym("realm1999"));
        setter.join();
    }
}
