package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;

/**
 * Provides access to RADIUS request information along with facilities
 * for answering it with Access-Accept, Access-Reject or Access-Challenge.
 * This class also contains the necessary methods to test for CHAP and
 * MS-CHAP information.
 */

public final class AuthInfo extends PacketInfo
{
	public static final boolean PLAINTEXT_PASSWORD = false;
	public static final boolean NTHASH_PASSWORD    = true;

	public static final int AUTHENTICATION_MSCHAP     = 1;
	public static final int AUTHENTICATION_MSCHAPV2   = 2;
	public static final int AUTHENTICATION_NEITHER    = 3;

	protected EAPInfo   eapInfo    = null;
	
	private java.io.InputStream eapTlsData = null;
	private int eapTlsDataLength;
	
	/**
	 * Internal constructor.
	 */
	
	protected AuthInfo()
	{
	}

	protected AuthInfo(RADIUSSession session, ServerConfig config)
	{
		super(session,config);
	}

	public boolean isAccessChallengeResponse()
	{
		return super.session.requestAttributes.exists(24);	// State
	}
	public boolean isAccessRequest()
	{
		return !isAccessChallengeResponse();
	}
	
	public AttributeList getState()
	{
		if(!super.session.requestAttributes.exists(24))	// State
			return null;
		else
		{
			AttributeList stateList = new AttributeList();
			Enumeration e = super.session.requestAttributes.getAttributeList(24).elements();
			while(e.hasMoreElements())
				stateList.addAttribute((Attribute)e.nextElement());
			return stateList;
		}
	}
	
	/**
	 * Sets the response type to Access-Accept.
	 */
	 
	public void setAccessAccept()
	{
		super.setResponseType(2);
	}

	/**
	 * Sets the response type to Access-Reject.
	 */
	 
	public void setAccessReject()
	{
		super.setResponseType(3);
	}

	/**
	 * Sets the response type to Access-Challenge.
	 */
	 
	public void setAccessChallenge()
	{
		super.setResponseType(11);
	}
	
	/**
	 * Returns true if the password matches the CHAP password.
	 *
	 * @param challenge      the challenge that was sent to the client.
	 */
	
	public boolean cmpCHAP(byte[] challenge)
	{
		byte[] bytesCHAPPass = getRequestAttributeList().getBinaryAttribute(3);	// CHAP-Password

		if(bytesCHAPPass == null)	// No CHAP-Password attribute
			return false;

		byte[] bytesPass =  getPasswordBytes();
		MessageDigest md = MD5Digest.get();
		md.update(bytesCHAPPass, 0, 1);	// CHAP ID
		md.update(challenge);
		md.update(bytesPass);

		byte[] digest = md.digest();
		int digestLen = digest.length;

		if(digestLen != bytesCHAPPass.length - 1)
			return false;

		for(int i=0; i<digestLen; i++)
			if(digest[i] != bytesCHAPPass[i + 1])
				return false;

		return true;
	}
	
	/**
	 * Returns AUTHENTICATION_NEITHER if neither MS-CHAP V1 or MS-CHAP V2
	 * are found.
	 */
	
	public int testForMSCHAP()
	{
		AttributeList al = getRequestAttributeList();

		// Microsoft vendor 311: MS-CHAP2-Response (25), MS-CHAP-Response (1)
		if(al.getVendorSpecific(311, 25).length > 0)
			return AUTHENTICATION_MSCHAPV2;
		if(al.getVendorSpecific(311, 1).length > 0)
			return AUTHENTICATION_MSCHAP;
		return AUTHENTICATION_NEITHER;
	}
	
	public boolean cmpMSCHAPV2(byte[] challenge) throws AccessRejectException, AccessDropException
	{
		return cmpMSCHAP(challenge, AuthInfo.NTHASH_PASSWORD);
	}

	public boolean cmpMSCHAP(byte[] challenge) throws AccessRejectException, AccessDropException
	{
		return cmpMSCHAP(challenge, AuthInfo.PLAINTEXT_PASSWORD);
	}

	/**
	 * Returns true if the password matches the MS-CHAP or MS-CHAPV2 response(s).
	 * If it does not match, <code>AccessRejectException</code> is thrown carrying
	 * the MS-CHAP error attributes.
	 *
	 * @param challenge      the challenge that was sent to the client.
	 * @param passwordType   either PLAINTEXT_PASSWORD or NTHASH_PASSWORD.
	 */

