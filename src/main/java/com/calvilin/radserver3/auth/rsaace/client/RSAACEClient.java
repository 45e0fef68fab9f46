/*
 * Sends one Access-Request per process() call and keeps the last RSAACEInfo as its state. The
 * first call sends the passcode. Every later call sends whatever response the caller set on the
 * info returned before. All Reply-Message attributes (18) of the reply are joined into the display
 * message. The reply code sets the state: 11 gives 2 (answer needed), 2 gives 3 (success), and
 * anything else gives 4.
 */
package com.calvilin.radserver3.auth.rsaace.client;

import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.PacketType;
import com.calvilin.radserver3.RADIUSClient;

/**
 * Token authentication as a challenge loop: the first request carries the passcode
 * as User-Password, each Access-Challenge (new PIN, next tokencode) asks the user,
 * and the answer goes back in the next request, with the State of the challenge.
 */
public class RSAACEClient {
   private RADIUSClient client;
   private String user;
   private char[] passcode;
   private AttributeList common;
   /**
    * Null until the first process() call, which is how the passcode gets chosen only once.
    */
   private RSAACEInfo info;

   /**
    * @param common  attributes sent with every request
    * @param unused  not used
    */
   public RSAACEClient(RADIUSClient client, String user, char[] passcode, AttributeList common, Object unused) {
      this.client = client;
      this.user = user;
      this.passcode = passcode;
      this.common = common;
   }

   /**
    * Sends the passcode, or the response set on the last result, and reads the reply.
    */
   public RSAACEInfo process() throws ClientReceiveException, ClientSendException {
      // Once info exists the passcode is never sent again, even after a failure.
      String password = info == null ? new String(passcode) : info.response;
      if (password == null) {
         // No request is sent. The new info again has no response, so later calls keep returning
         // state 4 until setResponse is called on it.
         return info = new RSAACEInfo(4, "", "no response", null);
      }
      int code = client.authenticate(user, password, common);
      AttributeList reply = client.getAttributes();
      StringBuffer message = new StringBuffer();
      Attribute[] messages = reply.getAttributeArray(18);
      for (int i = 0; i < messages.length; i++) {
         message.append(messages[i].getString());
      }
      if (code == 11) {
         info = new RSAACEInfo(2, message.toString(), null, reply);
      }
      else if (code == 2) {
         info = new RSAACEInfo(3, message.toString(), null, reply);
      }
      else {
         // The error text is chosen in order: the client's error for code 0, otherwise the
         // Reply-Message text, otherwise the name PacketType gives the code.
         String error = code == 0 ? client.getErrorString()
            : message.length() > 0 ? message.toString() : new PacketType().getName(code);
         info = new RSAACEInfo(4, message.toString(), error, reply);
      }
      return info;
   }
}
