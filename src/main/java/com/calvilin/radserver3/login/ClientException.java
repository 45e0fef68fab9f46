package com.calvilin.radserver3.login;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Represents the response of an AccessRequest that resulted in an Exception
 * being thrown.
 */
public final class ClientException
    extends Attributes
    implements Callback, Serializable {

  private Exception exception;
  private boolean resendEnabled = false;

  ClientException() {
    super();
  }

  protected void setException(Exception e) {
    exception = e;
  }

  /**
   * Gets the exception that resulted from a failed authentication request.
   * @return The exception thrown by the authentication client.
   */
  public Exception getException() {
    return exception;
  }

  /**
   * Sets whether or not the authentication request should be retried.
   * @param t <code>true</code> if the request should be retried; <code>false</code> otherwise
   */
  public void resend(boolean t) {
    resendEnabled = t;
  }

  boolean isResendEnabled() {
    return resendEnabled;
  }
}
