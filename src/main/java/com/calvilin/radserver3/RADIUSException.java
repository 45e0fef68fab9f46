package com.calvilin.radserver3;

/**
 * The RADIUSException class represents exceptions thrown when incoming packets
 * receive invalid or malformed data.  For example, when a valid RADIUS header
 * cannot be constructed from the incoming IP packet, this exception is thrown.
 */
public final class RADIUSException extends Exception
{
  public RADIUSException( String message ) { super( message ); }
}
