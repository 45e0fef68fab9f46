/*
 * Runs the server side of a LEAP exchange carried as EAP in RADIUS attribute 79, one request per
 * call to process. A step counter moves from 1 to 3 to 5: step 1 answers EAP-Start with an
 * identity request, or checks the client identity and sends a random challenge; step 3 checks the
 * client's 24-byte response against the password; step 5 answers the client's own challenge and
 * returns an encrypted session key in a Cisco vendor-specific attribute with Access-Accept.
 * Credentials must be set before process runs.
 */
package com.calvilin.radserver3.module.leap;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AccessRejectException;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.AuthInfo;
import com.calvilin.radserver3.Cisco;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.MSChap;
import com.calvilin.radserver3.RADIUSEncrypt;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.VendorSpecific;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.Util;

import java.security.MessageDigest;

public class Leap {

    private static final byte[] prefixBytes = Util.toUTF8(StringDecoder.toString(""));

    public static final int SEND_SUCCESS = 7;

    /**
     * Written as the first payload byte of every packet built by LEAPPacket.setLEAPData.
     */
    public static final byte LEAPVersion = 1;

    private byte[] password;
    private int packetIdentifier;
    private byte[] leapIdentity;
    private byte[] userNameBytes;
    private int state;
    private MSChap chap = new MSChap();
    private String identityRequestMessage = StringDecoder.toString("");
    private byte[] challenge;
    private byte[] expectedResponse;
    /**
     * Holds 1, 3 or 5 and is changed only by process; any other value makes process return false.
     */
    private int step;

    public Leap() throws RADIUSException {
        step = 1;
    }

    protected void setState(int state) {
        this.state = state;
    }

    protected int getState() {
        return state;
    }

    protected void setCredentials(String userName, String leapIdentity, byte[] password)
        throws EAPException {
        // A null or empty user name is rejected; the LEAP identity defaults to the user name
        // bytes, and a null password becomes an empty array.
        if ((userName == null) || (userName.length() == 0)) {
            throw new EAPException(StringDecoder.toString(""));
        }
        userNameBytes = Util.toUTF8(userName);
        if (leapIdentity == null) {
            this.leapIdentity = userNameBytes;
        } else {
            this.leapIdentity = Util.toUTF8(leapIdentity);
        }

        this.password = (password == null) ? new byte[0] : password;
    }

    public void setIdentityRequestMessage(String message) {
        identityRequestMessage = message;
    }

    public boolean process(AuthInfo authInfo) throws EAPException, AccessRejectException {
        AttributeList attributes = authInfo.getRequestAttributeList();

        if (!attributes.exists(79)) {
            throw new EAPException(StringDecoder.toString(""));
        }
        LEAPPacket leapPacket = new LEAPPacket(attributes);
        leapPacket.getCode();

        // In step 1 the incoming identifier is adopted; in later steps it must equal the
        // identifier the server last sent, else the client gets an EAP failure and the request is
        // rejected.
        if (step == 1) {
            packetIdentifier = leapPacket.getPacketIdentifier();
        } else if (packetIdentifier != leapPacket.getPacketIdentifier()) {
            authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
            throw new AccessRejectException(StringDecoder.toString("") + packetIdentifier
                + StringDecoder.toString("") + leapPacket.getPacketIdentifier());
        }

        // Identifiers wrap at one byte: a step-1 request numbered 7 gets a challenge numbered 8,
        // which the next packet must carry; a request numbered 255 gets a reply numbered 0.
        packetIdentifier = (packetIdentifier + 1) & 0xFF;
        switch (step) {
            case 1:
                // EAP-Start leaves step at 1, so the identifier is adopted again from the client's
                // identity packet.
                if (leapPacket.isEAPStart()) {
                    authInfo.setResponseAttributes(leapPacket.createIdentityRequest(packetIdentifier,
                        Util.toUTF8(identityRequestMessage)));
                    authInfo.setAccessChallenge();
                    return false;
                }

                if (!leapPacket.isIdentity()) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new AccessRejectException(StringDecoder.toString("")
                        + leapPacket.getCodeName());
                }

                byte[] clientIdBytes = leapPacket.getIdentityBytes();
                // The client identity is accepted if it equals the configured identity, or if the
                // offset comparison starting at index 2 of the configured identity matches.
                if (!Util.cmp(leapIdentity, clientIdBytes)
                    && !Util.cmp(leapIdentity, 2, clientIdBytes, 0, clientIdBytes.length)) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new AccessRejectException(StringDecoder.toString("")
                        + Util.toUTF8(clientIdBytes) + StringDecoder.toString("")
                        + Util.toUTF8(leapIdentity));
                }

