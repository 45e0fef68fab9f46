/*
 * Builds RADIUS requests, sends them from one socket to one server and checks the replies. The
 * public request methods copy the caller's list, add the credentials and pass it to send(), which
 * assigns the identifier, adds State and Message-Authenticator, lays out the header and computes
 * the authenticators. sendRawPacket() then transmits and waits; it stores the request for retry(),
 * clears the last reply and error, and on a valid reply loads the attributes and keeps the State
 * of an Access-Challenge. identifier, state, the MS-CHAP V2 values and the socket are shared
 * across calls, so requests on one instance run one after another.
 */
package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;
import com.calvilin.radserver3.module.ClientModule;
import com.calvilin.radserver3.module.RADIUSModuleException;
import com.calvilin.radserver3.radutil.HMAC_MD5;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;
import com.calvilin.radserver3.radutil.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;

/**
 * A RADIUS client over UDP. Each request gets a new identifier; the return value of
 * a request is the code of the reply, or 0 if the reply was not valid (see
 * {@link #getErrorString()}); a timeout throws ClientReceiveException. The client
 * does not retry by itself: see {@link #retry()} and {@link #reset()}.
 * An Access-Request after an Access-Challenge carries the State of the challenge.
 */
public final class RADIUSClient {
   private InetAddress host;
   private int port;   // 0: 1812, 1813 or 3799 by the code of the request
   private byte[] secret;
   private int timeout;
   /**
    * reset() replaces it, and its timeout bounds each single receive.
    */
   private DatagramSocket socket;
   /**
    * Starts at a random octet and is advanced once per request, wrapping from 255 to 0.
    */
   private int identifier;
   private byte[] request;
   private AttributeList reply = new AttributeList();
   /**
    * The State of the last Access-Challenge, or null; any other valid reply clears it.
    */
   private byte[] state;
   /**
    * Either 0, or the error set by fail(): 1 for a bad length, 2 for a bad authenticator, 3 for a
    * bad attribute.
    */
   private int error;
   private String errorString = "";
   private boolean debug;
   private PrintStream log = System.out;
   // MS-CHAP V2 values of the last createMSCHAP2, to check the reply
   private byte[] authChallenge, peerChallenge, ntResponse;

   public RADIUSClient(String host, int port, String secret, int timeoutMs)
      throws SocketException, UnknownHostException {
      this(InetAddress.getByName(host), port, Util.toUTF8(secret), timeoutMs);
   }

   public RADIUSClient(InetAddress host, int port, String secret, int timeoutMs) throws SocketException {
      this(host, port, Util.toUTF8(secret), timeoutMs);
   }

   /**
    * @throws SocketException if no socket can be opened, or the random number
    *         generator cannot be started
    */
   public RADIUSClient(InetAddress host, int port, byte[] secret, int timeoutMs) throws SocketException {
      try {
         // RadRand supplies the identifiers, authenticators, salts and challenges, so it must
         // start before anything else.
         RadRand.start();
      }
      catch (RADIUSException e) {
         throw new SocketException(e.getMessage());
      }
      this.host = host;
      this.port = port;
      this.secret = secret;
      this.timeout = timeoutMs;
      identifier = RadRand.nextUnsignedByte();
      // reset() opens the first socket with the timeout.
      reset();
   }

   /**
    * Registers a dictionary for the attribute names of the debug output.
    */
   public void addDictionary(RADIUSDictionary dictionary) {
      Dict.addDictionary(dictionary);
   }

   public void setDebug(boolean debug) {
      this.debug = debug;
   }

   /**
    * @param file  the file the debug output is appended to
    */
   public void setDebug(boolean debug, String file) throws IOException {
      this.debug = debug;
      // The stream appends and flushes on each println, so every line reaches the file at once.
      log = new PrintStream(new FileOutputStream(file, true), true);
   }

   public boolean getDebugIndicator() {
      return debug;
   }

   public void logToDebug(String message) {
      if (debug) {
         log.println(message);
      }
   }

   /**
    * Sends an Access-Request with User-Name and the hidden User-Password (PAP).
    */
   public int authenticate(String user, String password, AttributeList attrs)
      throws ClientSendException, ClientReceiveException {
      AttributeList list = new AttributeList(attrs);
      // nextAuthenticator comes first because the hidden password depends on this authenticator,
      // which send() then puts in the header.
      byte[] auth = nextAuthenticator();
      list.addAttribute(1, user);
      list.addAttribute(2, RADIUSEncrypt.encrypt(Util.toUTF8(password), secret, auth));
      return send(1, list, auth);
   }

