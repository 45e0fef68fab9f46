/*
 * Computes an HMAC over MD5. init derives a 64-byte inner and outer pad from the key, reset starts
 * an inner digest seeded with the inner pad, update feeds message bytes into it, and doFinal
 * hashes the outer pad with that inner result to give the 16-byte mac. Calls must run init, then
 * any number of updates, then doFinal, with reset before reuse. The mac field is shared by digest,
 * verify and toString, and the last two run doFinal themselves while it is null.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;

/**
 * HMAC-MD5 message authentication code.
 */
public final class HMAC_MD5 {

    /**
     * Length in bytes of an MD5 output, and so of every mac this class returns.
     */
    public static final int DIGEST_LENGTH = 16;

    // 64-byte key, zero padded, XORed with 0x36
    private byte[] innerPad;

    // 64-byte key, zero padded, XORed with 0x5c
    private byte[] outerPad;

    /**
     * Inner digest, created by reset, fed the inner pad there, then the message bytes.
     */
    private MessageDigest messageDigest;

    /**
     * Finished mac; null from reset until doFinal runs.
     */
    private byte[] mac;

    /**
     * Leaves pads and digest unset, so init must come before update or doFinal, which otherwise
     * meet a null messageDigest.
     */
    public HMAC_MD5() {
    }

    public HMAC_MD5(byte[] key) throws InvalidKeyException {
	init(key);
    }

    public static HMAC_MD5 get() {
	return new HMAC_MD5();
    }

    public void init(byte[] key) throws InvalidKeyException {
	// Wraps the raw bytes as a Key so both init routes share one pad derivation.
	init(new TempSecretKey(key));
    }

    public void init(Key k) throws InvalidKeyException {
	byte[] key = k.getEncoded();
	if (k == null) {
	    throw new InvalidKeyException(StringDecoder.toString(""));
	}

	int keyLen = key.length;
	// For example, a 100-byte key becomes its 16-byte MD5 digest, so keyLen is 16 and pad bytes 16
	// to 63 stay zero until the XOR below.
	if (key.length > 64) {
	    // keys longer than the 64-byte block are replaced by their MD5 hash
	    MessageDigest md = MD5Digest.get();
	    key = md.digest(key);
	    keyLen = key.length;
	}

	innerPad = new byte[64];
	outerPad = new byte[64];

	// initialize pads with key and pad with zeroes
	// automatic since arrays get initialized to zeroes
	System.arraycopy(key, 0, innerPad, 0, keyLen);
	System.arraycopy(key, 0, outerPad, 0, keyLen);

	// Now we do an XOR with 0x36 and 0x5c respectively
	for (int i = 0; i < 64; ++i) {
	    // Zero bytes past the key become 0x36 and 0x5c here, so every pad byte is set even for a
	    // short key.
	    innerPad[i] ^= (byte) 0x36;
	    outerPad[i] ^= (byte) 0x5c;
	}

	// Starts a fresh inner hash under the new pads and drops any mac computed under an earlier
	// key.
	reset();
    }

    public String getAlgorithm() {
	return StringDecoder.toString("");
    }

    public int getMacLength() {
	return DIGEST_LENGTH;
    }

    public void reset() {
	// start the inner hash
	messageDigest = MD5Digest.get();
	messageDigest.update(innerPad);
	// With mac null again, verify and toString finalize the new data instead of reusing an old
	// result.
	mac = null;
    }

    public void update(byte b) {
	byte[] bytes = new byte[1];
	bytes[0] = b;
	update(bytes, 0, 1);
    }

    public void update(byte[] b) {
	update(b, 0, b.length);
    }

    public void update(byte[] buffer, int offset, int len) {
	// The range goes straight to MessageDigest, which throws on a null buffer or an offset and len
	// outside it.
	messageDigest.update(buffer, offset, len);
    }

    public byte[] doFinal(byte[] b) {
	update(b);
	return doFinal();
    }

