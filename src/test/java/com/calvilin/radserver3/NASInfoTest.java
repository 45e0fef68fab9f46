/*
 * Checks that NASInfo.isInNetwork never matches an address against a network of the other IP
 * version.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

public class NASInfoTest {

    @Test
    public void addressOfTheOtherIPVersionIsNotInTheNetwork() throws Exception {
        NASInfo info = new NASInfo();
        // Both directions, IPv4 against IPv6 and IPv6 against IPv4, return false.
        assertFalse(info.isInNetwork(InetAddress.getByName("10.1.2.3"), InetAddress.getByName("a01:200::1")));
        assertFalse(info.isInNetwork(InetAddress.getByName("a01:203::"), InetAddress.getByName("10.1.2.0")));
    }
}
