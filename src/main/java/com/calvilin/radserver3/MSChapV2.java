/*
 * Adds the MS-CHAP version 2 steps on top of MSChap, using one SHA-1 digest per instance. The
 * NT-Response and the authenticator response both start from an 8-octet challenge hash. That hash
 * covers the peer challenge, the authenticator challenge and the user name without its domain. The
 * authenticator response and the MPPE keys chain SHA-1 over earlier results and fixed ASCII
 * constants.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * MS-CHAP version 2 (RFC 2759) and its MPPE keys (RFC 3079).
 */
public class MSChapV2 extends MSChap
{
	private static final byte[] SIGN_MAGIC = ascii("Magic server to client signing constant");
	private static final byte[] PAD_MAGIC = ascii("Pad to make it do more than one iteration");
	private static final byte[] MASTER_MAGIC = ascii("This is the MPPE Master Key");
	private static final byte[] CLIENT_SEND_MAGIC =
		ascii("On the client side, this is the send key; on the server side, it is the receive key.");
	private static final byte[] SERVER_SEND_MAGIC =
		ascii("On the client side, this is the receive key; on the server side, it is the send key.");

	private final MessageDigest sha;

	public MSChapV2() throws RADIUSException
	{
		try
		{
			sha = MessageDigest.getInstance("SHA-1");
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RADIUSException(e.getMessage());
		}
	}

	/**
	 * RFC 2759 8.1: the 24-octet NT-Response.
	 */
	public byte[] GenerateNTResponse(byte[] authChallenge, byte[] peerChallenge, byte[] userName,
		byte[] password, boolean passwordIsHash) throws RADIUSException
	{
		// The 8-octet challenge hash takes the place of the plain version 1 challenge, and the
		// version 1 NT response is then computed from it.
		return NtChallengeResponse(challengeHash(peerChallenge, authChallenge, userName),
			password, passwordIsHash);
	}

	/**
	 * RFC 2759 8.7: "S=" and 40 upper-case hex digits.
	 */
	public String GenerateAuthenticatorResponse(byte[] password, boolean passwordIsHash,
		byte[] ntResponse, byte[] peerChallenge, byte[] authChallenge, byte[] userName)
	{
		byte[] hash = passwordIsHash ? Arrays.copyOf(password, 16) : NtPasswordHash(toUnicode(password));
		// The first round hashes the hash of the password hash with the NT-Response and the
		// signing constant. The second round adds the challenge hash and the padding constant.
		byte[] digest = sha1(HashNtPasswordHash(hash), ntResponse, SIGN_MAGIC);
		digest = sha1(digest, challengeHash(peerChallenge, authChallenge, userName), PAD_MAGIC);
		return "S=" + Util.toHexString(digest);
	}

	/**
	 * RFC 3079 3.4 GetMasterKey.
	 */
	public byte[] getMasterKey(byte[] passwordHashHash, byte[] ntResponse)
	{
		return Arrays.copyOf(sha1(passwordHashHash, ntResponse, MASTER_MAGIC), 16);
	}

	/**
	 * RFC 3079 3.4 GetAsymmetricStartKey.
	 */
	public byte[] getAsymmetricStartKey(byte[] masterKey, int keyLength, boolean isSend, boolean isServer)
	{
		byte[] pad2 = new byte[40];
		Arrays.fill(pad2, (byte)0xF2);
		// Pad 1 is 40 zero octets and pad 2 is 40 octets of 0xF2. The server send key and the
		// client receive key share one constant, and the other two cases share the other. The
		// digest is then cut to keyLength.
		return Arrays.copyOf(sha1(Arrays.copyOf(masterKey, 16), new byte[40],
			isSend == isServer ? SERVER_SEND_MAGIC : CLIENT_SEND_MAGIC, pad2), keyLength);
	}

	/**
	 * RFC 2759 8.2: the user name goes in without its domain.
	 */
	private byte[] challengeHash(byte[] peerChallenge, byte[] authChallenge, byte[] userName)
	{
		int i = userName.length;
		while(i > 0 && userName[i - 1] != '\\')
			i--;
		byte[] user = Arrays.copyOfRange(userName, i, userName.length);
		return Arrays.copyOf(sha1(peerChallenge, authChallenge, user), 8);
	}

	private byte[] sha1(byte[]... parts)
	{
		for(int i = 0; i < parts.length; i++)
			sha.update(parts[i]);
		// digest also resets the shared instance, so each call starts from an empty state.
		return sha.digest();
	}

	private static byte[] ascii(String s)
	{
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
