package com.calvilin.radserver3;

import java.io.IOException;
import java.io.Serializable;

/**
 * ClientReceiveException implementation of IOException thrown when radclient 
 * fails to receive a packet.
 */

public final class ClientReceiveException extends IOException implements Serializable
{
/**
 * Contructs an ClientReceiveException with the specified detail message.
 */
 
	public ClientReceiveException(String err) { super(err); }

/**
 * Contructs an ClientReceiveException with no detail message.
 */

	public ClientReceiveException() { super(); }
}
