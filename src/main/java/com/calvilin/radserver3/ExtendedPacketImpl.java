/*
 * Base type of the handler for diverted packet types. packet may end by throwing
 * AccessDropException or AccessRejectException.
 */
package com.calvilin.radserver3;

/**
 * Handles the packet types diverted with
 * <code>RADIUSServer.divertExtendedPacket</code>. The handler sets the
 * response code with <code>setResponseType</code>.
 */
public abstract class ExtendedPacketImpl {

    public abstract void packet(ExtendedInfo info) throws AccessDropException, AccessRejectException;
}
