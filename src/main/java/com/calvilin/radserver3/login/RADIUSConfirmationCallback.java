package com.calvilin.radserver3.login;

import javax.security.auth.callback.ConfirmationCallback;

/**
 * Inherits from javax.security.auth.callback.ConfirmationCallback
 * and implements the RADIUSCallback interface.
 *
 * @see RADIUSCallback
 */
public final class RADIUSConfirmationCallback
    extends ConfirmationCallback
    implements com.calvilin.radserver3.login.RADIUSCallback {
 protected boolean ready;

 RADIUSConfirmationCallback(int messageType, int optionType, int defaultOption) {
   super(messageType, optionType, defaultOption);
 }

 /**
  * Sets the ready flag.
  * @param b the new value of the ready flag.
  */
 public void setReady(boolean b) {
   this.ready = b;
 }

 /**
  * @see RADIUSCallback#isReady
  */
 public boolean isReady() {
   return ready;
 }
}
