/*
 * Gives subclasses what they need to run an EAP exchange over one RADIUSClient. send builds each
 * request from the common attributes plus that round's EAP attributes. getEAPPacket parses the
 * last reply, and reset prepares the client for a new conversation. IOException and
 * SocketException are rethrown as EAPException with only their toString text, so the original
 * exception is not attached.
 */
package com.calvilin.radserver3.eap;

import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.EAPException;
import com.calvilin.radserver3.EAPPacket;
import com.calvilin.radserver3.RADIUSClient;

import java.io.IOException;
import java.net.SocketException;

/**
 * Base of the EAP methods of the client: sends EAP-Message attributes in
 * Access-Requests and reads the EAP packet of the reply.
 */
public abstract class EAPClient {
  protected RADIUSClient radiusClient;
  private AttributeList  common;

  /**
   * @param client     the client that sends the requests
   * @param attributes attributes sent with every request (User-Name, NAS-...)
   */
  public EAPClient(RADIUSClient client, AttributeList attributes)
      throws EAPException {
    radiusClient = client;
    // Built once here, then used as the base of every request this client sends.
    common = new AttributeList(attributes);
  }

  /**
   * @return true if the server accepted the password
   */
  public abstract boolean authenticate(byte[] password) throws EAPException;

  /**
   * Sends the common attributes and the EAP attributes; the client adds the
   * State of the last Access-Challenge.
   *
   * @return the code of the reply
   */
  protected int send(AttributeList eapAttributes) throws EAPException {
    AttributeList request = new AttributeList(common);
    // The round's EAP attributes are merged after the common ones.
    request.mergeAttributes(eapAttributes);
    try {
      return radiusClient.authenticate(request);
    } catch (IOException e) {
      throw new EAPException(e.toString());
    }
  }

  /**
   * Prepares the client for a new request.
   */
  protected void reset() throws EAPException {
    try {
      radiusClient.reset();
    } catch (SocketException e) {
      throw new EAPException(e.toString());
    }
  }

  /**
   * @return the EAP packet of the last reply
   */
  protected EAPPacket getEAPPacket() throws EAPException {
    // Reads whatever the last authenticate left, so call it only after send.
    return new EAPPacket(radiusClient.getAttributes());
  }

  /**
   * @return the attributes of the last reply
   */
  public AttributeList getAttributes() {
    return radiusClient.getAttributes();
  }
}
