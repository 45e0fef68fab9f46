/*
 * Stores attribute definitions in maps keyed by a Long that packs the vendor id and the attribute
 * number. The current vendorId decides which vendor the builder methods and one-argument lookups
 * use. Set it before adding or querying that vendor's attributes, because changing it later does
 * not move existing entries. Name lookups walk the insertion-ordered names map and compare names
 * with case ignored and '-' equal to '_'. Equality and hashing cover all seven tables but not the
 * current vendor.
 */
package com.calvilin.radserver3.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dictionary of RADIUS attributes, keyed by vendor and attribute number. The
 * builder methods and the one-argument queries act on the current vendor.
 * Type codes: 1 integer, 4 string, 8 date, 16 ipaddr, 512 ipv6addr, 1024 ipv6prefix,
 * 4096 ifid, 8192 octets; flags 32 tagged, 64 User-Password and 128 Tunnel-Password hiding.
 */
public class RADIUSDictionary {
   /**
    * TYPE_NAMES runs parallel to TYPE_CODES. TYPE_CODES must stay in ascending order, because
    * getDataTypeName binary-searches it.
    */
   static final String[] TYPE_NAMES = { "integer", "string", "date", "ipaddr", "ipv6addr", "ipv6prefix", "ifid", "octets" };
   static final int[] TYPE_CODES = { 1, 4, 8, 16, 512, 1024, 4096, 8192 };

   /**
    * Stays 0 until setVendorId is called, so attributes with no vendor go under vendor 0.
    */
   private int vendorId;
   /**
    * Insertion order matters here: find returns the last matching entry, and addAttribute moves a
    * redefined key to the end.
    */
   private final Map names = new LinkedHashMap();   // key -> name, in the order added
   private final Map types = new HashMap();         // key -> Integer type code
   private final Map encryption = new HashMap();    // key -> Integer
   private final Set tunnels = new HashSet();       // keys
   private final Map values = new HashMap();        // key -> Map(Integer value -> name)
   private final Map vendors = new LinkedHashMap(); // Integer id -> name
   /**
    * A vendor with no entry here reads as a width of 1.
    */
   private final Map tagLengths = new HashMap();    // Integer id -> Integer

   public RADIUSDictionary() {
   }

   private static Long key(int vendor, int tag) {
      // The vendor goes in the high 32 bits and the tag, masked as unsigned, in the low 32. For
      // example, vendor 9 with tag 1 gives 0x0000000900000001. The mask stops a negative tag from
      // spilling into the vendor half.
      return Long.valueOf(((long)vendor << 32) | (tag & 0xFFFFFFFFL));
   }

   private Long key(int tag) {
      return key(vendorId, tag);
   }

   private static boolean sameName(String a, String b) {
      return a.replace('-', '_').equalsIgnoreCase(b.replace('-', '_'));
   }

   /**
    * @return the key of the attribute of the current vendor added last under the name, or null
    */
   private Long find(String name) {
      Long result = null;
      for (Iterator it = names.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry e = (Map.Entry)it.next();
         Long k = (Long)e.getKey();
         // Shifting right 32 bits and casting back recovers the vendor id. There is no break, so
         // the last match in insertion order wins.
         if ((int)(k.longValue() >> 32) == vendorId && sameName((String)e.getValue(), name)) {
            result = k;
         }
      }
      return result;
   }

   private static int intValue(Map m, Object k) {
      Integer i = (Integer)m.get(k);
      return i == null ? 0 : i.intValue();
   }

   public void setVendorId(int v) {
      vendorId = v;
   }

   public void addAttribute(String name, int tag, int type) {
      Long k = key(tag);
      // put on an existing key would keep its old position in a LinkedHashMap. Removing it first
      // moves the key to the end, so find returns the newest definition.
      names.remove(k);
      names.put(k, name);
      // Redefining an attribute replaces its type but leaves any earlier tunnel or encryption
      // setting for that key in place.
      types.put(k, Integer.valueOf(type));
   }

   public void setSymbolicIntValue(String attrName, String valueName, int v) {
      Long k = find(attrName);
      Map m = (Map)values.get(k);
      if (m == null) {
         values.put(k, m = new LinkedHashMap());
      }
      // A second name for the same number replaces the first.
      m.put(Integer.valueOf(v), valueName);
   }

   public void addVendor(String name, int id) {
      // Unlike VendorSpecific.addVendor, a repeated id here takes the newer name.
      vendors.put(Integer.valueOf(id), name);
   }

   /**
    * Sets the width of the vendor-type field of a vendor's sub-attributes.
    */
   void setVendorTagLength(int id, int length) {
      tagLengths.put(Integer.valueOf(id), Integer.valueOf(length));
   }

