/*
 * Runs a command-line RADIUS authentication test. parseArgs fills the static fields from the
 * arguments, then main builds a RADIUSClient, adds NAS attributes and picks one authentication
 * scheme by comparing authMethod against fixed strings. Simple schemes call client.authenticate
 * directly. Digest, LEAP, EAP-MD5 and RSA ACE run their own exchanges in helper methods that
 * report success, and main then sets the reply code itself. A shared switch prints the outcome
 * from that code. parseArgs must run first, because every other method reads the static fields it
 * sets.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.PacketType;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSException;
import com.calvilin.radserver3.RADIUSServer;
import com.calvilin.radserver3.auth.digest.client.ClientDigest;
import com.calvilin.radserver3.auth.rsaace.client.RSAACEClient;
import com.calvilin.radserver3.auth.rsaace.client.RSAACEInfo;
import com.calvilin.radserver3.dictionary.DefaultDictionary;
import com.calvilin.radserver3.eap.EAPMD5Client;
import com.calvilin.radserver3.module.LEAPCLIENT;
import com.calvilin.radserver3.module.RADIUSModuleException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class radauth {
	/**
	 * Assigned only in parseArgs; nasIdentifier stays null unless exactly seven arguments are
	 * given.
	 */
	static String host, secret, nasIdentifier, userName, password;
	/**
	 * port falls back to RADIUSServer.AUTH_PORT when the host argument has no colon.
	 */
	static int nasPort, port;
	static String authMethod;
	
	public static void main(String[] args) {
		parseArgs(args);
		
		System.out.println(StringDecoder.toString("")+RadRand.Secure);
		
		RADIUSClient client = null;
		int ret = 0;
		InetAddress localhost = null;
		
		try {
			// A SocketException from construction, or an UnknownHostException from resolving the
			// local host, ends the run with status 1. The local address is needed later for the
			// NAS-IP-Address attribute.
			client = new RADIUSClient (host, port, secret, 10000);
			client.addDictionary(new DefaultDictionary());
			client.setDebug(true);
			localhost = InetAddress.getLocalHost();
		}
		catch (SocketException e) {
			System.err.println(StringDecoder.toString("")+e.getMessage());
			System.exit(1);
		}
		catch (UnknownHostException e) {
			System.err.println(StringDecoder.toString("")+e.getMessage());
			System.exit(1);
		}
		
		System.out.println(StringDecoder.toString(""));
		System.out.println(StringDecoder.toString("")+userName+" "+password);
		System.out.println(StringDecoder.toString("")+host+""+port);
		
		// The byte-array forms are passed to the methods that take raw credentials (MSCHAP,
		// MSCHAP2 and the byte-array authenticate).
		byte[] userNameUTF8 = Util.toUTF8(userName);
		byte[] passwordUTF8 = Util.toUTF8(password);

		try {
			// RADIUS attribute types: 4 NAS-IP-Address, 32 NAS-Identifier, 5 NAS-Port, 1 User-Name
			AttributeList attrs = new AttributeList();
			attrs.addAttribute(4, localhost);
			if (nasIdentifier != null)
				attrs.addAttribute(32, nasIdentifier);
			attrs.addAttribute(5, nasPort);
			System.out.println(StringDecoder.toString("")+attrs);
			
			// Only this branch passes userName to authenticate directly; the other branches append
			// User-Name to attrs themselves before sending.
			if (authMethod.equals(StringDecoder.toString(""))) {
				ret = client.authenticate(userName, password, attrs);
			} 
			else if (authMethod.equals(StringDecoder.toString(""))) {
				attrs.addAttribute(1, userName);
				ret = client.authenticate(passwordUTF8, attrs);
			}
			else if (authMethod.equals(StringDecoder.toString(""))) {
				try {
					// A RADIUSException from building the MSCHAP attributes exits with status 1
					// before anything is sent.
					client.createMSCHAP(passwordUTF8, attrs);
				}
				catch (RADIUSException e) {
					System.out.println(StringDecoder.toString("")+e.getMessage());
					System.exit(1);
				}
				attrs.addAttribute(1, userName);
				ret = client.authenticate(attrs);
			}
			else if (authMethod.equals(StringDecoder.toString(""))) {
				try {
					client.createMSCHAP2(userNameUTF8, passwordUTF8, attrs);
					attrs.addAttribute(1, userName);
					ret = client.authenticate(attrs);
					// The reply attributes are checked whatever code authenticate returned; a
					// failed comparison forces ret to 3, so the run reports a reject even if the
					// server accepted.
					if (client.cmpMSCHAP2(userNameUTF8, passwordUTF8,
							client.getAttributes()) == false) {
						System.out.println(StringDecoder.toString(""));
						ret = 3;
					}
				}
				catch (RADIUSException e) {
					System.out.println(StringDecoder.toString("")+e.getMessage());
					System.exit(1);
				}
			}
			else if (authMethod.equals(StringDecoder.toString(""))) {
				// Helper schemes return only success or failure, so on success ret is set to 2 by
				// hand. That lets the switch print the accept branch and client.getAttributes().
				if (authenticateDigest(client, attrs) == false)
					System.exit(1);
				ret = 2;
			}
			else if (authMethod.equals(StringDecoder.toString(""))) {
				// An empty session-key array means the LEAP exchange failed or threw.
				if (authenticateLeap(client, attrs).length == 0)
					System.exit(1);
				ret = 2;
			}
			else if (authMethod.equals(StringDecoder.toString(""))) {
				if (authenticateEapMd5(client, attrs)==false)
					System.exit(1);
				ret = 2;
			}
			else if (authMethod.equals(StringDecoder.toString(""))) {
				if (authenticateRsaAce(client, attrs)==false)
					System.exit(1);
				ret = 2;
			}
			else {
				System.out.println(StringDecoder.toString("")+authMethod);
				System.exit(1);
			}
			
			// 0 no answer, 2 Access-Accept, 3 Access-Reject, 11 Access-Challenge
			switch(ret) {
			case 0:
				// Code 0 carries no packet, so the client's own error string is the only detail
				// available.
				System.out.println(StringDecoder.toString("")+client.getErrorString());
				break;
			case 2:
				System.out.println(StringDecoder.toString(""));
				// The attributes of the last reply the client received are printed.
				AttributeList attrsReply = client.getAttributes();
				System.out.println(StringDecoder.toString("")+attrsReply);
				break;
			case 3:
				System.out.println(StringDecoder.toString(""));
				break;
			case 11:
				System.out.println(StringDecoder.toString(""));
				break;
			default:
				System.out.println(StringDecoder.toString("")+ret);
				break;
			} 
		}
		catch (ClientReceiveException e) {
			System.err.println(StringDecoder.toString("")+e.getMessage());
			System.exit(1);
		}
		catch (ClientSendException e) {
			System.err.println(StringDecoder.toString("")+e.getMessage());
			System.exit(1);
		} 
		catch (SocketException e) {
			System.err.println(StringDecoder.toString("")+e.getMessage());
			System.exit(1);
		}
	}
	
	/**
	 * Appends User-Name as UTF-8 bytes to the shared attrs, then runs the EAP-MD5 exchange with
	 * the password bytes. Reply attributes are printed whether the exchange succeeded or not. Any
	 * exception is printed and leaves the result false.
	 */
	private static boolean authenticateEapMd5(RADIUSClient client, AttributeList attrs) 
	{
		EAPMD5Client eapMD5Client;
		boolean ret = false;
		
		try {
			attrs.addAttribute(1, Util.toUTF8(userName));
			eapMD5Client = new EAPMD5Client(client, attrs);
			
			System.out.println(StringDecoder.toString(""));
			if (eapMD5Client.authenticate(Util.toUTF8(password))) {
				System.out.println(StringDecoder.toString(""));
				ret = true;		
			} else {
				System.out.println(StringDecoder.toString(""));					
			}
			
			AttributeList replyAttrs = eapMD5Client.getAttributes();
		    System.out.println(StringDecoder.toString("")+replyAttrs);	
			
		} catch (EAPException e) {
			System.out.println(StringDecoder.toString("")+e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	/**
	 * Loops on process() while the state is 2: it prints the display message, reads one line from
	 * standard input as the response and calls process again. When the state leaves 2, state 4
	 * exits with status 1, state 3 prints the attributes and returns true, and any other state
	 * returns false.
	 */
	private static boolean authenticateRsaAce(RADIUSClient client, AttributeList attrs)
		throws ClientReceiveException, ClientSendException {
		boolean ret = false;
		
		RSAACEClient aceClient = new RSAACEClient(client, userName, password.toCharArray(), attrs, null);
		RSAACEInfo info = null;
		// A single reader is kept for all prompts, so input it has already buffered is not lost
		// between reads.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		// state 2: waiting for a response from the user
		while ( (info = aceClient.process())
				.getState() == 2 ) 
		{
			try {
				System.out.print(info.getDisplayMessage());
				String response = br.readLine();
				info.setResponse(response);
			} catch (IOException e) {
				System.out.println(StringDecoder.toString("")+e.getMessage());
				System.exit(1);						
			}
		}
		
		// state 4: error, state 3: success
		int state = info.getState();
		if (state == 4) {
			System.out.println(StringDecoder.toString("")+info.getErrorString());
			System.exit(1);
		}
		if (state == 3) {
			System.out.println(StringDecoder.toString(""));
			System.out.println(info.getAttributes());
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Loads the LEAP module by name from the client and casts it to LEAPCLIENT. User name,
	 * identity, password bytes and the shared attrs are set before authenticate. On success it
	 * returns the session key and prints it in hex. Module or EAP exceptions are printed, and the
	 * empty array is returned.
	 */
	private static byte[] authenticateLeap(RADIUSClient client, AttributeList attrs) 
		throws ClientReceiveException, ClientSendException, SocketException {
		LEAPCLIENT radLeap;
		byte[] ret = new byte[0];
		
		try {
			radLeap = (LEAPCLIENT) client.getModuleInstance(StringDecoder.toString(""), client);
			radLeap.setUserName(userName);
			radLeap.setLEAPIdentity(userName);
			radLeap.setPassword(Util.toUTF8(password));
			radLeap.setCommonAttributes(attrs);
			if (radLeap.authenticate() == true){
				System.out.println(StringDecoder.toString(""));
				ret = radLeap.getSessionKey();
				System.out.println(StringDecoder.toString("")+Util.toHexString(ret));
			} else {
				System.out.println(StringDecoder.toString(""));					
			}
		} catch (RADIUSModuleException e) {
			e.printStackTrace();
		} catch (EAPException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Builds its own attribute list holding only User-Name and fills the digest fields from fixed
	 * strings. It returns true only when the resulting status is 2; a RADIUSException is printed
	 * and gives false.
	 */
	private static boolean authenticateDigest(RADIUSClient client, AttributeList attrs) 
	throws ClientReceiveException, ClientSendException {
		boolean ret = false;
		
		try {
			AttributeList dattrs = new AttributeList();
			dattrs.addAttribute(1, userName);
			ClientDigest digest = new ClientDigest(client, dattrs);
			digest.setRealm(StringDecoder.toString(""));
			digest.setNonce(StringDecoder.toString(""));
			digest.setMethod(StringDecoder.toString(""));
			digest.setURI(StringDecoder.toString(""));
			digest.setAlgorithm(StringDecoder.toString(""));
			digest.setUserName(userName);
			digest.setResponse(StringDecoder.toString(""));
			int status = digest.authenticate();
			System.out.println(StringDecoder.toString("")+new PacketType().getName(status));
			ret = status==2 ? true : false;
		} catch (RADIUSException e) {
			System.out.println(StringDecoder.toString("")+e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Reads arguments in order: user name, password, method, host[:port], NAS port, secret, then
	 * an optional NAS identifier. Fewer than six arguments go to usage, which exits. A seventh
	 * argument is read only when the count is exactly seven, so an eighth or later one means none
	 * of the extras is read.
	 */
	static void parseArgs(String [] args) {
		int argsLength = 6;
		int base = 0;
		String portStr = null;
		
		if (args.length < argsLength) {
			usage(StringDecoder.toString(""));
		}

		// user name
		userName = args[base++];
		
		// password
		password = args[base++];
		
		// authentication method
		authMethod = args[base++];
		
		// host:port
		String hostPort = args[base++];
		// Splits at the first colon: "h:1812" gives host "h" and port 1812. Without a colon the
		// whole string is the host.
		int pos = hostPort.indexOf(':');
		if (pos >= 0) {
			host = hostPort.substring(0, pos);
			try {
				portStr = hostPort.substring(pos + 1);
				port = Integer.parseInt(portStr);
			}
			catch (NumberFormatException e) {
				// A non-numeric port after the colon exits through usage, so port is never left
				// unparsed.
				usage(StringDecoder.toString("")+portStr+StringDecoder.toString(""));
			}
		}
		else {
			host = hostPort;
			port = RADIUSServer.AUTH_PORT;
		}
		
		try {
			// The fifth argument must be an integer; otherwise usage exits.
			portStr = args[base++];
			nasPort = Integer.parseInt(portStr);
		}
		catch (NumberFormatException e) {
			usage(StringDecoder.toString("")+portStr+StringDecoder.toString(""));
		}

		// secret
		secret = args[base++];
		
		// NAS Identifier
		if (args.length == (argsLength+1))
			nasIdentifier = args[base++];
	}
	
	/**
	 * Prints the message and help text, then exits with status 1. It never returns, so callers go
	 * on reading fields only when the arguments are valid.
	 */
	static void usage(String message) {
		System.out.println(StringDecoder.toString("")+message);
		System.out.println(StringDecoder.toString(""));
		System.out.println();
		System.out.println(StringDecoder.toString(""));
		System.exit(1);
	}
}
