package com.calvilin.radserver3.login;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Represents the response of an AccessRequest that resulted in an Access-Challenge
 * packet being returned.
 */
public final class AccessChallenge
    extends Attributes
    implements Callback, Serializable {

  protected AccessChallenge() {
    super();
  }
}
