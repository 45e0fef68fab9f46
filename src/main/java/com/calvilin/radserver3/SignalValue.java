/*
 * Plain holder with no locking of its own: bvalue is a public field, and the message goes through
 * the accessors.
 */
package com.calvilin.radserver3;

/**
 * A flag and a message handed between a starting thread and the one that waits
 * for it; also used as a plain lock.
 */
public final class SignalValue {
   /**
    * true while all is well
    */
   public boolean bvalue;
   private String message;

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }
}
