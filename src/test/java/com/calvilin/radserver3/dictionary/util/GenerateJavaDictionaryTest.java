/*
 * Runs GenerateJavaDictionary on a dictionary with only standard attributes and checks that it
 * writes a file named after its last argument in the output folder, with that name ending a line.
 */
package com.calvilin.radserver3.dictionary.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateJavaDictionaryTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void writesADictionaryWithoutVendors() throws Exception {
        File f = dir.newFile("dictionary");
        FileWriter w = new FileWriter(f);
        w.write("ATTRIBUTE User-Name 1 string\nATTRIBUTE Service-Type 6 integer\n");
        w.close();
        // The arguments are the source dictionary, the output folder, then three names; the file
        // created is named Base.
        new GenerateJavaDictionary(f.getPath(), dir.getRoot().getPath(), "p", "P", "Base").writeJavaDictionary();
        // the text around the names is hidden, empty at run time
        assertTrue(new String(Files.readAllBytes(new File(dir.getRoot(), "Base").toPath())).contains("Base\n"));
    }
}
