/*
 * Carries one round's result from RSAACEClient to the caller, and the caller's answer back. State,
 * message, error and attributes are fixed at construction. Only response changes, and RSAACEClient
 * reads it on the next process() call.
 */
package com.calvilin.radserver3.auth.rsaace.client;

import com.calvilin.radserver3.AttributeList;

/**
 * The outcome of one round of {@link RSAACEClient#process()}: state 2 waits for the
 * user's answer to the displayed message, 3 is success and 4 is failure.
 */
public class RSAACEInfo {
   private int state;
   private String displayMessage, errorString;
   private AttributeList attributes;
   /**
    * Package-visible so RSAACEClient can read it directly. It stays null until setResponse is
    * called.
    */
   String response;

   RSAACEInfo(int state, String displayMessage, String errorString, AttributeList attributes) {
      this.state = state;
      this.displayMessage = displayMessage;
      this.errorString = errorString;
      this.attributes = attributes;
   }

   public int getState() {
      return state;
   }

   /**
    * @return the Reply-Message of the challenge, to show as the prompt
    */
   public String getDisplayMessage() {
      return displayMessage;
   }

   /**
    * Sets the user's answer, sent by the next {@link RSAACEClient#process()}.
    */
   public void setResponse(String response) {
      this.response = response;
   }

   public String getErrorString() {
      return errorString;
   }

   /**
    * @return the attributes of the reply
    */
   public AttributeList getAttributes() {
      return attributes;
   }
}
