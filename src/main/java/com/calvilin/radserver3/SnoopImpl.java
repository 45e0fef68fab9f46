package com.calvilin.radserver3;

import java.net.DatagramPacket;

/**
 * Is shown every received datagram before it is parsed.
 */
public abstract class SnoopImpl {

    /**
     * Assigns the SnoopImpl object the usr and err log objects.
     */
    public abstract void logs(LogImpl usr, LogImpl err);

    /**
     * Called with each received datagram.
     */
    public abstract void packet(int code, DatagramPacket packet);
}