	public boolean cmpMSCHAP(byte[] challenge, boolean passwordType) throws AccessRejectException, AccessDropException
	{
		AttributeList requestAttributeList = getRequestAttributeList();

		if(requestAttributeList.getVendorSpecific(311).length == 0)	// Microsoft
			throw new AccessDropException(StringDecoder.toString(""));

		Attribute[] vsChallenge = requestAttributeList.getVendorSpecific(311, 11);	// MS-CHAP-Challenge
		Attribute[] vsResponse = requestAttributeList.getVendorSpecific(311, 1);	// MS-CHAP-Response
		Attribute[] vsResponse2 = requestAttributeList.getVendorSpecific(311, 25);	// MS-CHAP2-Response
		byte[] userName;

		if(vsResponse.length == 0 && vsResponse2.length == 0)
			throw new AccessDropException(StringDecoder.toString(""));
		else if(vsChallenge.length == 0)
			throw new AccessDropException(StringDecoder.toString(""));
		else if(vsResponse.length != 0)	// MS-CHAP
			return checkMSCHAP(
				challenge,
				passwordType,
				vsChallenge[0].getAttributeData(),
				vsResponse[0].getAttributeData()
			);
		else	// MS-CHAP V2
		{
			userName = requestAttributeList.getBinaryAttribute(1);	// User-Name
			return checkMSCHAPV2(
				requestAttributeList, 
				challenge,
				passwordType,
				vsChallenge[0].getAttributeData(),
				vsResponse2[0].getAttributeData(),
				userName
			);
		}
	}

	private final boolean checkMSCHAP
	(
		byte[] sentChallenge, 
		boolean passwordType,
		byte[] msChallenge, 
		byte[] msResponse
	) throws AccessRejectException,AccessDropException
	{
		AttributeList replyAttributes = new AttributeList();

		MSChap msChap = null;

		try
		{
			msChap = new MSChap();
		}
		catch(RADIUSException e) 
		{ 
			throw new AccessDropException(StringDecoder.toString("") + e.getMessage()); 
		}

		if(msResponse.length != 50)
			throw new AccessDropException(StringDecoder.toString("")
				+ msResponse.length + StringDecoder.toString(""));

		byte msgId = msResponse[0];

		// Flags byte 0: the LM response is checked first

		if(msResponse[1] == 0)
		{
			byte[] lmResponse;

			try
			{
				lmResponse = msChap.LmChallengeResponse(msChallenge, sentChallenge);
			}
			catch(RADIUSException e) 
			{ 
				throw new AccessDropException(e.getMessage()); 
			}

			if(!Util.cmp(lmResponse, 0, msResponse, 2, lmResponse.length)) // Login failed
			{
				AccessRejectException r = new AccessRejectException(StringDecoder.toString(""));
				r.setAttributes(createMSCHAPErrorAttributes(msgId, StringDecoder.toString("")));
				throw r;
			}
		}
		
		byte[] ntResponse;

		try
		{
			ntResponse = msChap.NtChallengeResponse(msChallenge, sentChallenge, passwordType);
		}
		catch(RADIUSException e) 
		{ 
			throw new AccessDropException(e.getMessage()); 
		}

		if(Util.cmp(ntResponse, 0, msResponse, 26, ntResponse.length)) // Login succeeded
			;
		else	// NT response did not match, so check the LM response.
		{
			byte[] lmResponse;

			try
			{
				lmResponse = msChap.LmChallengeResponse(msChallenge, sentChallenge);
			}
			catch(RADIUSException e) 
			{ 
				throw new AccessDropException(e.getMessage()); 
			}

			if(!Util.cmp(lmResponse, 0, msResponse, 2, lmResponse.length)) // Login failed
			{
				AccessRejectException r = new AccessRejectException(StringDecoder.toString(""));
				r.setAttributes(createMSCHAPErrorAttributes(msgId, StringDecoder.toString("")));
				throw r;
			}
		}

		try
		{
			// Create the MPPE keys and respective attributes
			
			MPPEServer mastKeys = new MPPEServer();

			VendorSpecific[] keys4sure = mastKeys.createMPPEKeys(sentChallenge, passwordType);

			mastKeys.encode(keys4sure, getSecret(), getAuthenticator());

			for(int n=0; n < keys4sure.length; n++)
				replyAttributes.addAttribute(keys4sure[n]);
		}
		catch(Exception e)
		{
			getRADIUSServer().debugLog(StringDecoder.toString("") + e.getMessage());
		}
		
		appendResponseAttributes(replyAttributes);
		return true;
	}

