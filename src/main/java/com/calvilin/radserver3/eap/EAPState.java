/*
 * Plain mutable holder with public fields; nothing here checks them or guards shared use.
 */
package com.calvilin.radserver3.eap;

/**
 * State of an EAP session, kept between the packets of a conversation.
 */
public class EAPState {
  /**
   * The identifier the next response must carry.
   */
  public int identifier;
  public int state;
  /**
   * The User-Name of the session.
   */
  public byte[] name;
}
