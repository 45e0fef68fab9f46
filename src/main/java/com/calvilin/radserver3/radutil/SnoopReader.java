package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A utility for inspecting Unix snoop capture files.  The SnoopReader object
 * wraps an {@link java.io.InputStream InputStream} and can supply the
 * protocol records from the input stream.  The static main method supplied with
 * the program uses a SnoopReader to dump a snoop file to standard output.
 **/
public class SnoopReader {
    
    private static final byte[] fileHeader = {};
    
    /**
     * A constant indicating that the snoop records all use the Ethernet data
     * link type.  This is the only data link type currently supported.
     **/
    public static final int ETHERNET = 4;
    
    private DataInputStream input;
    
    public static void main(String args[]){
        try{
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(args[0]));
            SnoopReader snoopReader = new SnoopReader(bis);
            SnoopRecord sr;
            int i = 0;
            while ((sr = snoopReader.next()) != null) {
                System.out.println("" + i + " " + sr);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Wraps the stream and reads the snoop file header.
     **/
    public SnoopReader(InputStream input) throws IOException {
        this.input = new DataInputStream(input);
        readHeader();
    }
    
    private final void readHeader() throws IOException {
        byte[] temporary = new byte[8];
        input.read(temporary);
        if (!Util.cmp(temporary, fileHeader)) {
            throw new IOException(StringDecoder.toString(""));
        }
        
        int version = input.readInt();
        if (version != 2) {
            throw new IOException(StringDecoder.toString("") + version + StringDecoder.toString("") + 2);
        }
        
        int dlt = input.readInt();
        if (dlt != ETHERNET) {
            throw new IOException(StringDecoder.toString(""));
        }
    }
    
    /**
     * Returns the next record in this snoop capture file.
     *
     * @return The next record in this snoop capture file, or
     *        <code>null</code> if
     *        the last record in the file has already been returned.
     * @throws IOException If an I/O error occurs.
     **/
    public SnoopRecord next() throws IOException
    {
        SnoopRecord packet = null;
        
        try
        {
            int originalLength = input.readInt();
            int includedLength= input.readInt();
            int recordLength = input.readInt();
            int drops = input.readInt();
            int seconds = input.readInt();
            int microseconds = input.readInt();
            packet = new SnoopRecord(originalLength, includedLength, recordLength, 
                    drops, seconds, microseconds);
            if (recordLength < 24) {
                throw new IOException("Invalid snoop record length: " + recordLength);
            }
            byte[] b = readRecordData(recordLength - 24);
            packet.setData(b);
        }
        catch (EOFException e)
        {
            return null;
        }
        
        return packet;
    }
    
    private byte[] readRecordData(int length) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new IOException("Truncated snoop record: " + remaining + " of " + length + " octets missing");
            }
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }
}
