/*
 * Parses a dictionary file line by line into the inherited RADIUSDictionary builder methods. Text
 * after '#' is dropped, the rest is split on whitespace, and the first field picks the directive.
 * BEGIN-VENDOR and END-VENDOR change the dictionary's current vendor, so ATTRIBUTE and VALUE lines
 * between them are stored under that vendor. $INCLUDE recurses with the same dictionary, so an
 * included file sees and can change the current vendor. Lines with too few fields or an unknown
 * first word are ignored.
 */
package com.calvilin.radserver3.dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A dictionary read from a file in FreeRADIUS format: ATTRIBUTE, VALUE, VENDOR,
 * BEGIN-VENDOR, END-VENDOR and $INCLUDE (relative to the including file).
 */
public class FreeRadius extends RADIUSDictionary {
   private String fileName;

   public FreeRadius(String fileName) {
      this.fileName = fileName;
   }

   /**
    * Reads the file given at construction.
    */
   public void read() throws IOException {
      read(new File(fileName));
   }

   private void read(File file) throws IOException {
      BufferedReader in = new BufferedReader(new FileReader(file));
      try {
         for (String line; (line = in.readLine()) != null; ) {
            int hash = line.indexOf('#');
            // A blank or comment-only line splits to a single empty field, which matches no
            // directive.
            String[] f = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
            // A bad number skips only the current line; parsing goes on with the next one.
            try {
               if (f[0].equals("ATTRIBUTE") && f.length >= 4) {
                  // Integer.decode also accepts 0x hex and leading-zero octal, so "010" reads as
                  // 8.
                  int tag = Integer.decode(f[2]).intValue();
                  int type = 0;
                  // An unknown type name leaves type 0.
                  for (int i = 0; i < TYPE_NAMES.length; i++) {
                     if (TYPE_NAMES[i].equalsIgnoreCase(f[3])) {
                        type = TYPE_CODES[i];
                     }
                  }
                  String[] flags = f.length > 4 ? f[4].split(",") : new String[0];
                  int enc = 0;
                  for (int i = 0; i < flags.length; i++) {
                     if (flags[i].equals("has_tag")) {
                        type |= 32;
                     }
                     else if (flags[i].equals("encrypt=1")) {
                        enc = 64;
                     }
                     else if (flags[i].equals("encrypt=2")) {
                        enc = 128;
                     }
                  }
                  // The encryption flag is ORed into the type code. For example, a string with
                  // encrypt=1 is stored as 4 | 64 = 68.
                  addAttribute(f[1], tag, type | enc);
                  if ((type & 32) != 0) {
                     setTunnel(tag);
                  }
                  if (enc != 0) {
                     setEncryptionType(tag, enc);
                  }
               }
               else if (f[0].equals("VALUE") && f.length >= 4) {
                  setSymbolicIntValue(f[1], f[2], Integer.decode(f[3]).intValue());
               }
               else if (f[0].equals("VENDOR") && f.length >= 3) {
                  int id = Integer.decode(f[2]).intValue();
                  addVendor(f[1], id);
                  if (f.length > 3 && f[3].startsWith("format=")) {
                     // Only the single character after "format=" is read, so "format=2,1" gives 2.
                     // A non-digit throws after addVendor has already run.
                     setVendorTagLength(id, Integer.parseInt(f[3].substring(7, 8)));
                  }
               }
               else if (f[0].equals("BEGIN-VENDOR") && f.length >= 2) {
                  // An unknown vendor name gives -1, which then becomes the current vendor.
                  setVendorId(getVendorId(f[1]));
               }
               else if (f[0].equals("END-VENDOR")) {
                  setVendorId(0);
               }
               else if (f[0].equals("$INCLUDE") && f.length >= 2) {
                  File include = new File(f[1]);
                  // A relative path is resolved against the including file's directory. With no
                  // parent, File(null, name) falls back to the working directory.
                  read(include.isAbsolute() ? include : new File(file.getParentFile(), f[1]));
               }
            }
            catch (NumberFormatException e) {
               // numbers such as 241.1 (extended attributes) are not read
            }
         }
      }
      finally {
         // The reader is closed even when an include or a read throws.
         in.close();
      }
   }
}
