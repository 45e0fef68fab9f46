package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

public class NASListTest {

    @Test
    public void findsByAddressAndHashAndCountsReferences() throws Exception {
        InetAddress a = InetAddress.getByName("127.0.0.1");
        InetAddress b = InetAddress.getByName("127.0.0.2");
        NASList list = new NASList();
        NAS nas = new NAS(a, "secret");
        assertTrue(list.add(nas));
        assertTrue(list.add(new NAS(a, "secret"))); // same address: one more reference

        assertSame(nas, list.getNAS(a));
        assertNull(list.getNAS(b));
        assertSame(nas, list.getNASByHash(nas.hashCode()));
        assertNull(list.getNASByHash(new NAS(b, "secret").hashCode()));

        list.removeByAddress(a);
        assertSame(nas, list.getNAS(a));
        list.removeByAddress(a);
        assertNull(list.getNAS(a));
        assertNull(list.getNASByHash(nas.hashCode()));
    }
}
