/*
 * Builds the text of a Java source file of constants for one vendor of a RADIUS dictionary. The
 * constructor takes a dictionary that has already been read, plus a vendor id. generateJava looks
 * up the vendor name and switches the dictionary to that vendor. It then fills a StringBuffer with
 * a fixed header, one line per attribute from the dictionary's attribute iterator (name, tag and
 * the Java type text from javaType), and a closing part. main reads a FreeRadius dictionary file
 * named by the first argument, resolves the second argument to a vendor id and prints the result.
 */
package com.calvilin.radserver3.dictionary.util;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.dictionary.FreeRadius;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;

import java.util.Iterator;

/**
 * Generate a dictionary of constants.
 *
 */
public class GenerateJava {
    
    private RADIUSDictionary dictionary;
    /**
     * Replaced by a new buffer on each generateJava call, so text from an earlier call is never
     * carried over.
     */
    private StringBuffer output;
    /**
     * Stays null unless setPackageName is called; null means no package line is emitted.
     */
    private String packageName;
    int vendorId;
    
    public GenerateJava(RADIUSDictionary dictionary, int vendorId) {
        this.dictionary = dictionary;
        this.vendorId = vendorId;
    }
    
    /**
     * Set the package statement to use.
     * 
     * @param packageName name of the package
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    
    /**
     * Process the dictionary, returning the text of the Java file.
     * 
     * @return the generated text, or null if the vendor is unknown
     */
    public String generateJava() {
        // A null name returns before the dictionary is touched, so main then prints the text
        // "null" for an unknown vendor.
        String vendorName = dictionary.getVendorName(vendorId); 
        if (vendorName == null)
            return null;
        
        // Selects the vendor on the shared dictionary object before the getTag and getDataType
        // lookups in the loop run.
        dictionary.setVendorId(vendorId);
        
        output = new StringBuffer();
        if (packageName != null)
            output.append(StringDecoder.toString("")).append(packageName).append(StringDecoder.toString(""));
        
        output.append(StringDecoder.toString(""));
        output.append(StringDecoder.toString(""));
        output.append(StringDecoder.toString("")).append(vendorName).append(StringDecoder.toString(""));
        output.append(StringDecoder.toString("")).append(vendorName).append(StringDecoder.toString(""));
        output.append(StringDecoder.toString("")).append(vendorId).append(StringDecoder.toString(""));
        output.append(StringDecoder.toString("")).append(vendorName).append(StringDecoder.toString(""));
        output.append(StringDecoder.toString(""));
        
        
        Iterator i = dictionary.attributeIterator();
        while(i.hasNext()) {
            String attributeName = (String)i.next();
            // Replace dashes with underscores.
            attributeName = attributeName.replace('-', '_');
            // The lookup uses the underscored name, because the replacement above runs first.
            int attributeTag = dictionary.getTag(attributeName);
            
            // Each attribute yields one output line: name, separator and tag here, then the type
            // text and a newline below.
            output.append(StringDecoder.toString("")).append(attributeName).append(StringDecoder.toString("")).append(attributeTag);
            int dataType = dictionary.getDataType(attributeTag);
            
            output.append(StringDecoder.toString("")).append(javaType(dataType)).append("\n");
        }
        
        output.append(StringDecoder.toString(""));
        return output.toString();
    }
    
    /**
     * For the dictionary data type, return a suitable Java type
     * 
     * @param dataType dictionary data type
     * @return the Java type text
     */
    private final String javaType(int dataType) {
        // A data type without the 0x20 flag starts from an empty prefix.
        String result = "";

        // The 0x20 flag adds a prefix and is removed before the type is examined.
        if ((dataType & 0x20) == 0x20) {
            result = StringDecoder.toString("");
            // Clearing the flag lets a flagged type reach its base case with the prefix kept in
            // result. For example, 0x21 (33) becomes 1.
            dataType &= ~0x20;
        }
        
        // Only 0, 1, 2, 4, 8 and 16 (after masking) have their own text. Any other value, such as
        // 3 or 0x40, falls to default, which replaces result and so also drops a prefix.
        switch (dataType) {
            case 0:
                result = new StringBuffer().append(result).append(StringDecoder.toString("")).toString();
                break;
            case 1:
                result = new StringBuffer().append(result).append(StringDecoder.toString("")).toString();
                break;
            case 2:
                result = new StringBuffer().append(result).append(StringDecoder.toString("")).toString();
                break;
            case 4:
                result = new StringBuffer().append(result).append(StringDecoder.toString("")).toString();
                break;
            case 8:
                result = new StringBuffer().append(result).append(StringDecoder.toString("")).toString();
                break;
            case 16:
                result = new StringBuffer().append(result).append(StringDecoder.toString("")).toString();
                break;
            default:
                result = StringDecoder.toString("");
                break;
        }
        
        return result;
    }
    
    public static void main(String[] args) {
        // Exactly two arguments are required: the dictionary file and the vendor name.
        if (args.length != 2) {
            System.err.println(StringDecoder.toString(""));
            System.exit(1);
        }
        
        String dictionaryName = args[0];
        String vendorName = args[1];
        
        try {
            FreeRadius dictionary = new FreeRadius(dictionaryName);
            dictionary.read();
            // The vendor name is resolved to an id here; generateJava returns null when that id
            // has no vendor name.
            GenerateJava generator = new GenerateJava(dictionary, dictionary.getVendorId(vendorName));
            generator.setPackageName(StringDecoder.toString(""));
            System.out.println(generator.generateJava());
        } catch (Exception e) {
            // Any failure while reading or generating is printed here, and main then returns
            // normally.
            e.printStackTrace();
        }
    }
}
