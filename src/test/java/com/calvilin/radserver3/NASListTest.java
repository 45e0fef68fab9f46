/*
 * Checks NASList: lookup by address and by hash code, and counting of repeated adds as references.
 * It also checks that add blocks while another thread holds the list's monitor, and that a failed
 * replaceAll leaves the table as it was.
 */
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
        // A second add for the same address keeps the first object and raises its reference count.
        assertTrue(list.add(new NAS(a, "secret"))); // same address: one more reference

        assertSame(nas, list.getNAS(a));
        assertNull(list.getNAS(b));
        // getNASByHash finds the entry by the NAS's hashCode.
        assertSame(nas, list.getNASByHash(nas.hashCode()));
        assertNull(list.getNASByHash(new NAS(b, "secret").hashCode()));

        // The first removal only drops a reference, so the NAS is still found until the second.
        list.removeByAddress(a);
        assertSame(nas, list.getNAS(a));
        list.removeByAddress(a);
        assertNull(list.getNAS(a));
        assertNull(list.getNASByHash(nas.hashCode()));
    }

    @Test
    public void addWaitsWhileRemoveOrReadHoldsTheList() throws Exception {
        InetAddress a = InetAddress.getByName("127.0.0.1");
        InetAddress b = InetAddress.getByName("127.0.0.2");
        NASList list = new NASList();
        NAS nas = new NAS(a, "secret");
        list.add(nas);
        Thread adder = new Thread(() -> {
            try {
                list.add(new NAS(a, "secret"));
                list.add(new NAS(b, "secret"));
            } catch (RADIUSServerException e) {
                throw new RuntimeException(e);
            }
        });
        // Holding the monitor as the list's own methods do keeps the adder blocked. After waiting
        // 200 ms, neither add has taken effect.
        synchronized (list) { // held as removeByAddress and getNASArray hold it
            adder.start();
            adder.join(200);
            assertEquals(1, nas.refCount);
            assertNull(list.getNAS(b));
        }
        // Once the monitor is released, both adds complete, giving nas two references and making b
        // findable.
        adder.join();
        assertEquals(2, nas.refCount);
        assertNotNull(list.getNAS(b));
    }

    @Test
    public void replaceAllWithAnInvalidEntryKeepsTheTable() throws Exception {
        InetAddress a = InetAddress.getByName("127.0.0.1");
        InetAddress b = InetAddress.getByName("127.0.0.2");
        NASList list = new NASList();
        NAS nas = new NAS(a, "secret");
        list.add(nas);
        try {
            // The second entry has no address, so the whole replacement is refused. The valid
            // first entry is not applied either, and the old table stays.
            list.replaceAll(new NAS[] {new NAS(b, "secret"), new NAS()}); // no address
            fail();
        } catch (RADIUSServerException expected) {
        }
        assertSame(nas, list.getNAS(a));
        assertNull(list.getNAS(b));
    }
}
