/*
 * Creates the ExtendedPacketImpl that handles diverted packets.
 */
package com.calvilin.radserver3;

/**
 * Interface defining the extended packet handler factory.
 */
public interface ExtendedPacketImplFactory {

    public ExtendedPacketImpl createExtendedPacketImpl();

}
