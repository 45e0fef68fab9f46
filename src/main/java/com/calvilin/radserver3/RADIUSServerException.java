package com.calvilin.radserver3;

/**
 * The RADIUSServerException class represents exceptions thrown when errors
 * occur while trying to start or use a RADIUS server.
 */
public final class RADIUSServerException extends Exception
{
  public RADIUSServerException( String message ) { super( message ); }
  public RADIUSServerException( Exception exception )
  {
    super( exception.getMessage() );
  }
}
