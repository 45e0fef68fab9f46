package com.calvilin.radserver3;

/**
 * The RADIUSServer object uses the ProxyImpl object to inspect and change
 * requests before they are forwarded to a proxy target, and the responses
 * that come back.
 */
public abstract class ProxyImpl {

    /**
     * Assigns the ProxyImpl object the usr and err log objects.
     */
    public abstract void logs(LogImpl usr, LogImpl err);

    /**
     * Called before a request is forwarded; may change its attributes,
     * its realm or its state object, or reject or drop it.
     */
    public abstract void changeRequest(ProxyInfo info) throws AccessRejectException, AccessDropException;

    /**
     * Called when a proxy target answers; may change the response attributes,
     * or reject or drop the response.
     */
    public abstract void changeResponse(ProxyInfo info) throws AccessRejectException, AccessDropException;
}
