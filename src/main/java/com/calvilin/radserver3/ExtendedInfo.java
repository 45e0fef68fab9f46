/*
 * Gives an ExtendedPacketImpl the session and configuration of a diverted packet, passed on to
 * PacketInfo.
 */
package com.calvilin.radserver3;

/**
 * The view of a diverted packet given to an <code>ExtendedPacketImpl</code>.
 *
 * @see ExtendedPacketImpl
 */
public final class ExtendedInfo extends PacketInfo {

    protected ExtendedInfo(RADIUSSession session, ServerConfig config) {
        super( session, config);
    }
}