   public void setTunnel(int tag) {
      tunnels.add(key(tag));
   }

   public void setEncryptionType(int tag, int enc) {
      encryption.put(key(tag), Integer.valueOf(enc));
   }

   /**
    * @return the names of the current vendor's attributes
    */
   public Iterator attributeIterator() {
      List result = new ArrayList();
      for (Iterator it = names.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry e = (Map.Entry)it.next();
         if ((int)(((Long)e.getKey()).longValue() >> 32) == vendorId) {
            result.add(e.getValue());
         }
      }
      return result.iterator();
   }

   /**
    * @return the number of the named attribute of the current vendor ('-' and '_' alike,
    *         case ignored), or -1
    */
   public int getTag(String name) {
      Long k = find(name);
      // Casting to int keeps the low 32 bits, which is the attribute number.
      return k == null ? -1 : (int)k.longValue();
   }

   public int getDataType(int tag) {
      return getDataType(vendorId, tag);
   }

   /**
    * @return the type code of the attribute, or 0 if unknown
    */
   public int getDataType(int vendor, int tag) {
      return intValue(types, key(vendor, tag));
   }

   /**
    * @return the name of a type code without its flags, or null
    */
   public String getDataTypeName(int type) {
      // The tag and hiding flags are cleared before the search. For example, 164 (4 | 32 | 128)
      // becomes 4, giving "string". A code not in the table gives a negative index and null.
      int i = Arrays.binarySearch(TYPE_CODES, type & ~(32 | 64 | 128));
      return i < 0 ? null : TYPE_NAMES[i];
   }

   public int getEncryptionType(int tag) {
      return intValue(encryption, key(tag));
   }

   public boolean isTunnel(int tag) {
      return tunnels.contains(key(tag));
   }

   /**
    * @return the value names of the named attribute of the current vendor
    */
   public String[] getAllValueNames(String attrName) {
      Map m = (Map)values.get(find(attrName));
      // Names come back in the order they were added.
      return m == null ? new String[0] : (String[])m.values().toArray(new String[m.size()]);
   }

   /**
    * @return the value of the name, or -1
    */
   public int getIntValue(int tag, String valueName) {
      // Unlike find, this takes the first matching value name in insertion order.
      Map m = (Map)values.get(key(tag));
      if (m != null) {
         for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            if (sameName((String)e.getValue(), valueName)) {
               return ((Integer)e.getKey()).intValue();
            }
         }
      }
      return -1;
   }

   /**
    * @return the attribute's name, or null if unknown
    */
   public String getAttributeName(int vendor, int tag) {
      return (String)names.get(key(vendor, tag));
   }

   /**
    * @return the name of the attribute's value, or null if unknown
    */
   public String getValueName(int vendor, int tag, int v) {
      Map m = (Map)values.get(key(vendor, tag));
      // Null both when the attribute has no named values and when this number has no name.
      return m == null ? null : (String)m.get(Integer.valueOf(v));
   }

   /**
    * @return the vendor's name, or null
    */
   public String getVendorName(int id) {
      return (String)vendors.get(Integer.valueOf(id));
   }

   public String[] getVendorNames() {
      return (String[])vendors.values().toArray(new String[vendors.size()]);
   }

   /**
    * @return the vendor's id, or -1
    */
   public int getVendorId(String name) {
      // The first vendor added with a matching name wins.
      for (Iterator it = vendors.entrySet().iterator(); it.hasNext(); ) {
         Map.Entry e = (Map.Entry)it.next();
         if (sameName((String)e.getValue(), name)) {
            return ((Integer)e.getKey()).intValue();
         }
      }
      return -1;
   }

   /**
    * @return the width of the current vendor's vendor-type field (1 unless set)
    */
   public int getVendorTagLength() {
      Integer i = (Integer)tagLengths.get(Integer.valueOf(vendorId));
      return i == null ? 1 : i.intValue();
   }

   private List content() {
      // Maps and the set compare by content, so entry order does not affect equality, but vendorId
      // is not part of it.
      return Arrays.asList(new Object[] { names, types, encryption, tunnels, values, vendors, tagLengths });
   }

   /**
    * Dictionaries of the same class with the same definitions are equal.
    */
   public boolean equals(Object o) {
      // The classes must match exactly, so a FreeRadius never equals a plain RADIUSDictionary. A
      // FreeRadius's fileName is not compared.
      return o != null && o.getClass() == getClass() && ((RADIUSDictionary)o).content().equals(content());
   }

   public int hashCode() {
      // Built from the same list as equals, so equal dictionaries hash alike.
      return content().hashCode();
   }
}
