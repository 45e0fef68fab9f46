package com.calvilin.radserver3.login;

/**
 * A callback that carries a ready flag.
 */
public interface RADIUSCallback {

  /**
   * @return the ready flag.
   */
  boolean isReady();

  /**
   * Sets the ready flag.
   * @param b the new value of the ready flag.
   */
  void setReady(boolean b);
}
