/*
 * Keeps attributes in arrival order in a Vector and converts between that list and the attribute
 * block of a RADIUS packet. loadRadiusAttributes parses a block into untagged Attribute objects,
 * and createRadiusAttributeBlock writes them back in list order. findPosition and getSize measure
 * that same encoding. Lookups by type act on the first match, while the array, sub-list and vendor
 * queries collect every match in list order. Lists built by copy or merge share Attribute objects
 * with their source, so a change to an attribute shows in both.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered list of RADIUS attributes, with its wire encoding.
 */
public class AttributeList {
   /**
    * Holds only Attribute objects, because addAttribute drops nulls.
    */
   private Vector list = new Vector();

   public AttributeList() {
   }

   /**
    * Creates an independent copy of a list (the attributes themselves are shared).
    */
   public AttributeList(AttributeList src) {
      mergeAttributes(src);
   }

   public AttributeList(Attribute[] a) {
      mergeAttributes(a);
   }

   /**
    * Appends the attributes encoded in buf[off, off+len).
    *
    * @param b  not used
    * @throws ArrayIndexOutOfBoundsException if an attribute is shorter than 2 bytes
    *         or runs past the end of the block
    */
   public void loadRadiusAttributes(byte[] buf, int off, int len, boolean b) {
      // end is exclusive. Each pass reads the type octet at off and the length octet after it.
      int end = off + len;
      while (off < end) {
         // A lone type octet at the end yields length 0, which the check below rejects.
         int length = off + 1 < end ? buf[off + 1] & 0xFF : 0;
         // The length octet counts the two header octets, so 2 means an empty value. A length of 0
         // or 1 would never move off forward.
         if (length < 2 || off + length > end) {
            throw new ArrayIndexOutOfBoundsException(off);
         }
         // Example: octets 1, 5, 'x', 'y', 'z' give type 1 with value "xyz", and off moves on by
         // 5.
         byte[] value = new byte[length - 2];
         System.arraycopy(buf, off + 2, value, 0, value.length);
         // Tags are not split here; calling convertToTunnel on the Attribute does that later.
         list.addElement(new Attribute(buf[off] & 0xFF, value));
         off += length;
      }
   }

