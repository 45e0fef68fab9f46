/*
 * Computes MS-CHAP version 1 hashes and responses with one DES cipher per instance and MD4. The NT
 * hash is MD4 over the UTF-16LE password, and the LAN Manager hash is DES over the upper-cased
 * password. ChallengeResponse turns either 16-octet hash into a 24-octet response by encrypting
 * the 8-octet challenge three times. MSChapV2 builds on these methods.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.MD4Digest;
import com.calvilin.radserver3.radutil.RadRand;
import com.calvilin.radserver3.radutil.Util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MS-CHAP version 1 (RFC 2433): password hashes and challenge responses.
 * Password arguments are UTF-8 bytes, or a 16-octet NT hash where a flag says so.
 */
public class MSChap
{
	/**
	 * Reused by every des call, which initializes it with a new key before encrypting.
	 */
	private final Cipher des;

	public MSChap() throws RADIUSException
	{
		try
		{
			des = Cipher.getInstance("DES/ECB/NoPadding");
		}
		catch(GeneralSecurityException e)
		{
			throw new RADIUSException(e.getMessage());
		}
	}

	/**
	 * Returns 8 random octets.
	 */
	public static byte[] createChallenge()
	{
		return RadRand.nextBytes(new byte[8]);
	}

	/**
	 * RFC 2433 A.5: the 24-octet NT response to an 8-octet challenge.
	 */
	public byte[] NtChallengeResponse(byte[] challenge, byte[] password, boolean passwordIsHash)
		throws RADIUSException
	{
		// A given hash is cut or zero-padded to 16 octets. A plain password goes from UTF-8 to
		// UTF-16LE and then through MD4.
		return ChallengeResponse(challenge,
			passwordIsHash ? Arrays.copyOf(password, 16) : NtPasswordHash(toUnicode(password)));
	}

	/**
	 * RFC 2433 A.2: the 24-octet LAN Manager response to an 8-octet challenge.
	 */
	public byte[] LmChallengeResponse(byte[] challenge, byte[] password) throws RADIUSException
	{
		return ChallengeResponse(challenge, LmPasswordHash(password));
	}

	/**
	 * The challenge DES-encrypted with each 7-octet third of the hash padded
	 * with zeros to 21 octets.
	 */
	public byte[] ChallengeResponse(byte[] challenge, byte[] passwordHash) throws RADIUSException
	{
		// The 16-octet hash plus five zero octets gives 21 octets, split into keys at offsets 0, 7
		// and 14. Each DES block fills 8 octets of the response.
		byte[] key = Arrays.copyOf(passwordHash, 21);
		byte[] response = new byte[24];
		for(int i = 0; i < 3; i++)
			System.arraycopy(des(key, 7 * i, challenge), 0, response, 8 * i, 8);
		return response;
	}

	/**
	 * MD4 of the UTF-16LE password.
	 */
	public byte[] NtPasswordHash(byte[] unicodePassword)
	{
		return md4(unicodePassword);
	}

	public byte[] HashNtPasswordHash(byte[] passwordHash)
	{
		return md4(passwordHash);
	}

	/**
	 * Converts UTF-8 bytes to UTF-16LE.
	 */
	public byte[] toUnicode(byte[] password)
	{
		return Util.toUTF8(password).getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * RFC 2433 A.3: "KGS!@#$%" DES-encrypted with each half of the upper-case
	 * password, zero-padded or cut to 14 octets.
	 */
	public byte[] LmPasswordHash(byte[] password) throws RADIUSException
	{
		// The password is decoded, upper-cased and re-encoded, then zero-padded or cut to 14
		// octets to form the two 7-octet keys.
		byte[] key = Arrays.copyOf(Util.toUTF8(Util.toUTF8(password).toUpperCase()), 14);
		byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
		byte[] hash = new byte[16];
		System.arraycopy(des(key, 0, magic), 0, hash, 0, 8);
		System.arraycopy(des(key, 7, magic), 0, hash, 8, 8);
		return hash;
	}

	/**
	 * DES-encrypts 8 octets with the 7 octets of key at off, spread to 8
	 * (the parity bits are ignored).
	 */
	private byte[] des(byte[] key, int off, byte[] clear) throws RADIUSException
	{
		byte[] k = new byte[8];
		k[0] = key[off];
		for(int i = 1; i < 7; i++)
			k[i] = (byte)(key[off + i - 1] << (8 - i) | (key[off + i] & 0xFF) >>> i);
		k[7] = (byte)(key[off + 6] << 1);
		try
		{
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
			// NoPadding with exactly 8 octets gives one 8-octet block.
			return des.doFinal(clear, 0, 8);
		}
		catch(GeneralSecurityException e)
		{
			throw new RADIUSException(e.getMessage());
		}
	}

	/**
	 * Returns the MD4 digest of the message.
	 */
	private static byte[] md4(byte[] message)
	{
		MD4Digest md = new MD4Digest();
		md.update(message);
		return md.digest();
	}
}