	private final boolean checkMSCHAPV2
	(
		AttributeList requestAttributes, 
		byte[] svrChallenge, 
		boolean passwordType,
		byte[] authChallenge,
		byte[] peerResponse,
		byte[] userName
	) throws AccessRejectException, AccessDropException
	{
		AttributeList replyAttributes = new AttributeList();

		MSChapV2 msChapV2 = null;

		try
		{
			msChapV2 = new MSChapV2();
		}
		catch(RADIUSException e) 
		{ 
			throw new AccessDropException(e.getMessage()); 
		}

		if(userName == null)
			throw new AccessRejectException(StringDecoder.toString(""));

		if(peerResponse.length != 50)
			throw new AccessRejectException(StringDecoder.toString("")
				+ peerResponse.length + StringDecoder.toString(""));

		byte msgId = peerResponse[0];

		byte[] peerChallenge = new byte[16];

		System.arraycopy(peerResponse, 2, peerChallenge, 0, 16);

		byte[] unused=null;
		
		byte[] ntResponse;

		try
		{
			ntResponse = msChapV2.GenerateNTResponse(
				authChallenge, peerChallenge, userName, svrChallenge, passwordType
			);
		}
		catch(RADIUSException e) 
		{
			 throw new AccessDropException(e.getMessage());
		}

		if(Util.cmp(ntResponse, 0, peerResponse, 26, ntResponse.length))	// Login succeeded!
			;
		else	// NT response did not match, login failed
		{
			AccessRejectException r = new AccessRejectException(StringDecoder.toString(""));
			r.setAttributes(createMSCHAPErrorAttributes(msgId, StringDecoder.toString("")));
			throw r;
		}
		
		//
		// Create the MS-CHAP V2 success attribute.
		//
		
		byte[] authRespStr = Util.toUTF8(msChapV2.GenerateAuthenticatorResponse(
			svrChallenge, passwordType, ntResponse, peerChallenge, authChallenge, userName
		));

		VendorSpecific authResponse = new VendorSpecific(311);
		byte[] data = new byte[1 + authRespStr.length];
		data[0] = msgId;
		System.arraycopy(authRespStr, 0, data, 1, authRespStr.length);
		authResponse.addAttribute(26, data);	// MS-CHAP2-Success
		replyAttributes.addAttribute(authResponse);

		// Create the MPPE keys and respective attributes
		
		MPPEServer mastKeys = new MPPEServer();

		try
		{
			VendorSpecific[] keys4sure = mastKeys.createV2MPPEKeys(
				svrChallenge,
				passwordType,
				128, 
				getRequestAttributeList()
			);

			mastKeys.encode(keys4sure, getSecret(), getAuthenticator());

			for(int n=0; n < keys4sure.length; n++)
				replyAttributes.addAttribute(keys4sure[n]);
		}
		catch(Exception e)
		{
			getRADIUSServer().debugLog(StringDecoder.toString("") + e.getMessage());
		}

		appendResponseAttributes(replyAttributes);
		return true;
	}
	
	public void setMSCHAPErrorCode(String message)
	{
		AttributeList requestAttributeList = getRequestAttributeList();
		Attribute[] vsResponse = requestAttributeList.getVendorSpecific(311, 1);	// MS-CHAP-Response

		if(vsResponse.length == 0)
			vsResponse = requestAttributeList.getVendorSpecific(311, 25);	// MS-CHAP2-Response
		if(vsResponse.length == 0)
			return;
		createMSCHAPErrorAttributes(vsResponse[0].getAttributeData()[0], message);
	}
	
	private final AttributeList createMSCHAPErrorAttributes(byte msgId, String error)
	{
		AttributeList replyAttributes = getResponseAttributeList();

		AttributeList send = new AttributeList();

		if(replyAttributes != null)
		{
			Attribute[] replyAtt = replyAttributes.getAttributes();

			// Keep the non-Microsoft vendor specific reply attributes
			for(int n=0; n < replyAtt.length; n++)
			{
				Attribute a = replyAtt[n];
				if(a.getTag() == 26 &&
						ByteIterator.toInt(a.getAttributeData()) != 311)
					send.addAttribute(replyAtt[n]);
			}
		}

		VendorSpecific msErr = new VendorSpecific(311);
		byte[] errorStr = Util.toUTF8(error);
		byte[] data = new byte[1 + errorStr.length];
		data[0] = msgId;
		System.arraycopy(errorStr, 0, data, 1, errorStr.length);
		msErr.addAttribute(2, data);	// MS-CHAP-Error
		send.addAttribute(msErr);

		setResponseAttributes(send);
		return send;
	}
	
	/**
	 * Returns the result of comparing two byte arrays.
	 * Returns true if <code>length</code> number of bytes
	 * in <code>bytes1</code> starting at <code>offset1</code>
	 * match <code>length</code> number of bytes
	 * in <code>bytes2</code> starting at <code>offset2</code>
	 */

	public boolean cmp(byte[] bytes1, int offset1, byte[] bytes2, int offset2, int length)
	{
		return Util.cmp(bytes1,offset1,bytes2,offset2,length);
	}

	public EAPInfo getEAP()
	{
		return eapInfo;
	}
	
	/** 
	 * Adds an arbitrary state object under attribute id 1.
	 */
	
	public void setStateObject(Object state)
	{
		super.session.persistentState.addStateObject(AUTH_STATE_OBJECT, state);
	}
	
	/** 
	 * Adds an arbitrary state object under the given attribute id.
	 */
	
	public void setStateObject(byte attributeId, Object state)
	{
		super.setStateObject(attributeId, state);
	}
	
	public Object getStateObject()
	{
		return super.getStateObject(AUTH_STATE_OBJECT);
	}
	
	public Object getStateObject(byte attributeId)
	{
		return super.getStateObject(attributeId);
	}

	public java.io.InputStream getEAPTLSData()
	{
		return eapTlsData;
	}
	
	public int getEAPTLSDataLength()
	{
		return eapTlsDataLength;
	}
	
	public Attribute createTunnelPassword(int id, byte[] data)
	{
		byte[] encrypt = RADIUSEncrypt.saltEncode(data, getSecret(), getAuthenticator());
		return new Attribute(69, id, encrypt);	// Tunnel-Password
	}

	/**
	 * Does nothing.
	 */

	public void createMPPEKeys(byte[] svrChallenge, boolean pwType)
	{
	}
}