   /**
    * @return the attributes in wire format, in list order
    */
   public byte[] createRadiusAttributeBlock() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < list.size(); i++) {
         getAttributeAt(i).write(out);
      }
      return out.toByteArray();
   }

   /**
    * @return the offset of the first attribute of the type in the attribute block, or -1
    */
   public int findPosition(int type) {
      int pos = 0;
      for (int i = 0; i < list.size(); i++) {
         Attribute a = getAttributeAt(i);
         if (a.getTag() == type) {
            return pos;
         }
         // Offsets add up each attribute's wire length. With attributes of 6 and 8 octets, the
         // second starts at 6.
         pos += a.getLength();
      }
      return -1;
   }

   public int size() {
      return list.size();
   }

   /**
    * @return the length of the attribute block
    */
   public int getSize() {
      int size = 0;
      for (int i = 0; i < list.size(); i++) {
         size += getAttributeAt(i).getLength();
      }
      return size;
   }

   private Attribute find(int type) {
      for (int i = 0; i < list.size(); i++) {
         if (getAttributeAt(i).getTag() == type) {
            return getAttributeAt(i);
         }
      }
      return null;
   }

   public boolean exists(int type) {
      return find(type) != null;
   }

   /**
    * @return the value of the first attribute of the type, or null
    */
   public byte[] getBinaryAttribute(int type) {
      Attribute a = find(type);
      return a == null ? null : a.getAttributeData();
   }

   public String getStringAttribute(int type) {
      Attribute a = find(type);
      return a == null ? null : a.getString();
   }

   public InetAddress getIPAttribute(int type) {
      Attribute a = find(type);
      return a == null ? null : a.getIP();
   }

   /**
    * @return the first value of the type as a number, or 0 if absent
    */
   public int getInt(int type) {
      Attribute a = find(type);
      // An absent attribute and a value of zero both give 0; exists tells them apart.
      return a == null ? 0 : a.getInt();
   }

   public Attribute[] getAttributeArray(int type) {
      return getAttributeList(type).getAttributes();
   }

   public AttributeList getAttributeList(int type) {
      AttributeList result = new AttributeList();
      for (int i = 0; i < list.size(); i++) {
         if (getAttributeAt(i).getTag() == type) {
            result.addAttribute(getAttributeAt(i));
         }
      }
      return result;
   }

   public Attribute[] getAttributes() {
      return (Attribute[])list.toArray(new Attribute[list.size()]);
   }

   public Enumeration elements() {
      return list.elements();
   }

   /**
    * @return the attribute at index i, or null
    */
   public Attribute getAttributeAt(int i) {
      // An out-of-range index gives null instead of throwing.
      return i < 0 || i >= list.size() ? null : (Attribute)list.elementAt(i);
   }

   public void setAttributeAt(int i, Attribute a) {
      list.setElementAt(a, i);
   }

   /**
    * Replaces the first attribute of the type in its place, or appends one.
    */
   public void setAttribute(int type, byte[] v) {
      Attribute a = find(type);
      if (a == null) {
         addAttribute(type, v);
      }
      else {
         // The replacement is a new untagged Attribute at the old one's index, so list order and
         // any later attributes of the same type stay as they were.
         list.setElementAt(new Attribute(type, v), list.indexOf(a));
      }
   }

   /**
    * Appends an attribute; null is ignored.
    */
   public void addAttribute(Attribute a) {
      if (a != null) {
         list.addElement(a);
      }
   }

   public void addAttribute(VendorSpecific vs) {
      addAttribute(vs.getAttribute());
   }

   public void addAttribute(int type, byte[] v) {
      addAttribute(new Attribute(type, v));
   }

   public void addAttribute(int type, String s) {
      addAttribute(new Attribute(type, Util.toUTF8(s)));
   }

   public void addAttribute(int type, int v) {
      addAttribute(new Attribute(type, v));
   }

   public void addAttribute(int type, InetAddress a) {
      addAttribute(new Attribute(type, a.getAddress()));
   }

   /**
    * Removes the first attribute of the type.
    */
   public void delete(int type) {
      list.removeElement(find(type));
   }

   public void deleteAll(int type) {
      // Walks backward so that removing an element does not shift the indexes still to be visited.
      for (int i = list.size() - 1; i >= 0; i--) {
         if (getAttributeAt(i).getTag() == type) {
            list.removeElementAt(i);
         }
      }
   }

   /**
    * Appends all attributes of l; null is ignored.
    */
   public void mergeAttributes(AttributeList l) {
      if (l != null) {
         // Copies references only, so both lists hold the same Attribute objects.
         list.addAll(l.list);
      }
   }

   public void mergeAttributes(Attribute[] a) {
      for (int i = 0; a != null && i < a.length; i++) {
         addAttribute(a[i]);
      }
   }

   /**
    * @return the Vendor-Specific attributes of the vendor
    */
   public Attribute[] getVendorSpecific(int vendorId) {
      AttributeList result = new AttributeList();
      for (int i = 0; i < list.size(); i++) {
         Attribute a = getAttributeAt(i);
         // getVendorID reads the first four value octets, so a Vendor-Specific value shorter than
         // four octets matches only vendorId 0.
         if (a.getTag() == 26 && a.getVendorID() == vendorId) {
            result.addAttribute(a);
         }
      }
      return result.getAttributes();
   }

   /**
    * @return the sub-attributes of the vendor type in all Vendor-Specific attributes of the vendor
    */
   public Attribute[] getVendorSpecific(int vendorId, int vendorType) {
      Attribute[] vsa = getVendorSpecific(vendorId);
      AttributeList result = new AttributeList();
      for (int i = 0; i < vsa.length; i++) {
         // Each matching attribute is wrapped in a VendorSpecific, and its sub-attributes of
         // vendorType are appended in list order.
         result.mergeAttributes(new VendorSpecific(vsa[i]).getAttributeArray(vendorType));
      }
      return result.getAttributes();
   }

   public String toString() {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < list.size(); i++) {
         result.append(getAttributeAt(i)).append('\n');
      }
      return result.toString();
   }
}