    /**
     * Note: this does *NOT* call reset(); call it before reuse.
     */
    public byte[] doFinal() {
	// finalizes the inner hash
	mac = messageDigest.digest();

	// Now let's do the outer hash
	MessageDigest md = MD5Digest.get();
	// The outer hash is MD5 of outerPad followed by the inner digest; messageDigest was reset by
	// digest(), so updates before reset would hash without the inner pad.
	md.update(outerPad);
	md.update(mac);

	mac = md.digest();
	return mac;
    }

    public byte[] digest() {
	return mac;
    }

    public boolean verify(byte[] toCompare) {
	if (mac == null) {
	    doFinal();
	}
	int len = toCompare.length;
	// Any length other than 16 fails at once, so an empty array always gives false.
	if (len != mac.length) {
	    return false;
	}
	for (int i = 0; i < len; ++i) {
	    // Returns at the first differing byte.
	    if (toCompare[i] != mac[i]) {
		return false;
	    }
	}
	return true;
    }

    public String toString() {
	if (mac == null) {
	    doFinal();
	}

	StringBuffer result = new StringBuffer();
	byte[] digest = mac;
	for (int i = 0; i < DIGEST_LENGTH; i++) {
	    // Each byte yields two characters, high nibble first: 0xa7 gives index 10, then index 7,
	    // into the decoded digit string.
	    int bite = (digest[i] >>> 0x04) & 0x0f;
	    result.append(
	     StringDecoder.toString("").charAt(bite));

	    bite = (digest[i]) & 0x0f;
	    result.append(
	     StringDecoder.toString("").charAt( bite));
	}
	return result.toString();
    }

    /**
     * Runs a self test, printing computed and expected digests.
     */
    public static void main(String[] args) {
	try {
	    HMAC_MD5 h = new HMAC_MD5();
	    h.runSelfTest();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private final void runSelfTest() throws Exception {
	System.out.println(StringDecoder.toString(""));
	System.out.println(StringDecoder.toString(""));
	System.out.println();

	// [01] Test with KNOWN keys and text
	System.out.println(StringDecoder.toString(""));

	byte[] key = {(byte) 0x0b, (byte) 0x0b, (byte) 0x0b, (byte) 0x0b,
		(byte) 0x0b, (byte) 0x0b, (byte) 0x0b, (byte) 0x0b,
		(byte) 0x0b, (byte) 0x0b, (byte) 0x0b, (byte) 0x0b,
		(byte) 0x0b, (byte) 0x0b, (byte) 0x0b, (byte) 0x0b};
	String data = StringDecoder.toString("");
	String expected = StringDecoder.toString("");

	// Test 1 sets the key through the constructor, while test 2 uses get and then init, so both
	// set-up routes are exercised.
	HMAC_MD5 h = new HMAC_MD5(key);
	h.update(data.getBytes());
	h.doFinal();
	System.out.println(StringDecoder.toString("") + h);
	System.out.println(StringDecoder.toString("") + expected);
	System.out.println();

	// -----------------------------------------------------------------
	// [02] Text Test with String keys and text
	System.out.println(StringDecoder.toString(""));

	key = StringDecoder.toString("").getBytes();
	data = StringDecoder.toString("");
	expected = StringDecoder.toString("");

	h = HMAC_MD5.get();
	h.init(key);
	h.update(data.getBytes());
	h.doFinal();
	System.out.println(StringDecoder.toString("") + h);
	System.out.println(StringDecoder.toString("") + expected);
	System.out.println();

	// -----------------------------------------------------------------
	// [03] 0xaa key over 50 bytes of 0xdd
	System.out.println(StringDecoder.toString(""));

	key = new byte[]{(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
		(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
		(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa,
		(byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa};
	byte[] dataBytes = new byte[]{(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd, (byte) 0xdd, (byte) 0xdd,
		(byte) 0xdd, (byte) 0xdd};

	expected = StringDecoder.toString("");

	byte[] empty = new byte[0];

	h = new HMAC_MD5(key);
	h.update(dataBytes);
	h.doFinal();

	System.out.println(StringDecoder.toString("") + h);
	System.out.println(StringDecoder.toString("") + expected);
	// The empty array cannot match the 16-byte mac, so this always prints false.
	System.out.println(StringDecoder.toString("") + h.verify(empty));
    }

}
