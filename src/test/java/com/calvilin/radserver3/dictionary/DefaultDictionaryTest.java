/*
 * Checks a few of DefaultDictionary's built-in types and flags, and that Dict.addDictionary keeps
 * only one dictionary of each class.
 */
package com.calvilin.radserver3.dictionary;

import static org.junit.Assert.*;

import com.calvilin.radserver3.Dict;

import org.junit.Test;

public class DefaultDictionaryTest {

    @Test
    public void standardTypesAndFlags() {
        DefaultDictionary d = new DefaultDictionary();
        // getDataType takes the vendor first, with 0 for standard attributes.
        assertEquals(4, d.getDataType(0, 1));    // User-Name: string
        assertEquals(16, d.getDataType(0, 4));   // NAS-IP-Address
        assertEquals(33, d.getDataType(0, 64));  // Tunnel-Type: tagged integer
        assertEquals(64, d.getEncryptionType(2));
        assertTrue(d.isTunnel(69));
        assertEquals(8192, d.getDataType(311, 16));
        // An attribute the dictionary lacks gives type 0.
        assertEquals(0, d.getDataType(0, 250));
    }

    @Test
    public void dictKeepsOneCopyOfEach() {
        // Adding one first makes n already include the DefaultDictionary, so only the
        // LocalDictionary can raise the total.
        Dict.addDictionary(new DefaultDictionary());
        int n = Dict.getDictionaries().length;
        Dict.addDictionary(new DefaultDictionary());
        Dict.addDictionary(new LocalDictionary());
        Dict.addDictionary(new LocalDictionary());
        assertEquals(n + 1, Dict.getDictionaries().length);
    }
}
