package com.calvilin.radserver3.eap;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AccessDropException;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;

/**
 * EAP-MD5 server-side authentication handler. An object of this class is
 * instantiated for each authentication request made by the end user.
 **/
public final class EAPMD5Auth {
	/** MD5 authentication method. */
	public static final int MD5 = 1;

	/** No NAK received. */
	public static final int NO_NAK = 0;

	/** Client NAK; unknown authentication type. */
	public static final int NAK_AUTH_UNKNOWN = -1;
	
	/** The EAP packet being processed. */
	private EAPPacket eapPacket;	
	
	/** The value of the NAK (if any) received. */
	private int nakValue;
	
	/** The data of the NAK (if any) received. */
	private byte[] nakData;
	
	/** The authentication information. */
	private AuthInfo authInfo;
	
	/** The EAP type of MD5-Challenge messages. */
	private int md5Type;
	
	/**
	 * Constructs a new object for handling EAP authentication for an auth session.
	 * @param authInfo The authentication information instance for the current
	 * authentication request.
	 * @param eapPacket The EAP packet containing the initial request to begin
	 * EAP authentication.
	 **/
	public EAPMD5Auth(AuthInfo authInfo, EAPPacket eapPacket) {
		this.authInfo = authInfo;
		md5Type = 4;
		this.eapPacket = eapPacket;
		nakValue = NO_NAK;
	}


	/**
	 * Authenticate using MD5 Challenge.
	 * @param secret	The secret hashed together with the identifier and the
	 * challenge to verify the response.
	 * @param returnAttributes Attributes merged into the challenge response.
	 * @return <code>true</code> if the processing of the authentication packet
	 * is complete and <code>false</code> otherwise.
	 * @throws AccessRejectException The response was too short or did not
	 * match the expected digest.
	 * @exception com.calvilin.radserver3.AccessDropException The packet is not
	 * a valid EAP response for this session and should be discarded.
	 **/
	public boolean MD5(byte[] secret, AttributeList returnAttributes)
				   throws AccessDropException, AccessRejectException {
		// The packet must be an EAP response.
		if (eapPacket.getCode() != 2) {
			throw new AccessDropException(StringDecoder.toString(""));
		}

		// Fetch the request attribute list.
		AttributeList requestAttributes = authInfo.getRequestAttributeList();

		// Reject any users that have no name.
		byte[] name = requestAttributes.getBinaryAttribute(1);		
		if (name == null) {
			throw new AccessDropException(StringDecoder.toString("") + eapPacket.getTypeName() + StringDecoder.toString(""));
		}
		
		// Always allow identity responses through.
		if (eapPacket.getType() == 1) {
			// This identity must match the name.
			if (!Util.cmp(eapPacket.getData(), name)) {
				throw new AccessDropException(StringDecoder.toString(""));
			}

			// Create the new state object.
			EAPMD5State state = new EAPMD5State();
			state.identifier = (eapPacket.getPacketIdentifier() + 1) & 0xFF;
			state.state = 1;
			state.name = name;
			state.challenge  = new byte[17];
			RadRand.nextBytes(state.challenge);
			
			// Create a request to accompany the new state object.
			EAPPacket requestPacket = new EAPPacket();
			AttributeList attributeList = requestPacket.createMD5Request(md5Type, state.identifier, state.challenge);
			authInfo.setStateObject(state);

			// Merge the attributes that we've got.
            attributeList.mergeAttributes(returnAttributes);

			// Assign the attribute list and the response type.
			authInfo.setResponseAttributes(attributeList);
			authInfo.setResponseType(11);
			return true;
		}

		EAPState eapState = (EAPState)authInfo.getStateObject();
		if (eapState == null) {
			throw new AccessDropException(StringDecoder.toString(""));
		}
		if (eapState.identifier != eapPacket.getPacketIdentifier()) {
			throw new AccessDropException(StringDecoder.toString(""));
		}
		
		// Keep the NAK value.
		if (eapPacket.getType() == 3) {
			nakData = eapPacket.getData();
			if (nakData.length == 0) {
				nakValue = NAK_AUTH_UNKNOWN;
			} else {
				nakValue = nakData[0] & 0xFF;
			}
			return false;
		}
		
		// Handle the MD5 challenge response.
		if (eapPacket.getType() == md5Type) {
			// Cast to the correct state.
			EAPMD5State state = (EAPMD5State)eapState;
			
			// This check is imporant to prevent changing the user.
			if (Util.cmp(requestAttributes.getBinaryAttribute(1),
					state.name) == false) {			
				throw new AccessDropException(StringDecoder.toString(""));
			}		
			
			// Lengths of the secret and the challenge.
			int plen = secret.length;
			int clen = state.challenge.length;
			
			// Prepare the hash input: the identifier followed by the secret
			// and the challenge.
			byte[] buff = new byte[1 + plen + clen];
	        buff[0] = (byte)state.identifier;
			System.arraycopy(secret, 0, buff, 1, plen);
			System.arraycopy(state.challenge, 0, buff, 1 + plen, clen);
	
			// Validate the MD5 response.
			MessageDigest md5 = MD5Digest.get();
	
			md5.update(buff);
			byte[] digest = md5.digest();
			
			// Build and send response packet.
			EAPPacket rsp = new EAPPacket();
	
			byte[] data = eapPacket.getData();
			if (data.length < 17) {
				AccessRejectException are = new AccessRejectException(StringDecoder.toString("") + data.length);
				are.setAttributes(rsp.createFailure(state.identifier));
				throw are;
			}
			if (Util.cmp(digest, 0, data, 1, digest.length) == false) {
				AccessRejectException are = new AccessRejectException(StringDecoder.toString(""));
				are.setAttributes(rsp.createFailure(state.identifier));
				throw are;				
			}		
		
			authInfo.appendResponseAttributes(rsp.createSuccess(state.identifier));
			authInfo.setResponseType(2);
		}
		
		// We are done.
		return true;
	}


	/**
	 * Returns the NAK value.
	 * @return The value of the NAK value or {@link #NO_NAK} if no NAK value has
	 * been received.
	 **/
	public int getNAK() {
		return nakValue;
	}
	
	
	/**
	 * Returns the NAK data.
	 * @return The NAK data or <code>null</code> if no NAK has
	 * been received.
	 **/
	public byte[] getNAKData() {
		return nakData;
	}
}
