package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

/**
 * Used to store data used in EAP sessions.
 */
public final class EAPInfo {
   /**
    * The packet type is "identity"
    */
   public static final int IDENTITY = 0;
   
   /**
    * The flag for a request
    */
   public static final int REQUEST = 1;
   
   /**
    * The flag for a response
    */
   public static final int RESPONSE = 2;
   
   /**
    * The authentication info of the request containing the
    * EAP fragment
    */
   private AuthInfo authInfo;
   
   /**
    * The EAP packet
    */
   private EAPPacket packet;
   
   /**
    * Constructor
    */
   EAPInfo(AuthInfo info) throws EAPException {
      authInfo = info;
      packet = new EAPPacket(info.getRequestAttributeList());
   }
   
   /**
    * Returns the packet for this session, if present
    *
    * @return  the packet
    */
   public EAPPacket getPacket() {
      return packet;
   }
   
   /**
    * Handles the "start" packet
    *
    * @param authName     the text for the identity request; null is treated
    *                     as an empty string
    *
    * @return             true if an identity request was prepared; false if the
    *                     packet is not an EAP start packet
    */
   public boolean handleStartPacket(String authName) {
      if (authInfo.getRequestType() == 1 &&
            packet.getType() == 1 && packet.getCode() == 2) {
         return false;
      }
      
      if (!packet.isEAPStart()) {
         return false;
      }
      
      // Prepares the packet for renegotiation
      int firstId = 0;
      
      EAPPacket resp = new EAPPacket();
      
      if (authName == null) {
         authName = "";
      }
      
      AttributeList attr = resp.createIdentityRequest(firstId, Util.toUTF8(authName));
      
      authInfo.setResponseAttributes(attr);
      authInfo.setAccessChallenge();
      
      return true;
   }
}
