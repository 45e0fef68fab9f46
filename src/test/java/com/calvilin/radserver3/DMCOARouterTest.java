/*
 * Checks that DMCOARouter learns which NAS owns a NAS-Identifier (type 32) and a NAS-IP-Address
 * (type 4). A lookup by either value finds that NAS. A lookup fails when the two values point to
 * different owners or when the NAS has left the client list.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import com.calvilin.radserver3.dmcoaserver.DMCOARouter;

import java.net.InetAddress;

import org.junit.Test;

public class DMCOARouterTest {

    /**
     * Builds a request holding only the given values; a null leaves that attribute out.
     */
    private static AttributeList attrs(String identifier, InetAddress nasIp) {
        AttributeList list = new AttributeList();
        if (identifier != null) list.addAttribute(32, identifier);
        if (nasIp != null) list.addAttribute(4, nasIp);
        return list;
    }

    @Test
    public void learnsANasFindsItAgainAndForgetsItWhenRemoved() throws Exception {
        ServerConfig config = new ServerConfig();
        config.clientNASList = new NASList();
        DMCOARouter router = new DMCOARouter(config);
        InetAddress ip1 = InetAddress.getByName("127.0.0.1");
        InetAddress ip2 = InetAddress.getByName("127.0.0.2");
        NAS nas1 = new NAS(ip1, "one");
        NAS nas2 = new NAS(ip2, "two");
        config.clientNASList.add(nas1);
        config.clientNASList.add(nas2);

        router.add(attrs("nas-1", ip1), nas1);
        // nas2 is learned by identifier alone, with no address attribute.
        router.add(attrs("nas-2", null), nas2);
        assertSame(nas1, router.find(attrs("nas-1", null)));
        // The address alone is enough to find nas1.
        assertSame(nas1, router.find(attrs(null, ip1)));
        assertSame(nas2, router.find(attrs("nas-2", null)));
        assertNull(router.find(attrs("other", null)));
        // identifier and address owned by different NASes: no owner
        assertNull(router.find(attrs("nas-2", ip1)));

        // The NAS is removed from the client list only, with no call on the router, yet the router
        // forgets it.
        config.clientNASList.remove(nas1);
        assertNull(router.find(attrs("nas-1", ip1)));
        assertSame(nas2, router.find(attrs("nas-2", null)));
    }
}
