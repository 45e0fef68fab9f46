/*
 * Runs one LEAP login as three Access-Requests on the inherited _client. First the EAP Identity
 * response goes out, and a challenge (11) of type 17 is expected. Next comes the response to the
 * server's challenge, and another challenge reporting success is expected. Last, the client's own
 * challenge goes out, and an Access-Accept (2) is expected whose LEAP data must match the response
 * the client computes itself from the password. Every request carries the common attributes and
 * User-Name. Set userName, identity and password before authenticate. Any failed step returns
 * false and leaves sessionKey empty.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.module.LEAPCLIENT;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The client side of LEAP, as Leap checks it: the identity, the response to the
 * server's challenge, then the client's own challenge, whose response proves the
 * server; the session key follows from both exchanges.
 */
public class LEAPClient extends LEAPCLIENT {

	private String userName;
	private byte[] identity;
	private byte[] password;
	private AttributeList common = new AttributeList();
	private byte[] sessionKey = new byte[0];

	public LEAPClient(RADIUSClient client) {
		super(client);
	}

	public void setUserName(String name) {
		userName = name;
	}

	public void setLEAPIdentity(String name) {
		identity = Util.toUTF8(name);
	}

	public void setPassword(byte[] passwd) {
		password = passwd;
	}

	public void setCommonAttributes(AttributeList list) {
		common = list;
	}

	/**
	 * @return true if the server accepted the user and proved that it knows the password
	 */
	public boolean authenticate()
	    throws ClientSendException, ClientReceiveException, EAPException {
		byte[] name = Util.toUTF8(userName);
		try {
			MSChap chap = new MSChap();
			// The first request uses EAP identifier 0.
			LEAPPacket reply = send(new EAPPacket().createIdentityResponse(0, identity), 11);
			if (reply == null || reply.getCode() != 1 || reply.getType() != 17)
				return false;
			// The challenge length comes from byte 2 of the reply data. If that is longer than the
			// LEAP data, Arrays.copyOf pads with zeros.
			byte[] pc = Arrays.copyOf(reply.getLEAPData(), reply.getData()[2]);
			byte[] pr = chap.NtChallengeResponse(pc, password, false);
			// The reply's identifier is echoed so the server can match this response to its
			// challenge.
			reply = send(new LEAPPacket(reply.getPacketIdentifier(), 2, pr, name).toAttributeList(), 11);
			if (reply == null || !reply.isSuccess())
				return false;
			byte[] apc = MSChap.createChallenge();
			reply = send(new LEAPPacket(reply.getPacketIdentifier(), 1, apc, name).toAttributeList(), 2);
			if (reply == null || reply.getType() != 17)
				return false;
			// Only the first 24 bytes are compared, and shorter data is padded with zeros.
			byte[] apr = Arrays.copyOf(reply.getLEAPData(), 24);
			// The expected answer comes from the hash of the NT password hash, so only a server
			// that knows the password can produce it.
			byte[] hashHash = chap.HashNtPasswordHash(chap.NtPasswordHash(chap.toUnicode(password)));
			if (!Util.cmp(apr, chap.ChallengeResponse(apc, hashHash)))
				return false;
			// The key is MD5 over hashHash, apc, apr, pc and pr in exactly this order, so the
			// server must feed them the same way. Its 16 bytes replace the empty key.
			MessageDigest md5 = MD5Digest.get();
			md5.update(hashHash);
			md5.update(apc);
			md5.update(apr);
			md5.update(pc);
			md5.update(pr);
			sessionKey = md5.digest();
			return true;
		} catch (RADIUSException e) {
			// Only the message is kept; the RADIUSException itself is not attached.
			throw new EAPException(e.getMessage());
		}
	}

	/**
	 * Sends the EAP attributes with the common ones and User-Name.
	 *
	 * @return the LEAP packet of the reply, or null if the reply code is not the expected one
	 */
	private LEAPPacket send(AttributeList eap, int expected)
	    throws ClientSendException, ClientReceiveException, EAPException {
		AttributeList list = new AttributeList(common);
		list.addAttribute(1, userName);
		list.mergeAttributes(eap);
		// Any other reply code, a reject for example, gives null, and authenticate then returns
		// false.
		if (_client.authenticate(list) != expected)
			return null;
		return new LEAPPacket(_client.getAttributes());
	}

	/**
	 * @return the session key, empty until authenticate succeeds
	 */
	public byte[] getSessionKey() {
		return sessionKey;
	}

}