   /**
    * Sends an Access-Request with a CHAP-Password over the Request Authenticator.
    */
   public int authenticate(byte[] password, AttributeList attrs)
      throws ClientSendException, ClientReceiveException {
      AttributeList list = new AttributeList(attrs);
      byte[] auth = nextAuthenticator();
      MessageDigest md5 = MD5Digest.get();
      // The identifier is read after nextAuthenticator advanced it, so the CHAP ID in chap[0] and
      // in the hash equals the packet's identifier; the hash is MD5 of the ID, the password and
      // the authenticator.
      md5.update((byte)identifier);
      md5.update(password);
      md5.update(auth);
      byte[] chap = new byte[17];
      chap[0] = (byte)identifier;
      System.arraycopy(md5.digest(), 0, chap, 1, 16);
      list.addAttribute(3, chap);
      return send(1, list, auth);
   }

   /**
    * Sends an Access-Request with the attributes as they are.
    */
   public int authenticate(AttributeList attrs) throws ClientSendException, ClientReceiveException {
      return send(1, new AttributeList(attrs), nextAuthenticator());
   }

   /**
    * Sends a ready-made packet; the reply is checked against its authenticator.
    */
   public int authenticate(byte[] rawPacket) throws ClientSendException, ClientReceiveException {
      return sendRawPacket(rawPacket);
   }

   /**
    * @return the code of the reply: 5 for an Accounting-Response
    */
   public int accounting(AttributeList attrs) throws ClientSendException, ClientReceiveException {
      // A null authenticator makes send() compute it from the finished packet.
      return send(4, new AttributeList(attrs), null);
   }

   /**
    * Sends a Disconnect-Request (40) or CoA-Request (43).
    */
   public int dmcoa(int code, AttributeList attrs) throws ClientSendException, ClientReceiveException {
      return send(code, new AttributeList(attrs), null);
   }

   /**
    * Adds MS-CHAP-Challenge and MS-CHAP-Response (RFC 2548 2.1.3) to the list.
    */
   public void createMSCHAP(byte[] password, AttributeList attrs) throws RADIUSException {
      byte[] challenge = RadRand.nextBytes(new byte[8]);
      // The layout is the identifier, the flags, 24 zero octets for the LM-Response, then the
      // 24-octet NT-Response at offset 26, 50 octets in all.
      byte[] response = new byte[50];
      response[0] = (byte)identifier;
      response[1] = 1; // use the NT-Response
      System.arraycopy(new MSChap().NtChallengeResponse(challenge, password, false), 0, response, 26, 24);
      addMicrosoft(attrs, 11, challenge);
      addMicrosoft(attrs, 1, response);
   }

   /**
    * Adds MS-CHAP-Challenge and MS-CHAP2-Response (RFC 2548 2.3.2) to the list.
    */
   public void createMSCHAP2(byte[] user, byte[] password, AttributeList attrs) throws RADIUSException {
      // The challenges and the NT-Response stay in fields so cmpMSCHAP2 can check the reply
      // against them; a later call replaces them.
      authChallenge = RadRand.nextBytes(new byte[16]);
      peerChallenge = RadRand.nextBytes(new byte[16]);
      ntResponse = new MSChapV2().GenerateNTResponse(authChallenge, peerChallenge, user, password, false);
      // The same 50-octet layout, with the peer challenge at 2..17 and eight zero reserved octets
      // before the NT-Response at 26.
      byte[] response = new byte[50];
      response[0] = (byte)identifier;
      System.arraycopy(peerChallenge, 0, response, 2, 16);
      System.arraycopy(ntResponse, 0, response, 26, 24);
      addMicrosoft(attrs, 11, authChallenge);
      addMicrosoft(attrs, 25, response);
   }

   /**
    * @return true if the MS-CHAP2-Success of the reply proves that the server knows
    *         the password of the last createMSCHAP2
    */
   public boolean cmpMSCHAP2(byte[] user, byte[] password, AttributeList attrs) throws RADIUSException {
      Attribute[] success = attrs.getVendorSpecific(311, 26);
      // Without an earlier createMSCHAP2 there is nothing to compare against, so the result is
      // false.
      if (success.length == 0 || ntResponse == null) {
         return false;
      }
      byte[] expected = Util.toUTF8(new MSChapV2().GenerateAuthenticatorResponse(password, false, ntResponse,
         peerChallenge, authChallenge, user));
      // Offset 1 skips the identifier octet of MS-CHAP2-Success; only the first such attribute is
      // checked.
      return Util.cmp(expected, 0, success[0].getAttributeData(), 1, expected.length);
   }

