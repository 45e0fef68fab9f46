package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;

import java.util.Arrays;

/**
 * Holds a secret in memory XORed with a random 16-byte key, so that the
 * plain value is not kept as such. Secrets of any length are accepted;
 * longer ones are padded to whole 16-byte blocks.
 */
public final class Boojum {

    private byte[] cipherText;
    private int length;

    // counts calls of getSecret(); past 100 the stored secret is re-keyed
    private int useCount = 0;

    public Boojum(byte[] input) {
	// random 16-byte key
	byte[] hugeKey = new byte[16];
	try {
	    RadRand.nextBytes(hugeKey);
	}
	// fall back to a time-derived key if the random source fails
	catch (NullPointerException npe) {
	    long time = System.currentTimeMillis();
	    byte[] timeBytes = Util.toBytes(time, 8);
	    for (int i=0; i < hugeKey.length; ++i) {
		byte mixer = (byte) (i*3);
		hugeKey[i] = (byte) (timeBytes[i/2] + mixer);
	    }
	}

	length = input.length;
	// might be bigger than 16, so we better go to work
	byte[] encrypted = null;
	byte[] plainText;
	if (input.length <= 16) {
	    plainText = new byte[16];
	    System.arraycopy(input, 0, plainText, 0, input.length);
	    encrypted = new byte[plainText.length];
	    for (int i = 0; i < plainText.length; i++) {
		encrypted[i] = (byte) (plainText[i] ^ hugeKey[i]);
	    }
	    // so we have the encrypted portion.
	    // We now combine the encrypted and the key in the same array
	    cipherText = new byte[32];
	    System.arraycopy(encrypted, 0, cipherText, 0, encrypted.length);
	    System.arraycopy(hugeKey, 0, cipherText, encrypted.length, hugeKey.length);
	} else {
	    // something larger than 16 bytes
	    int len = input.length;
	    System.out.println(StringDecoder.toString("") + len);
	    plainText = paddedBuffer(len);
	    System.out.println(StringDecoder.toString("") + plainText.length);
	    System.arraycopy(input, 0, plainText, 0, len);
	    encrypted = new byte[plainText.length];
	    final int numBlocks = plainText.length/16;

	    // xor the padded input block by block with the key
	    encrypted = xorBlocks(input, hugeKey);
	    // now put things into position
	    cipherText = new byte[encrypted.length + 16];
	    System.arraycopy(encrypted, 0, cipherText, 0, encrypted.length);
	    System.arraycopy(hugeKey, 0, cipherText, encrypted.length, hugeKey.length);

	    // Clear our own version of the input (delete at least one copy)
	    Arrays.fill(plainText, (byte)0x00);
	}

	Arrays.fill(input, (byte)0x00);
	Arrays.fill(encrypted, (byte)0x00);
	Arrays.fill(hugeKey, (byte)0x00);
    }

    public char[] getSecretChars() {
	return Util.toUTF8Chars(getSecret());
    }

    public byte[] getSecret() {
	byte[] encrypted = new byte[cipherText.length - 16];
	System.arraycopy(cipherText, 0, encrypted, 0, encrypted.length);
	byte[] hugeKey = new byte[16];
	System.arraycopy(cipherText, encrypted.length, hugeKey, 0, hugeKey.length);

	byte[] plain = xorBlocks(encrypted, hugeKey);
	byte[] output = new byte[length];
	System.arraycopy(plain, 0, output, 0, length);

	if (++useCount > 100) {
	    useCount = 0;
	    // re-randomize our internal key; keep it if the random source fails
	    try { RadRand.nextBytes(hugeKey); } catch (NullPointerException npe) { }
	    plain = xorBlocks(output, hugeKey);
	    System.arraycopy(plain, 0, cipherText, 0, plain.length);
	    System.arraycopy(hugeKey, 0, cipherText, plain.length, hugeKey.length);
	}

	Arrays.fill(encrypted, (byte)0x00);
	Arrays.fill(hugeKey, (byte)0x00);
	Arrays.fill(plain, (byte)0x00);
	return output;
    }

    public void clear() {
	Arrays.fill(cipherText, (byte)3);
	length = 0;
    }

    private final byte[] paddedBuffer(int size) {
	int len = (size + 16 - 1) / 16;
	len = len << 4;
	if (len == 0) {
	    len = 16;
	}
	return new byte[len];
    }

    /**
     * XORs the input, zero-padded to whole 16-byte blocks, with the
     * 16-byte key.
     */
    private final byte[] xorBlocks(byte[] input, byte[] xor) {
	byte[] plainText = paddedBuffer(input.length);
	int len = plainText.length;
	System.arraycopy(input, 0, plainText, 0, input.length);
	byte[] output = new byte[len];

	// do the first block
	for (int i = 0; i < 16; ++i) {
	    output[i] = (byte) (plainText[i] ^ xor[i]);
	}

	int numBlocks = plainText.length/16;
	if (numBlocks > 0) {
	    int pos = 16;
	    for (int b = 1; b < numBlocks; ++b) {
		for (int i = 0; i < 16; ++i) {
		    output[pos] = (byte) (plainText[pos] ^ xor[i]);
		    ++pos;
		}
	    }
	}

	Arrays.fill(plainText, (byte)0x00);
	return output;
    }

    public static void main(String[] args) {
	try {
	    if (args.length == 0) {
		System.err.println(StringDecoder.toString(""));
		System.exit(1);
	    }
	    byte[] input = args[0].getBytes();
	    Boojum h = new Boojum(input);
	    h.printSecrets();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private final void printSecrets() throws Exception {
	for (int i = 0; i < 200; ++i) {
	    System.out.println(Util.toUTF8(getSecret()));
	    System.out.println(Util.toUTF8(getSecret()));
	}
	clear();
    }

    protected void finalize() {
	clear();
    }
}
