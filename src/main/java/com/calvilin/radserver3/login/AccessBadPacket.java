package com.calvilin.radserver3.login;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Represents the response of an AccessRequest that resulted in an Access-Bad-Packet
 * packet being returned.
 */
public final class AccessBadPacket
    extends Attributes
    implements Callback, Serializable {

  private int errorCode;
  private String errorMessage;

  protected AccessBadPacket() {
    super();
  }

  protected void setError(String errorMessage, int errorCode) {
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }

  /**
   * Retrieves the error string.
   * @return The error string.
   */
  public String errorString() {
    return errorMessage;
  }

  /**
   * Retrieves the error code.
   * @return The error code.
   */
  public int errorNumber() {
    return errorCode;
  }
}