   private static void addMicrosoft(AttributeList attrs, int type, byte[] value) {
      VendorSpecific vs = new VendorSpecific(311);
      vs.addAttribute(type, value);
      attrs.addAttribute(vs);
   }

   public Object getModuleInstance(String name, Object arg) throws RADIUSModuleException {
      return new ClientModule().getInstance(name, arg);
   }

   /**
    * @return a new Request Authenticator, for a new identifier
    */
   private byte[] nextAuthenticator() {
      // Example: 255 becomes 0. Access-Requests advance the identifier here, so send() does not
      // advance it again.
      identifier = (identifier + 1) & 0xFF;
      return RadRand.nextBytes(new byte[16]);
   }

   /**
    * Builds and sends a request.
    *
    * @param auth  the Request Authenticator, or null to compute it from the packet
    *              (Accounting and Disconnect/CoA requests, with a new identifier)
    */
   private int send(int code, AttributeList list, byte[] auth) throws ClientSendException, ClientReceiveException {
      if (auth == null) {
         identifier = (identifier + 1) & 0xFF;
      }
      // Only an Access-Request carries the remembered State, and a State already in the list is
      // kept.
      if (code == 1 && state != null && !list.exists(24)) {
         list.addAttribute(24, state);
      }
      // Either an EAP-Message or a Message-Authenticator means one is sent; any old
      // Message-Authenticator is replaced by 16 zero octets for the HMAC.
      boolean signed = list.exists(79) || list.exists(80);
      if (signed) {
         list.deleteAll(80);
         list.addAttribute(80, new byte[16]);
      }
      byte[] attrs = list.createRadiusAttributeBlock();
      byte[] packet = new byte[20 + attrs.length];
      packet[0] = (byte)code;
      packet[1] = (byte)identifier;
      // The length is big-endian in octets 2 and 3: 20 header octets plus the attributes, so 38
      // attribute octets give 0x00, 0x3A.
      packet[2] = (byte)(packet.length >> 8);
      packet[3] = (byte)packet.length;
      // With a null auth the header keeps 16 zero octets here until the MD5 below fills them.
      if (auth != null) {
         System.arraycopy(auth, 0, packet, 4, 16);
      }
      System.arraycopy(attrs, 0, packet, 20, attrs.length);
      // The HMAC is computed before the MD5 of accounting and Disconnect/CoA requests, because
      // that MD5 covers the finished Message-Authenticator.
      if (signed) {
         // RFC 3579 3.2: HMAC-MD5 of the packet with a zero Message-Authenticator
         HMAC_MD5 hmac = HMAC_MD5.get();
         try {
            hmac.init(secret.clone()); // TempSecretKey clears the array it is given
         }
         catch (InvalidKeyException e) {
            throw new ClientSendException(e.getMessage());
         }
         // The value starts 22 octets past the attribute's position: 20 header octets plus its
         // type and length octets.
         System.arraycopy(hmac.doFinal(packet), 0, packet, 22 + list.findPosition(80), 16);
      }
      if (auth == null) {
         // RFC 2866 3, RFC 5176 3.5: MD5 of the packet with a zero authenticator, and the secret
         MessageDigest md5 = MD5Digest.get();
         md5.update(packet);
         System.arraycopy(md5.digest(secret), 0, packet, 4, 16);
      }
      return sendRawPacket(packet);
   }

