package com.calvilin.radserver3.dmcoaserver;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.Attribute;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.ClientSendException;
import com.calvilin.radserver3.PacketType;
import com.calvilin.radserver3.RADIUSClient;
import com.calvilin.radserver3.RADIUSServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The SendDMCOA class is used to send RADIUS DMCOA  requests to a
 * NAS.
 **/
public final class SendDMCOA {
	/** The default timeout. */
	public static final int TIMEOUT = 1000;

	/**
	 * The number of times the packet will be re-transmitted after the initial 
	 * attempt fails.  Thus, if the value is <code>3</code>, the total number
	 * of outgoing packets (for a single query) will be <code>4</code>, that is, one
	 * packet is sent for the initial request and three are sent for subsequent 
	 * retries.  This can be set by the method {@link #setRetries}.
	 **/
	public static final int RETRIES = 3;
	
	/** Attributes used to identify the NAS being managed. */
	private static final int[] identifierTypes = {
	};

	/** The NAS port this constructor connects to */
	private int port;
	 
	 /** The receive timeout. */
	private int timeout = SendDMCOA.TIMEOUT;
	
	/** Enable debug messages */
	private boolean debug = false;

	/** File where debug messages should be stored */
	private String debugFile;

	/**
	 * The number of times the packet will be re-transmitted after the initial 
	 * attempt fails.  Thus, if the value is <code>3</code>, the total number
	 * of outgoing packets (for a single query) will be <code>4</code>, that is,
	 * one packet is sent for the initial query and three are sent for 
	 * subsequent retries.
	 * The default is defined by {@link #RETRIES}.
	 **/
	private int retries = SendDMCOA.RETRIES;

	/** The NAS we want to send message to */
	private InetAddress nasAddress;
	
	/** The secret used for authentication with the Network Access Server */
	private byte[] secret;

	private int requestType;

	/** The attributes sent with the request. */
	private AttributeList requestAttributes;
	
	private RADIUSClient client;
	
	private int responseType;



	/**
	 * Instantiate a new object capable of sending a DMCOA or CoA.
	 * Port is set to <code>3799</code> and the timeout is left to
	 * the default.
	 * @param requestType The request type (DMRequest or CoARequest)
	 * @param nasAddress The NAS IP address or hostname
	 * @param secret     The secret used for authentication with the Network 
	 *                   Access Server
	 **/
	public SendDMCOA(int requestType, InetAddress nasAddress, byte[] secret) {
		this.requestType = requestType;
		this.nasAddress = nasAddress;
		this.secret  = secret;
		port  = RADIUSServer.DMCOA_PORT;
	}


	/** Set the port to use. */
	public void setPort(int port) {
		this.port = port;
	}

	
	/** Set the timeout. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	/** Set the debugging enabled status and debug file. */
	public void setDebug(boolean debug, String file) throws IOException {
		this.debug = debug;
		this.debugFile = file;
	}


	/** Set the debugging enabled status. */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}


	/** Set the the number of retries. */
	public void setRetries(int retries) {
		this.retries = retries;
	}


	/**
	 * Set the attributes sent to the RADIUS client for the initial request.
	 * @param requestAttributes An attribute list.
	 */
	public void setRequestAttributes(AttributeList requestAttributes) {
		this.requestAttributes = requestAttributes;
	}


	/**
	 * Send a RADIUS DMCOA/CoA packet to a RADIUS Client.
	 * @throws ClientSendException Signifies that a client attempted to send
	 * a RADIUS packet without a valid socket connection.
	 * @throws IOException If no response or a response of an unexpected type
	 * was received.
	 * @throws SocketException This exception is thrown when the client transmit
	 * or receive method fails.
	 * @throws ClientReceiveException This exception is thrown if the client
	 * does not receive a response.
	 **/
	public int send() throws SocketException, ClientReceiveException, ClientSendException, IOException {
		// The RADIUS client.
		client = new RADIUSClient(InetAddress.getByName(StringDecoder.toString("")),
								  port, secret, timeout);
		
		// Enable or disable client debugging.
		if (debugFile != null) {
			client.setDebug(debug, debugFile);
		} else {
			client.setDebug(debug);
		}

		// Replace attribute 20 with the NAS address.
		requestAttributes.deleteAll(20);
		requestAttributes.addAttribute(20, nasAddress.getAddress());

		// Now attempt the maximum configured number of attempts.
		for (int n = retries + 1; n > 0; n--) {
			try {
				// Always replace the event timestamp attribute with the current time.
				requestAttributes.deleteAll(55);
				long t = System.currentTimeMillis() / 1000;
				Attribute timestamp = new Attribute(55, (int)t);
				requestAttributes.addAttribute(timestamp);
				
				// Send the initial request to the NAS.
				responseType = client.dmcoa(requestType, requestAttributes);
				if (responseType == 0) {
					client.close();
					throw new IOException(StringDecoder.toString("") + client.getErrorString());
				}
	
				// Validate the response type.
				if (requestType == 40) {
					if (responseType != 42 &&
							responseType != 41) {
						client.close();
						throw new IOException(StringDecoder.toString("") + new PacketType().getName(responseType));
					}
				} else if (responseType != 45 &&
										responseType != 44) {
					client.close();
					throw new IOException(StringDecoder.toString("") + new PacketType().getName(responseType));
				}
				
				// Close the client.
				client.close();
				return responseType;
			} catch (ClientReceiveException e) {
				// Reset the client class instance.
				client.reset();
				
				// Create a body of the errors information.
				String error = StringDecoder.toString("") + timeout + StringDecoder.toString("");
				if (n > 1) {
					error += StringDecoder.toString("") + (retries - n + 2) + "\n";
				}
				
				// Output the error message.
				client.logToDebug(error);
			} catch (ClientSendException e) {
				// Close the client before passing the failure on.
				client.close();
				throw e;
			}   
		}
	
		// If we have got to this point then the number of retries has expired.
		client.close();
		throw new ClientReceiveException(StringDecoder.toString("") + (retries + 1) + StringDecoder.toString(""));
	}


	/**
	 * Return the received packet type.
	 **/
	public int getPacketType() {
		return responseType;
	}

	/**
	 * Return the error code.
	 **/
	public int getError() {
		return client.getError();
	}
	
	
	/**
	 * Return the error/debug string generated by the client.
	 **/
	public String getErrorString() {
		return client.getErrorString();
	}

	/** Retrieve the atribute list which the client saw. */
	public AttributeList getAttributes() {
		return client.getAttributes();
	}


	/**
	 * Extract the required NAS identifier information. This method ensures
	 * that only data specific to NAS identification is returned.
	 * @param attributes The source attribute list.
	 * @return The appropriate NAS identifier information.
	 **/
	public static AttributeList extractIdentfiers(AttributeList attributes) {
		// Return value;
		AttributeList identifiers = new AttributeList();
		
		// This mission is to extract predefined IDs.
		for (int i = 0; i < identifierTypes.length; i++) {
			// If the value is specified then add it to the identifiers list.
			if (attributes.exists(identifierTypes[i])) {
				identifiers.mergeAttributes(attributes.getAttributeArray(identifierTypes[i]));
			}
		}
		
		// Return the information.
		return identifiers;
	}	
}
