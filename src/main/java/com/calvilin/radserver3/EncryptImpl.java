package com.calvilin.radserver3;

/**
 * Wraps whole datagrams: <code>decrypt</code> is given every received
 * buffer before it is parsed, <code>encrypt</code> every packet before
 * it is sent.
 */
public abstract class EncryptImpl {

    /**
     * Returns the packet held in the receive buffer; the length of the
     * result is taken as the packet length.
     */
    public abstract byte[] decrypt(byte[] buffer);

    /**
     * Returns the datagram to send for the packet.
     */
    public abstract byte[] encrypt(byte[] packet, boolean hasProxyState);
}
