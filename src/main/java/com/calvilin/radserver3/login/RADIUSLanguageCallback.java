package com.calvilin.radserver3.login;

import javax.security.auth.callback.LanguageCallback;

/**
 * Inherits from javax.security.auth.callback.LanguageCallback
 * and implements the RADIUSCallback interface.
 *
 * @see RADIUSCallback
 */
public final class RADIUSLanguageCallback
    extends LanguageCallback
    implements com.calvilin.radserver3.login.RADIUSCallback {
 protected boolean ready;

 RADIUSLanguageCallback() {
   super();
   setReady(true);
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
