/*
 * Converts between a Vendor-Specific attribute and an AttributeList of its sub-attributes. The
 * Attribute constructor splits the data into the Vendor-Id and the sub-attribute block that
 * follows it. getAttribute joins the two back into an attribute of type 26. The vendor name table
 * is static, so all instances and callers share it.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

/**
 * A Vendor-Specific attribute (RFC 2865 section 5.26) as the list of its sub-attributes.
 */
public class VendorSpecific extends AttributeList {
   private static Hashtable vendors = new Hashtable();

   private int vendorId;

   public VendorSpecific(int vendorId) {
      this.vendorId = vendorId;
   }

   /**
    * Reads the Vendor-Id and the sub-attributes of a Vendor-Specific attribute.
    */
   public VendorSpecific(Attribute vsa) {
      byte[] data = vsa.getAttributeData();
      vendorId = ByteIterator.toInt(data);
      // The sub-attributes start at offset 4, right after the 4-byte Vendor-Id.
      loadRadiusAttributes(data, 4, data.length - 4, true);
   }

   /**
    * @return the Vendor-Specific attribute (type 26) holding the sub-attributes
    */
   public Attribute getAttribute() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Exactly 4 bytes of the id are written before the block, matching the offset the reading
      // constructor uses.
      out.write(ByteIterator.toBytes(vendorId), 0, 4);
      byte[] block = createRadiusAttributeBlock();
      out.write(block, 0, block.length);
      return new Attribute(26, out.toByteArray());
   }

   /**
    * Registers the name of a vendor; the first name given for an id is kept.
    */
   public static void addVendor(String name, int vendorId) {
      // A later call with an id that is already present, even under a different name, is ignored.
      if (!vendors.containsKey(Integer.valueOf(vendorId))) {
         vendors.put(Integer.valueOf(vendorId), name);
      }
   }
}
