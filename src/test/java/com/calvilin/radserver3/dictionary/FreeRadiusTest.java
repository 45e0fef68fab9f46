/*
 * Writes a small FreeRADIUS-format dictionary to a temporary folder and checks what
 * FreeRadius.read builds from it. That covers data types with option bits, tunnel and encryption
 * marks, and vendor attributes and named values reached through an $INCLUDE. Vendor lookups work
 * only after setVendorId selects the vendor, and a missing file must raise IOException.
 */
package com.calvilin.radserver3.dictionary;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FreeRadiusTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes the text to a file in dir and returns that file; used to build both dictionary files.
     */
    static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    static File sample(File dir) throws IOException {
        // The main file includes this one, so it must exist before read() runs; its format=2,1 is
        // what getVendorTagLength later reports as 2.
        write(dir, "dictionary.acme", "VENDOR Acme 4242 format=2,1\nBEGIN-VENDOR Acme\n"
            + "ATTRIBUTE Acme-Level 2 integer\nVALUE Acme-Level Gold 7\nATTRIBUTE Acme-Addr 3 ipaddr\nEND-VENDOR Acme\n");
        return write(dir, "dictionary", "# test\nATTRIBUTE User-Password 2 string encrypt=1\n"
            + "ATTRIBUTE Tunnel-Password 69 string has_tag,encrypt=2 # salted\nATTRIBUTE Frag-Status 241.1 integer\n"
            + "$INCLUDE dictionary.acme\n");
    }

    @Test
    public void readsVendorBlockTagsValuesAndIncludes() throws IOException {
        FreeRadius d = new FreeRadius(sample(dir.getRoot()).getPath());
        d.read();
        // The encrypt and has_tag options add bits to the returned type, so these values differ
        // from the plain string type.
        assertEquals(68, d.getDataType(2));
        assertEquals(164, d.getDataType(69));
        assertTrue(d.isTunnel(69));
        assertEquals(128, d.getEncryptionType(69));
        // Before a vendor is selected, the Acme attribute is not found and getTag returns -1.
        assertEquals(-1, d.getTag("Acme-Level"));

        assertEquals(4242, d.getVendorId("Acme"));
        d.setVendorId(4242);
        assertEquals(2, d.getVendorTagLength());
        // Lookup by name matches acme_level to Acme-Level, ignoring case and treating '_' as '-'.
        assertEquals(2, d.getTag("acme_level"));
        assertEquals(16, d.getDataType(3));
        assertArrayEquals(new String[] {"Gold"}, d.getAllValueNames("Acme-Level"));
        assertEquals(7, d.getIntValue(2, "Gold"));
        // getValueName takes the vendor id explicitly, so it does not depend on setVendorId.
        assertEquals("Gold", d.getValueName(4242, 2, 7));
    }

    @Test(expected = IOException.class)
    public void missingFileThrows() throws IOException {
        new FreeRadius(new File(dir.getRoot(), "none").getPath()).read();
    }
}
