/*
 * Writes one Java source file of dictionary constants from a FreeRADIUS-format dictionary file.
 * writeJavaDictionary uses DictionaryReader to collect space-separated entry lines, first for
 * vendor 0 and then for each vendor in the dictionary. It pushes them onto a Stack so that popping
 * yields them in their original order. writeEntries then writes a header, text for each entry and
 * a footer into a file in the output directory. main gets its five settings (dictionary file,
 * output directory, package, parent class, class name) from a properties file through loadConfig,
 * using either a default file name or the one passed as the only argument.
 */
package com.calvilin.radserver3.dictionary.util;

import com.calvilin.radserver3.StringDecoder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

/**
 * Generate a dictionary of constants.
 *
 */
public class GenerateJavaDictionary {
    
    /**
     * Set only by writeJavaDictionary; writeEntries uses it to read vendor names and quote text,
     * so writeEntries must run after it is set.
     */
    private DictionaryReader reader;
    private String packageName;
    private String parentClass;
    private String className;
    private String dictionaryFile;
    private String outputDir;
    
    /**
     * Only stores the settings; no file is read until writeJavaDictionary is called.
     */
    public GenerateJavaDictionary(String dictionaryFile, String outputDir, String packageName, String parentClass, String className) {
        
        this.dictionaryFile = dictionaryFile;
        this.packageName = packageName;
        this.parentClass = parentClass;
        this.className = className;
        this.outputDir = outputDir;
    }
    
    public void writeJavaDictionary() throws IOException {
        reader = new DictionaryReader(dictionaryFile);
        // Vendor 0 lines come first; getVendorLines skips tags above 255 for vendor 0 and adds no
        // vendor entry line for it.
        List list = reader.getVendorLines(0);
        
        //List of lines to buffer and then re-read as a stack.
        int[] vendors = reader.getVendorIds();
        // Both arrays come from getVendorNames in the same order, so vendors[i] is the id of
        // names[i].
        String[] names = reader.vendorNames();
        for (int i=0; i<names.length; i++)
            list.addAll(reader.getVendorLines(vendors[i]));
        
        Stack stack = new Stack();
        // Pushing from the last index to the first leaves list.get(0) on top. For example, [A,B,C]
        // is pushed as C,B,A and popped as A,B,C.
        for (int i=list.size()-1; i>=0; i--) {
            stack.push(list.get(i));
        }
        // After this, the entry lines are held only by the stack.
        list.clear();
        
        writeEntries(stack);
    }
    
    private final void writeEntries(Stack stack) throws IOException {
        
        //Basic Decomposition of this method:
        //1. Create a file based on the java class name.
        //2. Build the header from the package, parent class, vendor names and class name.
        //3. Process each dictionary entry stored on the stack and write it out.
        
        // Set when the entry following an attribute starts with 'S'.
        String namespace = null;
        // Set from the fourth field of each vendor entry; it decides whether that entry gets an
        // extra line.
        boolean writeVendorName = false;
        
        //Open/Create a File to Write to
        File path = new File(outputDir);
        // The output file name is the class name plus a fixed suffix, placed inside outputDir.
        String fullClassName = new StringBuffer().append(className).append(StringDecoder.toString("")).toString();
        File file = new File(path, fullClassName);
        // FileWriter creates or overwrites the file. The finally block closes it even when writing
        // fails, and the message after the try prints only if nothing was thrown.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try {
        
        //name, value are temp variables.
        String name;
        String value;
        String tmp;

        //Build the Header 
        tmp = new StringBuffer().append(StringDecoder.toString("")).append(packageName).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).append(parentClass).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();
        
        String[] names = reader.vendorNames();
        StringBuffer buffer = new StringBuffer();
        // Adds one line per vendor name to the header.
        for (int i=0; i<names.length; i++) 
            buffer.append(StringDecoder.toString("")).append(names[i]).append("").append("\n");
        // With at least one vendor, the last two characters of the final vendor line are dropped
        // before a single newline is added back. With no vendors, only the newline is added.
        if (names.length > 0)
            buffer.setLength(buffer.length()-2);
        buffer.append("\n");
        
