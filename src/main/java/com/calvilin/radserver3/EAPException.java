/*
 * Signals a problem with EAP-Message content, raised while EAPPacket parses, with the reason as
 * its message.
 */
package com.calvilin.radserver3;

/**
 * Thrown when an EAP packet is missing or malformed, or an EAP
 * conversation cannot go on.
 */
public class EAPException extends Exception
{
  public EAPException( String message ) { super( message ); }
}
