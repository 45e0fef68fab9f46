/*
 * Reads a dictionary with one standard attribute and one vendor attribute. It then checks that
 * GenerateJava lists only the chosen vendor's attributes, each name followed by its number, and
 * returns null for a vendor id the dictionary lacks.
 */
package com.calvilin.radserver3.dictionary.util;

import static org.junit.Assert.*;

import com.calvilin.radserver3.dictionary.FreeRadius;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateJavaTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void listsTheVendorsAttributes() throws Exception {
        File f = dir.newFile("dictionary");
        FileWriter w = new FileWriter(f);
        w.write("ATTRIBUTE User-Name 1 string\nVENDOR Acme 4242\nBEGIN-VENDOR Acme\nATTRIBUTE Acme-Level 2 integer\nEND-VENDOR Acme\n");
        w.close();
        FreeRadius d = new FreeRadius(f.getPath());
        d.read();
        String out = new GenerateJava(d, d.getVendorId("Acme")).generateJava();
        // Acme-Level, number 2, appears as Acme_Level2: '-' becomes '_' and the number is
        // appended.
        assertTrue(out.contains("Acme_Level2\n"));
        assertFalse(out.contains("User"));
        // Vendor 9 is not in the dictionary.
        assertNull(new GenerateJava(d, 9).generateJava());
    }
}
