/*
 * Holds raw secret bytes, given directly or as characters turned into UTF-8, in a Boojum as a
 * SecretKey. Equality checks the cached hash first and then the bytes, and finalize clears the
 * held secret.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;

import java.util.Arrays;

import javax.crypto.SecretKey;

public class TempSecretKey implements SecretKey {

	private Boojum secret;
	private int    hashCache = 0;
	
	public TempSecretKey (byte[] b) {
		secret = new Boojum(b);
	}
	public TempSecretKey (char[] c) {
		secret = new Boojum(Util.toUTF8(c));
	}
	public String getAlgorithm() {
		return StringDecoder.toString("");
	}
	public byte[] getEncoded() {
		return secret.getSecret();
	}
	public String getFormat() {
		return StringDecoder.toString("");
	}
	public boolean equals(Object o) {
		if (o instanceof TempSecretKey && o.hashCode() == hashCode()) {
			byte[] comparison = ((TempSecretKey) o).secret.getSecret();
			byte[] immanence  = secret.getSecret();
			// The arrays returned by getSecret are zeroed once compared.
			boolean answer = Util.cmp(comparison, immanence);
			Arrays.fill(comparison, (byte) 0);
			Arrays.fill(immanence, (byte) 0);
			return answer;
		} else return false;
	}
	/**
	 * Sums token[i] * 31^(length-1-i) over unsigned bytes, finding each power by
	 * square-and-multiply; bytes {1, 2} give 1*31+2 = 33. The result is cached in hashCache.
	 */
	public int hashCode() {
		if (hashCache == 0) {
			byte[] token = secret.getSecret();
			int length = token.length;
			for (int i = 0; i < length; i++) {
				int result = 1;
				int factor = 31;
				int q      = length - i - 1;
				while (q > 0) {
					if ((q & 0x1) == 1) {
						result *= factor;
						q -= 1;
					}
					factor *= factor;
					q >>>= 1;
				}
				hashCache += (token[i] & 0xFF) * result;
			}
		}
		return hashCache;
	}

	public String toString() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.toString("")).append(hashCode()).append(StringDecoder.toString(""));
		sb.append(StringDecoder.toString("")).append(getFormat());
		sb.append(StringDecoder.toString("")).append(getAlgorithm());
		return sb.toString();

	}
	
	protected void finalize() 
	{
		// Clears the Boojum when the object is finalized.
		if (secret != null)
			secret.clear();
	} 
	

}
