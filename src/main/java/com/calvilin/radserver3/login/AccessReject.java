package com.calvilin.radserver3.login;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Represents the response of an AccessRequest that resulted in an Access-Reject
 * packet being returned.
 */
public final class AccessReject
    extends Attributes
    implements Callback, Serializable {

  protected AccessReject() {
    super();
  }
}
