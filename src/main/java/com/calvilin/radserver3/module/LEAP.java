/*
 * Declares only abstract methods, so a subclass holds the whole exchange state. Callers take part
 * through setParameters, setIdentityRequestMessage and process, and see progress only through
 * getState's numbers and getStateName. process and createIdentityFailure can reject the access by
 * throwing AccessRejectException.
 */
package com.calvilin.radserver3.module;

import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;

/**
 * Server side of LEAP, as an AccessImpl sees it.
 * getState() returns 1 (new), 2 (parameters set or in progress) or 3 (finished).
 */
public abstract class LEAP {

	abstract public void setParameters(String userName, String leapIdentity, byte[] password)
	    throws EAPException;

	abstract public void setIdentityRequestMessage(String message);

	abstract public void process(AuthInfo authInfo) throws EAPException, AccessRejectException;

	abstract public void createIdentityFailure(AttributeList attributes, String identity)
	    throws AccessRejectException, EAPException;

	abstract public int getState();

	abstract public String getStateName();
}