        tmp = new StringBuffer().append(tmp).append(buffer).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).append(className).append(StringDecoder.toString("")).append("\n").append("").append("\n").toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).append(className).append(StringDecoder.toString("")).append("\n").toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();
        tmp = new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString();

        String[] entry;
        // The size is taken once before the loop because each pop shrinks the stack; testing
        // stack.size() in the condition would stop halfway.
        int size = stack.size();
        for (int i=0; i<size; i++) {
            String line = (String)stack.pop();
            
            // Every line must split into at least two fields, since entry[1] is read for each
            // line; the branches below read up to index 5.
            entry = line.split(" ");
            String type = entry[0]; 
            String attributeName = entry[1];
            
            // Vendor entry lines from the reader carry the vendor name, id and tag length at
            // indexes 1 to 3.
            if (type.equals("")) {
                name = entry[1]; 
                value = entry[2];
                writeVendorName = entry[3].equals(StringDecoder.toString(""));

                tmp += StringDecoder.toString("") + reader.quote(name) + StringDecoder.toString("") + value + StringDecoder.toString("") + "\n" ;
                tmp += StringDecoder.toString("") + value + StringDecoder.toString("") + "\n";
                
                if (writeVendorName)  {
                    tmp += StringDecoder.toString("");
                }

            } else if (type.equals("")) {
                // In the reader's attribute format, index 2 holds the tag and index 3 the data
                // type; they are stored in name and value as they stand.
                name = entry[2];
                value = entry[3];

                String encryption = entry[4];
                String tunnel = entry[5];
                
                //Check the following entry
                String nextTypeCheck = stack.empty() ? "" : (String)stack.peek();
                // peek looks at the next entry without consuming it. The next entry decides
                // whether this attribute opens a namespace for the value lines after it. An empty
                // stack gives "" and so no namespace.
                if (nextTypeCheck.startsWith("S")) {
                    
                    namespace = reader.quote(attributeName);
                 
                    tmp += StringDecoder.toString("") + reader.quote(attributeName) + "" + "\n";
                    tmp += StringDecoder.toString("") + name + StringDecoder.toString("") + value + StringDecoder.toString("") + "\n";
                } else {
                    namespace = null;
                    tmp += StringDecoder.toString("") + reader.quote(attributeName) + "" + "\n";
                    tmp += StringDecoder.toString("") + name + StringDecoder.toString("") + value + StringDecoder.toString("") + "\n";
                } 

                // The tunnel field is the text form of the boolean written by the reader.
                if (tunnel.equals(StringDecoder.toString("")))
                    tmp += StringDecoder.toString("") + name + StringDecoder.toString("") + "\n";

                // The encryption field is the text of an int from the reader, so it is not empty
                // for attribute lines in that format.
                if (!encryption.equals("")) {
                    tmp += StringDecoder.toString("") + name + StringDecoder.toString("") + encryption + StringDecoder.toString("") + "\n";
                }                
                
            } else if (type.equals("")) {
                // For value lines, index 2 is the value name and index 3 its numeric value.
                name = entry[2];
                value = entry[3];
                
                // namespace holds the quoted name of the latest attribute whose next line began
                // with 'S'; an attribute without such a follower resets it to null.
                if (namespace != null) {
                    tmp += StringDecoder.toString("") + reader.quote(name) + "" + "\n";
                    tmp += StringDecoder.toString("") + value + StringDecoder.toString("") + "\n";
                    
                } else { //use the attributeName Namespace
                    
                    
                    tmp += StringDecoder.toString("") + reader.quote(attributeName) + "\n";
                    tmp += StringDecoder.toString("") + reader.quote(name) + "\n";
                    tmp += StringDecoder.toString("") + value + "" + "\n";
                }
            }

            // Each entry's text is written at once and tmp is reset, so the header goes out with
            // the first entry. If the stack is empty, the header is written below together with
            // the footer.
            writer.write(tmp);
            tmp = new String();
        }
        
        tmp += StringDecoder.toString("");
        writer.write(new StringBuffer().append(tmp).append(StringDecoder.toString("")).toString());
        } finally {
            writer.close();
        }
        
        System.out.println(new StringBuffer().append(StringDecoder.toString("")).append(fullClassName).append(StringDecoder.toString("")).append(outputDir).toString());
    }
    
    /**
     * Generate a Java Dictionary
     * @param args command line arguments, optionally the name of a properties file
     */
    public static void main(String[] args) {
        
        // With no arguments, settings come from a default properties file name.
        if (args.length == 0) {
            System.out.println(StringDecoder.toString(""));
            args = loadConfig(StringDecoder.toString(""));
            if (args == null) {
                printUsage();
                System.exit(1);
            }
        } else if (args.length == 1) {
            // A single argument is taken as the path of a properties file.
            args = loadConfig(args[0]);
            if (args == null) {
                printUsage();
                System.exit(1);
            }
        } else {
            // Two or more arguments print the usage text and exit with status 1.
            printUsage();
            System.exit(1);
        }
        
        // loadConfig returns either null or exactly five values in this order.
        String dictionaryName = args[0];
        String outputDir = args[1];
        String packageName = args[2];
        String parentClass = args[3];
        String className = args[4];
        
        try {
            GenerateJavaDictionary generator = new GenerateJavaDictionary(dictionaryName, outputDir, packageName, parentClass, className);
            generator.writeJavaDictionary();

        } catch (Exception e) {
            // Any failure during generation is printed, and main then returns normally.
            e.printStackTrace();
        }
    }
    
    /**
     * Load configuration data from a Properties file.
     * 
     * @param filename name of the properties file
     * @return an array of parameters, or null if there was an error.
     */
    private static String[] loadConfig(String filename) {
        Properties properties;
        BufferedInputStream in;
        boolean isOK = true;
        
        try {
            in = new BufferedInputStream(new FileInputStream(filename));
        } catch (FileNotFoundException e) {
            // A missing file is reported and null is returned, which makes main print the usage
            // text and exit.
            System.out.println(new StringBuffer().append(StringDecoder.toString("")).append(filename).toString());
            return null;
        }
        
        try {
            properties = new Properties();
            properties.load(in);
            in.close();
        } catch (IOException e) {
            System.out.println(new StringBuffer().append(StringDecoder.toString("")).append(filename).toString());
            return null;
        }
        
        // Each of the five keys is checked in turn. Every missing key is reported before null is
        // returned, rather than stopping at the first one.
        String dictionaryFile = properties.getProperty(StringDecoder.toString(""));
        if (dictionaryFile == null) {
            System.err.println(StringDecoder.toString(""));
            isOK = false;
        }
        
        String outputDir = properties.getProperty(StringDecoder.toString(""));
        if (outputDir  == null) {
            System.err.println(StringDecoder.toString(""));
            isOK = false;
        }
        
        String packageName = properties.getProperty(StringDecoder.toString(""));
        if (packageName == null) {
            System.err.println(StringDecoder.toString(""));
            isOK = false;
        }
        
        String parentClass = properties.getProperty(StringDecoder.toString(""));
        if (parentClass == null) {
            System.err.println(StringDecoder.toString(""));
            isOK = false;
        }
        
        String className = properties.getProperty(StringDecoder.toString(""));
        if (className == null) {
            System.err.println(StringDecoder.toString(""));
            isOK = false;
        }
        
        if (isOK) {
            // The array order must match the order main reads args[0] to args[4].
            String[] result = new String[5];
            result[0] = dictionaryFile;
            result[1] = outputDir;
            result[2] = packageName;
            result[3] = parentClass;
            result[4] = className;
            
            return result;
        } else {
            return null;
        }
    }
    
    private static void printUsage() {
        System.err.println(StringDecoder.toString(""));
    }
    
    public final static String DEFAULT_PROPERTIES = "";
}
