package com.calvilin.radserver3.login;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Represents the response of an AccessRequest that resulted in an Access-Accept
 * packet being returned.
 */
public final class AccessAccept
    extends Attributes
    implements Callback, Serializable {

  /**
   * Default constructor.
   */
  protected AccessAccept() {
    super();
  }
}
