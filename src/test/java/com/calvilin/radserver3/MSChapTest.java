/*
 * Checks MSChap and MSChapV2 against the worked examples in RFC 2759 and RFC 3079. The password,
 * its NT hash, the hash of that hash, the NT response and the authenticator response are checked
 * in turn, then the master key and send key. The same responses must come from a stored NT hash
 * with a domain-prefixed user, and the LM hash checks the upper-casing of the password.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import com.calvilin.radserver3.radutil.Util;

import java.math.BigInteger;

import org.junit.Test;

/**
 * The examples of RFC 2759 section 9.2 and RFC 3079 section 3.5 (128-bit send key).
 */
public class MSChapTest {

   private static final byte[] AUTH_CHALLENGE = hex("5B5D7C7D7B3F2F3E3C2C602132262628");
   private static final byte[] PEER_CHALLENGE = hex("21402324255E262A28295F2B3A337C7E");
   private static final byte[] USER = Util.toUTF8("User");
   private static final byte[] PASSWORD = Util.toUTF8("clientPass");
   private static final String NT_RESPONSE = "82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF";

   /**
    * The "01" prefix keeps leading zero octets and stops BigInteger adding a sign byte, and the
    * first byte is then dropped. For example, "00FF" becomes {1, 0, -1} and then {0, -1}.
    */
   private static byte[] hex(String s) {
      byte[] b = new BigInteger("01" + s, 16).toByteArray();
      return java.util.Arrays.copyOfRange(b, 1, b.length);
   }

   @Test
   public void rfc2759ExampleAndMasterKey() throws RADIUSException {
      MSChapV2 chap = new MSChapV2();
      // The password is turned into Unicode before hashing.
      byte[] hash = chap.NtPasswordHash(chap.toUnicode(PASSWORD));
      assertEquals("44EBBA8D5312B8D611474411F56989AE", Util.toHexString(hash));
      byte[] hashHash = chap.HashNtPasswordHash(hash);
      assertEquals("41C00C584BD2D91C4017A2A12FA59F3F", Util.toHexString(hashHash));

      // The false flag means that PASSWORD is the clear-text password.
      byte[] ntResponse = chap.GenerateNTResponse(AUTH_CHALLENGE, PEER_CHALLENGE, USER, PASSWORD, false);
      assertEquals(NT_RESPONSE, Util.toHexString(ntResponse));
      assertEquals("S=407A5589115FD0D6209F510FE9C04566932CDA56",
            chap.GenerateAuthenticatorResponse(PASSWORD, false, ntResponse, PEER_CHALLENGE, AUTH_CHALLENGE, USER));

      // The master key is derived from the hash of the NT hash and the NT response, as in RFC
      // 3079.
      byte[] masterKey = chap.getMasterKey(hashHash, ntResponse);
      assertEquals("FD982C0A01EF01EEF23CFF82CD8C8057", Util.toHexString(masterKey));
      // A 16-octet start key gives the 128-bit send key of the RFC example.
      assertEquals("8B7CDC149B993A1BA118CB153F56DCCB",
            Util.toHexString(chap.getAsymmetricStartKey(masterKey, 16, true, true)));
   }

   @Test
   public void storedNtHashAndDomainPrefixGiveTheSameResponses() throws RADIUSException {
      MSChapV2 chap = new MSChapV2();
      byte[] hash = hex("44EBBA8D5312B8D611474411F56989AE");
      byte[] domainUser = Util.toUTF8("DOMAIN\\User");
      // The true flag passes the stored NT hash in place of the password, and the result must
      // match the clear-text case.
      byte[] ntResponse = chap.GenerateNTResponse(AUTH_CHALLENGE, PEER_CHALLENGE, domainUser, hash, true);
      assertEquals(NT_RESPONSE, Util.toHexString(ntResponse));
      // The "DOMAIN\" prefix must make no difference to either response.
      assertEquals("S=407A5589115FD0D6209F510FE9C04566932CDA56",
            chap.GenerateAuthenticatorResponse(hash, true, ntResponse, PEER_CHALLENGE, AUTH_CHALLENGE, domainUser));
   }

   @Test
   public void lmHashUpperCasesThePassword() throws RADIUSException {
      // The expected value is the hash of the upper-cased password.
      assertEquals("E52CAC67419A9A224A3B108F3FA6CB6D",
            Util.toHexString(new MSChap().LmPasswordHash(Util.toUTF8("password"))));
   }
}
