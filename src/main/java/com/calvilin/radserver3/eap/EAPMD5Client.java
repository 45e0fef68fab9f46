/*
 * Runs the client side of an EAP-MD5 login over RADIUS as a small state machine. Each pass of the
 * authenticate loop first builds the reply for the current state, sends it, then reads the
 * server's EAP packet and picks the next state from it. State 1 sends the identity, 3 waits for a
 * challenge, 2 answers a non-MD5 request with a NAK, 4 answers the MD5 challenge and 5 reads the
 * final result. The state, NAK count and packet identifier are fields, so they carry across loop
 * passes.
 */
package com.calvilin.radserver3.eap;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.PacketType;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;

/**
 * Authenticates a password using EAP-MD5.
 */
public final class EAPMD5Client extends EAPClient {
  /**
   * Flag indicating no state has been set.
   */
  public static final int NO_STATE = 0;
  /**
   * Starts at 1 so the first pass sends the identity response; a finished exchange sets it to
   * NO_STATE.
   */
  private int                state     = 1;
  private byte[]             identity;
  private int                nakCount  = 0;
  /**
   * Identifier of the last EAP packet received, echoed in the next response; 0 for the opening
   * identity response.
   */
  int                        packetIdentifier;
  protected MessageDigest    digest;

  public EAPMD5Client(RADIUSClient client, AttributeList attributes)
      throws EAPException {
    super(client, attributes);
    packetIdentifier = 0;
    digest = MD5Digest.get();
    // Attribute 1 is the RADIUS User-Name; an absent or empty name makes construction fail with
    // EAPException.
    identity = attributes.getBinaryAttribute(1);
    if (identity == null || identity.length == 0) {
      throw new EAPException(StringDecoder
          .toString(""));
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calvilin.radserver3.eap.EAPClient#authenticate(byte[])
   */
  public boolean authenticate(byte[] password) throws EAPException {
    int pt = 0;
    EAPPacket eapClientPacket = null;
    AttributeList response = null;
    EAPPacket eapServerPacket = null;
    while (true) {
      if (radiusClient.getDebugIndicator()) {
        radiusClient.logToDebug(StringDecoder.toString("")
            + describeState());
      }

      switch (state) {
      case 1:
        eapClientPacket = new EAPPacket();
        response = eapClientPacket.createIdentityResponse(packetIdentifier,
            identity);
        if (radiusClient.getDebugIndicator()) {
          radiusClient.logToDebug(StringDecoder.toString("")
              + Util.toUTF8(identity)
              + "");
        }
        state = 3;
        break;

      case 2:
        if (radiusClient.getDebugIndicator()) {
          radiusClient.logToDebug(StringDecoder.toString("")
              + describeState());
        }
        // One NAK is allowed; a second non-MD5 request raises nakCount to 2 and throws, so the
        // exchange cannot keep swapping NAKs.
        if (++nakCount > 1) {
          throw new EAPException(StringDecoder
              .toString(""));
        }
        // NAK proposing EAP-MD5 (type 4)
        byte[] md5Type = {4};
        response = new EAPPacket().createNAKResponse(eapServerPacket
            .getPacketIdentifier(), md5Type);
        state = 3;
        break;

      case 4:
        byte[] challengeData = eapServerPacket.getData();
        // The first data byte is the challenge length, read unsigned; data {16, c0..c15} yields a
        // 16-byte challenge.
        int len = challengeData[0] & 0xFF;
        byte[] challenge = new byte[len];
        System.arraycopy(challengeData, 1, challenge, 0, len);
        response = buildMd5Response(eapServerPacket.getPacketIdentifier(),
            challenge, password);
        state = 5;
        break;

      default:
        break;
      }

      reset();
      // The returned RADIUS packet type decides whether the exchange continues; every other type
      // ends it with false.
      pt = send(response);
      // only Access-Accept (2) and Access-Challenge (11) continue the exchange
      if (pt != 2 && pt != 11) {
        if (radiusClient.getDebugIndicator()) {
          radiusClient.logToDebug(StringDecoder.toString("")
              + new PacketType().getName(pt)
              + StringDecoder.toString(""));
        }
        return false;
      }

      // State attribute
      radiusClient.getAttributes().getAttributeArray(24);

      eapServerPacket = getEAPPacket();
      packetIdentifier = eapServerPacket.getPacketIdentifier();
      if (radiusClient.getDebugIndicator()) {
        radiusClient.logToDebug(StringDecoder.toString("")
            + describeState());
      }

      switch (state) {
      case 3:
        // The type is checked before the code, so any request that is not MD5 gets a NAK rather
        // than an exception.
        if (eapServerPacket.getType() != 4) {
          // not an MD5 challenge, answer with a NAK
          state = 2;
          continue;
        }
        if (eapServerPacket.getCode() != 1) {
          throw new EAPException(StringDecoder
              .toString("")
              + eapServerPacket.getCodeName());
        }
        state = 4;
        continue;

      case 5:
        boolean success = eapServerPacket.isSuccess();
        // Success needs both an EAP Success packet and an Access-Accept; EAP Success carried in an
        // Access-Challenge yields false.
        success = success && (pt == 2);
        state = EAPMD5Client.NO_STATE;
        return success;

      default:
        continue;
      }
    }
  }

  private final AttributeList buildMd5Response(int identifier, byte[] challenge,
      byte[] password) {
    // EAP code 2: Response
    EAPPacket response = new EAPPacket(2, identifier);
    int clen = challenge.length;
    int plen = password.length;
    // The hash input is the identifier byte, then the password, then the challenge; identifier 7,
    // a 3-byte password and a 16-byte challenge give 20 bytes [7, p0..p2, c0..c15].
    byte[] calc = new byte[1 + clen + plen];
    calc[0] = (byte) identifier;
    System.arraycopy(password, 0, calc, 1, plen);
    System.arraycopy(challenge, 0, calc, 1 + plen, clen);
    MessageDigest md5 = MD5Digest.get();
    md5.update(calc);
    byte[] dig = md5.digest();
    // The EAP data is the digest length byte (16 for MD5) followed by the digest, 17 bytes in all.
    byte[] data = new byte[dig.length + 1];
    data[0] = (byte) dig.length;
    System.arraycopy(dig, 0, data, 1, dig.length);
    // EAP type 4: MD5-Challenge
    response.setData(4, data);
    return response.toAttributeList();
  }

  /**
   * Maps the state to a label for the debug log; any state without a case, such as 2, falls to the
   * default branch, which prints it by number.
   */
  private final String describeState() {
    String stateName;
    switch (state) {
    case NO_STATE:
      stateName = StringDecoder.toString("");
      break;

    case 1:
      stateName = StringDecoder
          .toString("");
      break;

    case 3:
      stateName = StringDecoder
          .toString("");
      break;

    case 4:
      stateName = StringDecoder
          .toString("");
      break;

    case 5:
      stateName = StringDecoder
          .toString("");
      break;

    default:
      stateName = StringDecoder.toString("") + state + "";
      break;
    }
    return stateName + "\n";
  }
}
