/*
 * Result callbacks extend this to carry a reply's attributes. RADIUSLoginModule fills them with
 * setAttributes before giving the callback to the handler. Until that happens, getAttributes
 * returns an empty list.
 */
package com.calvilin.radserver3.login;

import com.calvilin.radserver3.AttributeList;

/**
 * Base of the login result callbacks: the attributes of the reply.
 */
public class Attributes {

  private AttributeList attributes = new AttributeList();

  /**
   * Default constructor.
   */
  protected Attributes() {
  }

  protected void setAttributes(AttributeList attributes) {
    this.attributes = attributes;
  }

  /**
   * Retrieves the attributes of the reply, such as its Reply-Message.
   * @return The attributes of the reply.
   */
  public AttributeList getAttributes() {
    return attributes;
  }
}
