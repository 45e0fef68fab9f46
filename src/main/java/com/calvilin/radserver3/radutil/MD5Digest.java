/*
 * Static factory for MessageDigest instances with a 16-byte output, looked up by algorithm name
 * through the default providers or a given one. When the algorithm is unavailable, both methods
 * return null, and only the first writes the message to standard error.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.A;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class MD5Digest {
	public final static int DIGEST_LENGTH = 16;

  public static MessageDigest get() {
    try {
      return MessageDigest.getInstance(A.toString(""));
    }
    catch(NoSuchAlgorithmException x) {
      System.err.println(A.toString("") + x.getMessage());
      return null;
    }
  }

  public static MessageDigest get(Provider p) {
    try {
      return MessageDigest.getInstance(A.toString(""), p);
    }
    catch(NoSuchAlgorithmException x) {
      return null;
    }
  }
}
