/*
 * Holds one RADIUS packet code with the flags, kind and registration that the is* tests read.
 * getName ignores the fields and maps any code to its RFC name, so RADIUSClient uses a bare
 * instance just for that.
 */
package com.calvilin.radserver3;

/**
 * A RADIUS packet code with its kind (0 authentication, 1 accounting, 2 Disconnect/CoA),
 * whether it is a request or a response, and whether it is diverted as extended.
 */
public class PacketType {
   private int code;
   private int flags;
   /**
    * The value -1, kept by the no-argument constructor, matches none of the three kind tests.
    */
   private int kind = -1;
   private int reg;
   private boolean extended;

   /**
    * Creates an unknown type, for {@link #getName(int)}.
    */
   public PacketType() {
   }

   /**
    * @param flags  bit 0 set for a request
    * @param kind   0 authentication, 1 accounting, 2 Disconnect/CoA
    * @param reg    1 for a registered type, 0 for one made up for a dump
    */
   public PacketType(int code, int flags, int kind, int reg) {
      this.code = code;
      this.flags = flags;
      this.kind = kind;
      this.reg = reg;
   }

   public int getCode() {
      return code;
   }

   /**
    * @return the RFC name of a packet code, or the number if it has none
    */
   public String getName(int code) {
      // Example: 40 gives "Disconnect-Request", and an unlisted 99 gives "99".
      switch (code) {
      case 1: return "Access-Request";
      case 2: return "Access-Accept";
      case 3: return "Access-Reject";
      case 4: return "Accounting-Request";
      case 5: return "Accounting-Response";
      case 11: return "Access-Challenge";
      case 12: return "Status-Server";
      case 13: return "Status-Client";
      case 40: return "Disconnect-Request";
      case 41: return "Disconnect-ACK";
      case 42: return "Disconnect-NAK";
      case 43: return "CoA-Request";
      case 44: return "CoA-ACK";
      case 45: return "CoA-NAK";
      default: return String.valueOf(code);
      }
   }

   public String getTypeName() {
      return getName(code);
   }

   public String getLabel() {
      return getTypeName();
   }

   public boolean isAuthentication() {
      return kind == 0;
   }

   public boolean isAccounting() {
      return kind == 1;
   }

   public boolean isDynAuth() {
      return kind == 2;
   }

   /**
    * Only bit 0 of flags is read here; reg is not checked, so an unregistered type can still be a
    * request.
    */
   public boolean isRequest() {
      return (flags & 1) != 0;
   }

   /**
    * @return true for a registered type that is not a request
    */
   public boolean isResponse() {
      // An unregistered dump type (reg 0) is never a response, even with bit 0 clear.
      return reg != 0 && (flags & 1) == 0;
   }

   public boolean isExtended() {
      return extended;
   }

   /**
    * Marks the type as diverted to the extended packet handler.
    */
   public void setExtended(boolean extended) {
      this.extended = extended;
   }

   /**
    * @return the text after proxyChar in the User-Name, or "" if there is none
    */
   public String getRealm(AttributeList attrs, char proxyChar) {
      String userName = attrs.getStringAttribute(1);
      // indexOf finds the first proxyChar: with '@', "a@b@c" gives "b@c", and a missing User-Name
      // gives "".
      int i = userName == null ? -1 : userName.indexOf(proxyChar);
      return i < 0 ? "" : userName.substring(i + 1);
   }
}