                // Kept in a field because step 3 checks the response against it and step 5 mixes
                // it into the session key.
                challenge = MSChap.createChallenge();
                LEAPPacket challengeResponse = new LEAPPacket(packetIdentifier,
                    1, challenge, leapIdentity);
                authInfo.setResponseAttributes(challengeResponse.toServerAttributeList());
                authInfo.setAccessChallenge();
                step = 3;
                return false;
            case 3:
                if (leapPacket.getCode() != 2) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new AccessRejectException(StringDecoder.toString("")
                        + leapPacket.getCodeName() + StringDecoder.toString(""));
                }

                if (leapPacket.getType() != 17) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new EAPException(StringDecoder.toString("")
                        + leapPacket.getTypeName());
                }

                byte[] response = leapPacket.getLEAPData();
                // Only the first 24 bytes are compared, so anything after the response, such as a
                // name, is ignored.
                if (response.length > 24) {
                    byte[] neededData = new byte[24];
                    System.arraycopy(response, 0, neededData, 0, 24);
                    response = neededData;
                }

                try {
                    // Kept for the session key calculation in step 5.
                    expectedResponse = chap.NtChallengeResponse(challenge, password, false);
                } catch (RADIUSException e) {
                    throw new AccessRejectException(StringDecoder.toString("") + e.getMessage());
                }
                if (!Util.cmp(response, expectedResponse)) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new AccessRejectException(StringDecoder.toString("") + Util.toHexString(response));
                }

                // The EAP success still goes out as an Access-Challenge because the client must
                // send its own challenge next.
                authInfo.setResponseAttributes(leapPacket.createSuccess(packetIdentifier));
                authInfo.setAccessChallenge();

                step = 5;
                return false;
            case 5:
                // Step 5 expects the client to send an EAP Request (code 1) of type 17 carrying
                // its challenge; only its first 8 bytes are used.
                if (leapPacket.getCode() != 1) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new AccessRejectException(StringDecoder.toString("")
                        + leapPacket.getCodeName() + StringDecoder.toString(""));
                }

                if (leapPacket.getType() != 17) {
                    authInfo.setResponseAttributes(leapPacket.createFailure(packetIdentifier));
                    throw new AccessRejectException(StringDecoder.toString("")
                        + leapPacket.getCodeName() + StringDecoder.toString(""));
                }

                byte[] apChallenge = leapPacket.getLEAPData();
                if (apChallenge.length > 8) {
                    byte[] neededData = new byte[8];
                    System.arraycopy(apChallenge, 0, neededData, 0, 8);
                    apChallenge = neededData;
                }

                // The password is hashed twice, and the hash of the hash both answers the client
                // challenge and seeds the session key.
                byte[] passwordHash = chap.NtPasswordHash(chap.toUnicode(password));
                byte[] HashNtPasswordHash = chap.HashNtPasswordHash(passwordHash);
                byte[] apResponse = null;
                try {
                    apResponse = chap.ChallengeResponse(apChallenge, HashNtPasswordHash);
                } catch (RADIUSException e) {
                    throw new AccessRejectException(StringDecoder.toString("") + e.getMessage());
                }

                byte[] digest = new byte[16];
                // The key is MD5 over, in this order, the hash of the password hash, the client
                // challenge, the server's answer to it, the server challenge and the client's
                // response; changing the order changes the key.
                MessageDigest md5 = MD5Digest.get();
                md5.update(HashNtPasswordHash);
                md5.update(apChallenge);
                md5.update(apResponse);
                md5.update(challenge);
                md5.update(expectedResponse);
                byte[] sessionKey = md5.digest();
                System.arraycopy(sessionKey, 0, digest, 0, 16);

                // The 16-byte key is salt-encrypted with the RADIUS shared secret and the request
                // authenticator before it is placed in the attribute.
                byte[] encodedKey = RADIUSEncrypt.saltEncode(digest, authInfo.getSecret(),
                    authInfo.getAuthenticator());

                VendorSpecific vs = new VendorSpecific(Cisco.VENDORID);
                // Sized as 17 bytes plus the encoded key; prefixBytes is copied first and the key
                // directly after it.
                byte[] avPairValue = new byte[17 + encodedKey.length];
                System.arraycopy(prefixBytes, 0, avPairValue, 0, prefixBytes.length);
                System.arraycopy(encodedKey, 0, avPairValue, prefixBytes.length, encodedKey.length);
                Attribute vsattr = new Attribute(Cisco.Cisco_AVPair, avPairValue);
                vs.addAttribute(vsattr);

                // The final LEAP packet is an EAP Response (code 2) carrying the server's answer
                // to the client challenge.
                LEAPPacket keyPacket = new LEAPPacket(packetIdentifier, 2,
                    apResponse, leapIdentity);

                AttributeList responseAttributes = new AttributeList();
                responseAttributes.addAttribute(vs.getAttribute());
                responseAttributes.mergeAttributes(keyPacket.toServerAttributeList());

                authInfo.setResponseAttributes(responseAttributes);
                authInfo.setAccessAccept();

                // Returning true tells LEAPImpl the exchange is complete, so it moves to state 3.
                return true;
        }
        return false;
    }

}
