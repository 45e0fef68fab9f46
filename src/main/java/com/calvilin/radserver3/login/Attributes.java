package com.calvilin.radserver3.login;

/**
 * Base of the login result callbacks.
 */
public class Attributes {

  /**
   * Default constructor.
   */
  protected Attributes() {
  }
}
