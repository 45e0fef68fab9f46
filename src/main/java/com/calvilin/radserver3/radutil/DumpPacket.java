/*
 * Rebuilds packet bytes from a hex dump, such as one cut from a debug log. Each dump line is a
 * four-digit hex offset followed by up to sixteen octets. A line is taken only when its offset
 * equals the count of octets read so far, so the lines must be consecutive. The first line that
 * breaks the run ends the packet.
 */
package com.calvilin.radserver3.radutil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a packet back from a hex dump in the format of misc.ByteIterator.dump:
 * lines of a 4-digit hex offset, up to 16 hex octets, and their text. Other lines,
 * as in a debug log, are skipped; the first dump in the text is read.
 */
public class DumpPacket {

   /**
    * @throws IOException if the text holds no dump
    */
   public byte[] toByteArray(BufferedReader in) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      String line;
      while ((line = in.readLine()) != null) {
         // A line is refused if it is too short, lacks the offset prefix, or has an offset that is
         // not the next expected one. Before any octet is read, such a line is skipped as log
         // noise; after that it ends the dump, so a second dump later in the text is ignored.
         if (line.length() < 8 || !line.substring(0, 5).matches("[0-9a-fA-F]{4} ")
            || Integer.parseInt(line.substring(0, 4), 16) != out.size()) {
            if (out.size() > 0) {
               break;
            }
            continue;
         }
         // Each octet takes three columns, a space and two hex digits, starting at column 5, and
         // the cap of 53 is 5 + 16*3. A space where a digit should be marks the gap before the
         // text column and stops the loop. For example, from "0000  01 02  .." it reads 01 and 02
         // and then stops.
         for (int i = 5; i + 3 <= Math.min(line.length(), 53) && line.charAt(i + 1) != ' '; i += 3) {
            out.write(Integer.parseInt(line.substring(i + 1, i + 3), 16));
         }
      }
      if (out.size() == 0) {
         throw new IOException("no packet dump found");
      }
      return out.toByteArray();
   }
}
