/*
 * Abstract base for a client-side LEAP exchange over a RADIUSClient: subclasses take credentials
 * and common attributes through setters, run the exchange in authenticate and expose the resulting
 * session key.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.RADIUSClient;

import java.net.SocketException;

public abstract class LEAPCLIENT {

	/**
	 * Set only by the constructor; subclasses use it to send and receive.
	 */
	protected RADIUSClient _client;

	public LEAPCLIENT(RADIUSClient client) {
		_client = client;
	}

	abstract public void setUserName(String name);

	abstract public void setLEAPIdentity(String name);

	abstract public void setPassword(byte[] passwd);

	abstract public void setCommonAttributes(AttributeList list);

	abstract public boolean authenticate()
	    throws SocketException, ClientSendException, ClientReceiveException,
		EAPException;

	abstract public byte[] getSessionKey();

}
