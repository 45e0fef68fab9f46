/*
 * Hides and reveals values with one routine, hide(), which XORs 16-octet blocks in place with a
 * chain of MD5 keys. The public methods pad or frame the data and pass a copy or a new array to
 * hide(), and the decoders strip the framing again.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Hides attribute values with the shared secret: the User-Password method
 * (RFC 2865 section 5.2) and the salted method of Tunnel-Password and the
 * MPPE keys (RFC 2868 section 3.5, RFC 2548 section 2.4).
 */
public final class RADIUSEncrypt
{
	private RADIUSEncrypt()
	{
	}

	/**
	 * Hides a User-Password: the value is zero-padded to a multiple of
	 * 16 octets (at least 16).
	 */
	public static byte[] encrypt(byte[] plain, byte[] secret, byte[] reqAuth)
	{
		// Examples: 0 octets pad to 16, 16 stay 16, and 17 pad to 32.
		byte[] b = Arrays.copyOf(plain, Math.max(16, (plain.length + 15) / 16 * 16));
		return hide(b, 0, secret, reqAuth, true);
	}

	/**
	 * Reverses encrypt; the result keeps the zero padding (see trim).
	 */
	public static byte[] decrypt(byte[] cipher, byte[] secret, byte[] reqAuth)
	{
		return hide(cipher.clone(), 0, secret, reqAuth, false);
	}

	/**
	 * Hides MS-CHAP-MPPE-Keys (RFC 2548 section 2.4.1), the same way as encrypt.
	 */
	public static byte[] password(byte[] data, byte[] secret, byte[] reqAuth)
	{
		return encrypt(data, secret, reqAuth);
	}

	/**
	 * Returns a copy without the trailing 0x00 octets.
	 */
	public static byte[] trim(byte[] b)
	{
		int n = b.length;
		while(n > 0 && b[n - 1] == 0)
			n--;
		return Arrays.copyOf(b, n);
	}

	/**
	 * Salt-encrypts data with a new random salt whose high bit is set.
	 */
	public static byte[] saltEncode(byte[] data, byte[] secret, byte[] reqAuth)
	{
		byte[] salt = RadRand.nextBytes(new byte[2]);
		// RFC 2868 requires the high bit of the first salt octet to be set.
		salt[0] |= (byte)0x80;
		return saltEncode(salt, data, secret, reqAuth);
	}

	/**
	 * Salt-encrypts data: length octet, data and zero padding to a multiple
	 * of 16, hidden with MD5(secret + reqAuth + salt) for the first block.
	 *
	 * @return the 2 salt octets followed by the cipher text
	 */
	public static byte[] saltEncode(byte[] salt, byte[] data, byte[] secret, byte[] reqAuth)
	{
		// The array has room for 2 salt octets plus the length octet, the data and the padding. 10
		// data octets give 2 + 16 = 18, 15 still fit one block, but 16 need two.
		byte[] b = new byte[2 + (data.length + 16) / 16 * 16];
		b[0] = salt[0];
		b[1] = salt[1];
		b[2] = (byte)data.length;
		System.arraycopy(data, 0, b, 3, data.length);
		// Block hiding starts at offset 2, which leaves the salt in the clear; iv reads the salt
		// from b.
		return hide(b, 2, secret, iv(reqAuth, b), true);
	}

	/**
	 * Reverses saltEncode; returns the data only.
	 */
	public static byte[] saltDecode(byte[] saltAndCipher, byte[] secret, byte[] reqAuth)
	{
		byte[] b = hide(saltAndCipher.clone(), 2, secret, iv(reqAuth, saltAndCipher), false);
		// The length octet is capped by what the buffer holds, so a corrupt value cannot read past
		// the end, and input of two octets or fewer decodes to an empty array.
		int len = b.length > 2 ? Math.min(b[2] & 0xFF, b.length - 3) : 0;
		return Arrays.copyOfRange(b, 3, 3 + len);
	}

	private static byte[] iv(byte[] reqAuth, byte[] salt)
	{
		byte[] iv = Arrays.copyOf(reqAuth, 18);
		iv[16] = salt[0];
		iv[17] = salt[1];
		return iv;
	}

	/**
	 * XORs the 16-octet blocks of b from off with MD5(secret + iv), then
	 * MD5(secret + previous cipher block), in place.
	 */
	private static byte[] hide(byte[] b, int off, byte[] secret, byte[] iv, boolean encrypt)
	{
		MessageDigest md = MD5Digest.get();
		byte[] prev = iv;
		// A trailing part shorter than 16 octets is left as it is.
		for(int i = off; i + 16 <= b.length; i += 16)
		{
			md.update(secret);
			md.update(prev);
			byte[] h = md.digest();
			// Both directions chain on cipher text: decoding saves the block before the XOR,
			// encoding after it.
			if(!encrypt)
				prev = Arrays.copyOfRange(b, i, i + 16);
			for(int j = 0; j < 16; j++)
				b[i + j] ^= h[j];
			if(encrypt)
				prev = Arrays.copyOfRange(b, i, i + 16);
		}
		return b;
	}
}
