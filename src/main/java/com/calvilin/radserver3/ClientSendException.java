package com.calvilin.radserver3;

import java.io.IOException;
import java.io.Serializable;

/**
 * ClientSendException implementation of IOException thrown when radclient 
 * fails to send a packet.
 */

public final class ClientSendException extends IOException implements Serializable
{
/**
 * Contructs an ClientSendException with the specified detail message.
 */
 
	public ClientSendException(String err) { super(err); }

/**
 * Contructs an ClientSendException with no detail message.
 */

	public ClientSendException() { super(); }
}
