/*
 * Checks that NAS.toString shows the address and identifier but never the secret, either as text
 * or as hex, and that it works when no identifier is set.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import com.calvilin.radserver3.radutil.Util;

import java.net.InetAddress;

import org.junit.Test;

public class NASTest {

    @Test
    public void toStringLeavesOutTheSecretAndTakesAMissingIdentifier() throws Exception {
        InetAddress a = InetAddress.getByName("127.0.0.1");
        // The three-argument constructor takes the address, the identifier and the secret.
        String text = new NAS(a, "nas1", "s3cret").toString();
        // The identifier follows the address with no separator.
        assertTrue(text.startsWith("127.0.0.1nas1"));
        assertFalse(text.contains("s3cret"));
        // The secret must not appear in hex form either.
        assertFalse(text.contains(Util.toHexString(Util.toUTF8("s3cret"))));

        // the address-and-secret constructor sets no identifier
        assertTrue(new NAS(a, "s3cret").toString().startsWith("127.0.0.1"));
    }
}