   /**
    * Sends a packet and waits for the reply with its identifier from the server.
    *
    * @return the code of the reply, or 0 if it is not valid
    */
   public int sendRawPacket(byte[] packet) throws ClientSendException, ClientReceiveException {
      request = packet;
      reply = new AttributeList();
      error = 0;
      errorString = "";
      int code = packet[0];
      // A port of 0 is chosen by code: 4 goes to ACCT_PORT, 40 or 43 to DMCOA_PORT, and anything
      // else to AUTH_PORT.
      int to = port != 0 ? port : code == 4 ? RADIUSServer.ACCT_PORT : code == 40 || code == 43 ? RADIUSServer.DMCOA_PORT : RADIUSServer.AUTH_PORT;
      dump("sent to " + host.getHostAddress() + ":" + to, packet, packet.length);
      try {
         socket.send(new DatagramPacket(packet, packet.length, host, to));
      }
      catch (IOException e) {
         throw new ClientSendException(e.getMessage());
      }
      // 4096 octets is the largest RADIUS packet; a longer datagram is cut off.
      byte[] buf = new byte[4096];
      DatagramPacket dp = new DatagramPacket(buf, buf.length);
      do {
         try {
            socket.receive(dp);
         }
         catch (SocketTimeoutException e) {
            throw new ClientReceiveException("no reply from " + host.getHostAddress() + ":" + to + " in "
               + timeout + " ms");
         }
         catch (IOException e) {
            throw new ClientReceiveException(e.getMessage());
         }
      }
      while (!host.equals(dp.getAddress()) || dp.getPort() != to || dp.getLength() < 20 || buf[1] != packet[1]);

      int length = (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
      dump("received", buf, dp.getLength());
      // Example: a 30-octet datagram whose header says 40 fails with error 1, and octets past a
      // shorter Length are ignored.
      if (length < 20 || length > dp.getLength()) {
         return fail(1, "bad length " + length + " of a " + dp.getLength() + " octet reply");
      }
      byte[] auth = new byte[16];
      // The Response Authenticator is hashed over the Request Authenticator taken from the packet
      // that was sent.
      System.arraycopy(packet, 4, auth, 0, 16);
      if (!checkAuthenticator(buf, length, auth, secret)) {
         return fail(2, "bad Response Authenticator");
      }
      try {
         reply.loadRadiusAttributes(buf, 20, length - 20, true);
      }
      catch (ArrayIndexOutOfBoundsException e) {
         return fail(3, "bad attribute in the reply");
      }
      // State is kept only from an Access-Challenge (11); any other valid reply drops it, while a
      // failed reply leaves it as it was.
      state = buf[0] == 11 ? reply.getBinaryAttribute(24) : null;
      logToDebug(reply.toString());
      // The code is masked so that codes above 127 do not come out negative.
      return buf[0] & 0xFF;
   }

   private int fail(int error, String message) {
      this.error = error;
      errorString = message;
      // The partly loaded attributes are dropped, so after a failure getAttributes() returns an
      // empty list.
      reply = new AttributeList();
      logToDebug(message);
      return 0;
   }

   private void dump(String what, byte[] packet, int length) {
      if (debug) {
         log.println(new PacketType().getName(packet[0] & 0xFF) + " id " + (packet[1] & 0xFF) + " " + what + ", "
            + length + " octets");
         log.print(new ByteIterator(packet, false).dump(0, length));
      }
   }

   /**
    * Sends the last request again, unchanged.
    */
   public int retry() throws ClientSendException, ClientReceiveException {
      // The identifier and the authenticators stay as they were, so the reply check uses the same
      // Request Authenticator.
      return sendRawPacket(request);
   }

   /**
    * Prepares for a new request after a failure: clears the error and opens a new
    * socket, so that a late reply to an earlier request is not taken.
    */
   public void reset() throws SocketException {
      close();
      // The no-argument socket binds a fresh ephemeral port.
      socket = new DatagramSocket();
      socket.setSoTimeout(timeout);
      error = 0;
      errorString = "";
   }

   public void close() {
      if (socket != null) {
         socket.close();
      }
   }

   /**
    * @return the attributes of the last reply
    */
   public AttributeList getAttributes() {
      return reply;
   }

   /**
    * @return 0, or a number above 0 if the last reply was not valid
    */
   public int getError() {
      return error;
   }

   public String getErrorString() {
      return errorString;
   }

   /**
    * Checks the Response Authenticator of a reply (RFC 2865 3): MD5 of Code, Identifier,
    * Length, the Request Authenticator, the attributes and the secret.
    *
    * @param length  the length of the reply in the packet
    */
   public static boolean checkAuthenticator(byte[] packet, int length, byte[] requestAuthenticator, byte[] secret) {
      MessageDigest md5 = MD5Digest.get();
      md5.update(packet, 0, 4);
      md5.update(requestAuthenticator);
      // Only length - 20 attribute octets are hashed, so padding after Length does not count.
      md5.update(packet, 20, length - 20);
      md5.update(secret);
      return Util.cmp(md5.digest(), 0, packet, 4, 16);
   }
}
