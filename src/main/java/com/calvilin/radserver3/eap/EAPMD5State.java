package com.calvilin.radserver3.eap;

/**
 * State of an EAP-MD5 session.
 */
public final class EAPMD5State extends EAPState {
  /**
   * The MD5 challenge.
   */
  public byte[] challenge;
}
