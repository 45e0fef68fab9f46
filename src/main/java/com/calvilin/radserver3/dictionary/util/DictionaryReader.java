package com.calvilin.radserver3.dictionary.util;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.dictionary.FreeRadius;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Dirty class used to help generate Java Dictionary files.
 *
 */
class DictionaryReader {
    private String fileName;
    private RADIUSDictionary dictionary;
    
    /**
     * Create a new DictionaryReader from the given dictionary file.  Throws an IOException if the
     * dictionary file cannot be read.
     *  
     * @param dictionaryFileName name of the file
     * @throws IOException
     */
    DictionaryReader(String dictionaryFileName) throws IOException {
        this.fileName = dictionaryFileName;
        FreeRadius dictionary = new FreeRadius(dictionaryFileName);
        dictionary.read();
        this.dictionary = dictionary;
    }
    
    /**
     * Get all information from the dictionary for the given vendor ID. Returns a list of dictionary entries.
     *
     * @param vendorIdentifier id for the vendor
     * @return a list of dictionary entries
     */
    protected ArrayList getVendorLines(int vendorIdentifier) {
        ArrayList list = new ArrayList();
        
        dictionary.setVendorId(vendorIdentifier);
        if (vendorIdentifier > 0) {
            //Simulate a dictionary entry so we dont have to do special parsing later.
            list.add(StringDecoder.toString("") + dictionary.getVendorName(vendorIdentifier) + " " + vendorIdentifier + " " + dictionary.getVendorTagLength());
        }
        
        Iterator i = dictionary.attributeIterator();
        while (i.hasNext()) {
            String attributeName = (String)i.next();
            int attributeTag = dictionary.getTag(attributeName);

            //If Vendor = 0, and the total tag value is > 255
            //then this is a Vendor Based attribute and needs to be skipped.
            if (vendorIdentifier == 0)
                if (attributeTag > 255)
                    continue;
            
            int dataType = dictionary.getDataType(attributeTag);
            if (dictionary.getDataTypeName(dataType) == null)
                System.out.println(new StringBuffer().append(StringDecoder.toString("")).append(attributeName).toString());
            
            int encryptionType = dictionary.getEncryptionType(attributeTag);
            boolean isTunnel = dictionary.isTunnel(attributeTag);
            
            list.add(new StringBuffer().append(StringDecoder.toString("")).append(attributeName).append(" ").append(attributeTag).append(" ").append(dataType).append(" ").append(encryptionType).append(" ").append(isTunnel).toString()); //toString() each element to avoid mismatched stack elements.

            String[] valueNames = dictionary.getAllValueNames(attributeName);
            for (int j=0; j<valueNames.length; j++) {
                int value = dictionary.getIntValue(attributeTag, valueNames[j]);
                list.add(new StringBuffer().append(StringDecoder.toString("")).append(attributeName).append(" ").append(valueNames[j]).append(" ").append(value).toString());
            }  
        }
        
        return list;
    }
    
    /**
     * Get the names of all Vendors in the dictionary.
     * @return an array of Vendor names
     */
    protected String[] vendorNames() {
        return dictionary.getVendorNames();
    }
    
    /**
     * Get the IDs of all Vendors in the dictionary
     * @return an array of Vendor IDs.
     */
    protected int[] getVendorIds() {
        String[] names = dictionary.getVendorNames();
        int[] result = new int[names.length];
        for (int i=0; i<result.length; i++)
            result[i] = dictionary.getVendorId(names[i]);
        
        return result;
    }
    
    /**
     * Wrap the given text for use in the generated source.
     * @param text text to wrap
     * @return the wrapped text
     */
    protected String quote(String text) {
        return new StringBuffer().append("").append(text).append("").toString();
    }
}
