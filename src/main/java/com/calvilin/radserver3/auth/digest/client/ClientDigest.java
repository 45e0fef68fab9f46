/*
 * Builds an Access-Request for a digest that is already computed. The setters only store values,
 * and nothing is sent until authenticate runs. authenticate starts a list from attrs and adds the
 * response as attribute 206. Each parameter that is set then goes in as a type-length-value
 * sub-attribute, inside its own attribute 207. A parameter left null is simply not sent. The
 * finished list goes to RADIUSClient.authenticate, and its reply code is returned unchanged.
 */
package com.calvilin.radserver3.auth.digest.client;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.radutil.Util;

/**
 * Sends a ready-made HTTP Digest response (RFC 2617) for checking in an Access-Request,
 * as Digest-Response (206) and Digest-Attributes (207) of draft-sterman-aaa-sip:
 * one 207 for each sub-attribute, each of type, length and value.
 */
public class ClientDigest {
   private RADIUSClient client;
   private AttributeList attrs;
   private String realm, nonce, method, uri, algorithm, userName, response;

   /**
    * @param attrs  the attributes to send with the digest ones
    */
   public ClientDigest(RADIUSClient client, AttributeList attrs) {
      this.client = client;
      this.attrs = attrs;
   }

   public void setRealm(String realm) {
      this.realm = realm;
   }

   public void setNonce(String nonce) {
      this.nonce = nonce;
   }

   public void setMethod(String method) {
      this.method = method;
   }

   public void setURI(String uri) {
      this.uri = uri;
   }

   public void setAlgorithm(String algorithm) {
      this.algorithm = algorithm;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   /**
    * @param response  the request-digest, 32 hex digits
    */
   public void setResponse(String response) {
      this.response = response;
   }

   /**
    * @return the code of the reply, 2 for an Access-Accept
    * @throws RADIUSException if the response is not set, or a value is too long
    *         for a sub-attribute
    */
   public int authenticate() throws RADIUSException, ClientReceiveException, ClientSendException {
      if (response == null) {
         throw new RADIUSException("no digest response");
      }
      AttributeList list = new AttributeList(attrs);
      list.addAttribute(206, response);
      String[] values = { realm, nonce, method, uri, algorithm, userName };
      // These pair with values by index: realm 1, nonce 2, method 3, uri 4, algorithm 6, userName
      // 10.
      int[] types = { 1, 2, 3, 4, 6, 10 };
      for (int i = 0; i < values.length; i++) {
         if (values[i] != null) {
            // The length limit applies to the UTF-8 bytes, not the characters, so non-ASCII text
            // reaches it sooner.
            byte[] value = Util.toUTF8(values[i]);
            // 251 value bytes plus the 2 header bytes make 253, the most a RADIUS attribute value
            // can hold. For example, a 251-byte realm gives a 253-byte sub-attribute, and 252
            // bytes throws.
            if (value.length > 251) {
               throw new RADIUSException("digest sub-attribute " + types[i] + " is too long");
            }
            byte[] sub = new byte[value.length + 2];
            sub[0] = (byte)types[i];
            // The length counts the two header bytes. A 32-byte nonce gives the sub-attribute 2,
            // 34, followed by the nonce.
            sub[1] = (byte)sub.length;
            System.arraycopy(value, 0, sub, 2, value.length);
            list.addAttribute(207, sub);
         }
      }
      return client.authenticate(list);
   }
}
