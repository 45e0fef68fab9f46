/*
 * Keeps one Leap state machine per authentication by storing the first LEAPImpl in the AuthInfo
 * under state key 6 and routing every call through it. A later instance built for the same
 * AuthInfo reuses that shared object and sets its state to 2, so each request can create a fresh
 * LEAPImpl without losing the exchange. States are 1 after creation, 2 once credentials are set or
 * a later request arrives, and 3 when Leap.process reports completion.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.module.LEAP;

public class LEAPImpl extends LEAP {

	private LEAPImpl sharedState;
	private Leap leap;

	public LEAPImpl(AuthInfo authInfo) throws RADIUSException {
		// The cast fails with ClassCastException if another kind of object was stored under key 6.
		sharedState = (LEAPImpl) authInfo.getStateObject((byte) 6);
		if (sharedState == null) {
			sharedState = this;
			leap = new Leap();
			leap.setState(1);
		} else {
			sharedState.leap.setState(2);
		}

		authInfo.setStateObject((byte) 6, sharedState);
	}

	public void setParameters(String userName, String leapIdentity, byte[] password)
	    throws EAPException {
		sharedState.leap.setCredentials(userName, leapIdentity, password);
		sharedState.leap.setState(2);
	}

	public void setIdentityRequestMessage(String message) {
		sharedState.leap.setIdentityRequestMessage(message);
	}

	public void process(AuthInfo authInfo) throws EAPException, AccessRejectException {
		// process is accepted only in state 2, so setParameters must run first on the initial
		// request.
		if (sharedState.leap.getState() != 2) {
			String errMessage = StringDecoder.toString("")
			    + sharedState.getStateName() + StringDecoder.toString("");
			throw new EAPException(errMessage);
		}

		if (sharedState.leap.process(authInfo)) {
			sharedState.leap.setState(3);
		}
		// Stored again after every step so the AuthInfo keeps the shared state for the next
		// request.
		authInfo.setStateObject((byte) 6, sharedState);
	}

	public void createIdentityFailure(AttributeList attributes, String identity)
	    throws AccessRejectException, EAPException {
		String errMessage = StringDecoder.toString("") + identity
		    + "";
		LEAPPacket leapPacket = new LEAPPacket(attributes);
		AccessRejectException are = new AccessRejectException(errMessage);
		// The failure reuses the identifier of the incoming packet; this method always ends by
		// throwing.
		are.setAttributes(leapPacket.createFailure(leapPacket.getPacketIdentifier()));
		throw are;
	}

	public int getState() {
		return sharedState.leap.getState();
	}

	public String getStateName() {
		String stateName;
		switch (sharedState.leap.getState()) {
			case 1:
				stateName = StringDecoder.toString("");
				break;
			case 2:
				stateName = StringDecoder.toString("");
				break;
			case 3:
				stateName = StringDecoder.toString("");
				break;
			default:
				stateName = StringDecoder.toString("")
				    + sharedState.leap.getState() + "";
				break;
		}
		return stateName;
	}

}
