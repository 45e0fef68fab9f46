/*
 * Holds the state of one forwarded request as plain fields that the proxy code sets and reads. The
 * origin and target NAS accessors are aliases: setOriginNAS writes the same field as setClientNas,
 * and setTargetNAS the same field as setProxyNas, so whichever is called last wins. Round-trip
 * timing needs setRunning(true), then start() when the request is forwarded, then
 * getRoundTripTime() when the reply comes.
 */
package com.calvilin.radserver3;

import java.net.InetAddress;

/**
 * One forwarded request: where it came from, where it went and the
 * authenticators of both legs. Kept in the backup PersistentSession
 * under the key carried in the server's own Proxy-State.
 */
class PendingRequest {
    /** The handler's state object for the request pair */
    Object proxyData;
    /**
     * The setters keep the arrays passed in, not copies, so a caller that changes one afterwards
     * changes this record too.
     */
    private byte[] requestAuthenticator;
    private byte[] proxyAuthenticator;
    private int clientPort;
    private InetAddress clientAddress;
    private NAS clientNas;     // the requester, also the origin NAS of a DM/CoA request
    private NAS proxyNas;      // where the request went, also the target NAS of a DM/CoA request
    private InetAddress targetAddress;
    private int forwardPort;
    private int key;
    private boolean running;
    private long startTime;

    public void setRequestAuthenticator(byte[] a) { requestAuthenticator = a; }
    public byte[] getRequestAuthenticator() { return requestAuthenticator; }
    public void setProxyAuthenticator(byte[] a) { proxyAuthenticator = a; }
    public byte[] getProxyAuthenticator() { return proxyAuthenticator; }
    public void setClientPort(int port) { clientPort = port; }
    public int getClientPort() { return clientPort; }
    public void setClientAddress(InetAddress a) { clientAddress = a; }
    public InetAddress getClientAddress() { return clientAddress; }
    public void setClientNas(NAS nas) { clientNas = nas; }
    public NAS getClientNas() { return clientNas; }
    public void setProxyNas(NAS nas) { proxyNas = nas; }
    public NAS getProxyNas() { return proxyNas; }
    public void setOriginNAS(NAS nas) { clientNas = nas; }
    public NAS getOriginNAS() { return clientNas; }
    public void setTargetNAS(NAS nas) { proxyNas = nas; }
    public NAS getTargetNAS() { return proxyNas; }
    public void setTargetAddress(InetAddress a) { targetAddress = a; }
    public void setForwardPort(int port) { forwardPort = port; }
    public int getForwardPort() { return forwardPort; }
    public void setKey(int key) { this.key = key; }
    public int getRequestKey() { return key; }

    /** The name of the proxy target the request went to */
    public String getTargetName() { return proxyNas.getIdentifier(); }

    /** Turns round trip timing on or off. */
    public void setRunning(boolean running) { this.running = running; }

    /** Marks the time the request is forwarded. */
    public void start() { startTime = System.currentTimeMillis(); }

    /** Milliseconds since start() while timing is on, else 0. */
    public long getRoundTripTime() {
        // With timing off the result is 0 even after start(); setRunning(false) hides an earlier
        // start time without clearing it.
        return running ? System.currentTimeMillis() - startTime : 0;
    }

    /**
     * Example: 37 ms elapsed gives "37", and timing off gives "0".
     */
    public String getRoundTripTimeString() { return String.valueOf(getRoundTripTime()); }
}
