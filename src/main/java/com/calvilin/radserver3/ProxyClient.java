/*
 * Copies the routing and identity details of the current request out of a PacketInfo and replays
 * them on a separate pooled RADIUSSession, so a plugin can forward the request to a proxy target.
 * Calls go in order: construct from a PacketInfo, then configure() to take a snapshot of the
 * authenticator, packet id, NAS, socket, ports and packet type, then send(). send() fills an
 * auxiliary session from that snapshot, finds the target by realm, issues the proxy request, sends
 * the response and returns the session to the pool. The pending proxy request is then kept in the
 * server's backup session under its request key.
 */
package com.calvilin.radserver3;

import java.net.DatagramSocket;
import java.net.InetAddress;

public final class ProxyClient
{
    private RADIUSSession session;
    private ServerConfig config;
    private PacketInfo packetInfo;
    private boolean responseFlag;

    private byte[] authenticator;
    private int packetId;
    private NAS nas;
    private InetAddress sourceAddress;
    private DatagramSocket socket;    
    private SNMPStats.RadiusAuthClientEntry authClientEntry;
    private SNMPStats.RadiusAccClientEntry accClientEntry;    
    private int requestCode;
    private PacketType packetType;
    
    private InetAddress peerAddress;
    private int remotePort;
    private Object userObject;    
    private AttributeList attributes;
    private int port;
    
    /**
     * Set only after proxyRequest() succeeds in send(); storeReply() reads it.
     */
    private PendingRequest proxyReply;
    
    protected ProxyClient(PacketInfo packetInfo)
    {
        this.packetInfo = packetInfo;
        this.session = packetInfo.session;
        this.config = packetInfo.config;
    }
    
    protected void configure(boolean responseFlag, int requestCode,
            AttributeList attributes, Object userObject) 
    throws RADIUSServerException
    {        
        this.authenticator = packetInfo.getAuthenticator();
        this.packetId = packetInfo.getPacketID();
        
        this.nas = packetInfo.getNAS();
        this.socket = session.socket;
        this.responseFlag = responseFlag;
        this.sourceAddress = session.sourceAddress;
        this.port = session.localPort;
        this.authClientEntry = session.authClientEntry;
        this.accClientEntry = session.acctClientEntry;
        this.requestCode = requestCode;
        
        // The packet type depends on the local port the request arrived on: the auth port looks it
        // up with 0, the accounting port with 1, and the DM/CoA port with 2. For example, code 1
        // arriving on the auth port looks up getPacketType(1, 0).
        packetType = null;
        // pick the packet type by the port the request arrived on
        if (session.localPort == config.serverInfo.authPort) 
        {
        	packetType = config.stateStore.getPacketType(requestCode, 0);
        } 
        else if (session.localPort == config.serverInfo.acctPort) 
        {
        	packetType = config.stateStore.getPacketType(requestCode, 1);
        }
        else  if (session.localPort == config.serverInfo.dmcoaPort)
        {
        	packetType = config.stateStore.getPacketType(requestCode, 2);
        } 
        
        // A port that matches none of the three configured ports also ends here, because
        // packetType stays null.
        if (packetType == null)
        throw new RADIUSServerException(
        		StringDecoder.toString("") + 
        		(new PacketType()).getName(requestCode) + 
        		StringDecoder.toString(""));
        
        peerAddress = session.clientAddress;
        remotePort = session.remotePort;
        this.userObject = userObject;
        this.attributes = attributes;
    }
    
    public void send(String realm) throws RADIUSServerException
    {
        send(realm, userObject);
    }
    
    
    /**
     * Uses the values saved by configure(), so send() called before configure() copies nulls and
     * zeros into the auxiliary session.
     */
    public void send(String realm, Object pdata) throws RADIUSServerException
    {     
        // get a fresh request session for the proxy request
        
        RADIUSSession auxSession = config.sessionMgr.getSessionThread(session.localPort);
        
        // The session manager returned no free session for this port.
        if (auxSession == null)
            throw new RADIUSServerException(StringDecoder.toString(""));
        
        // set up all the variables needed for our proxy request
        auxSession.requestAuthenticator = authenticator;
        auxSession.identifier     = packetId;
        auxSession.sourceAddress  = sourceAddress;
        auxSession.socket         = socket;
        auxSession.localPort      = port; 
        
        auxSession.authClientEntry = authClientEntry;
        auxSession.acctClientEntry = accClientEntry;        
        
        auxSession.packetCode = requestCode;
        auxSession.packetType = packetType; 
        auxSession.clientAddress = peerAddress;
        
        // retain information about where this request came from        
        auxSession.remotePort = remotePort;        
        auxSession.nas = nas;
        
        // pass along any data we might need
        auxSession.proxyData = pdata;
        
        // put in the actual attributes and response attributes
        auxSession.requestAttributes = attributes;       
        // Starts from an empty response list so the auxiliary session sends only what the proxy
        // exchange adds.
        auxSession.responseAttributes = new AttributeList();
        
        // now find where this should go
        String targetRealm = realm;
       
        // A null realm falls back to the realm part of the User-Name, which is an empty string
        // when there is no proxy character.
        if (targetRealm == null) targetRealm = packetInfo.getRealm();
        
        ProxyTarget target = auxSession.findProxyTarget(targetRealm);
        
        // no proxy target found for the realm
        if (target == null)
        {
            // Every failure path releases the auxiliary session before throwing, so the pooled
            // session is returned.
            releaseSession(auxSession);
            throw new RADIUSServerException(
            		StringDecoder.toString("") + targetRealm);
        }
        
        try 
        {
        	if (!auxSession.proxyRequest())
            {
                releaseSession(auxSession);
                throw new RADIUSServerException(
                		StringDecoder.toString(""));
            }            

            proxyReply = auxSession.pendingRequest;
        } 
        catch (AccessDropException e) 
        {
            String err = e.getMessage();
            // Without a message, the AccessDropException itself becomes the cause; otherwise only
            // its message is passed on.
            if (err == null)
            { 
                releaseSession(auxSession);
                throw new RADIUSServerException(e); 
            }
            else
            {
                releaseSession(auxSession);
                throw new RADIUSServerException(err);
            }
        }
        
        // Must run before releaseSession(), because release resets the auxiliary session.
        auxSession.sendResponse(responseFlag);
            
        // now clean up the session
        releaseSession(auxSession); 
        // Works from proxyReply, which was taken from the session before it was released.
        storeReply();
        
    }

    private final void storeReply()
    {
        int key = proxyReply.getRequestKey();
        
        // put() writes only to the current pool, while get() scans the pools from index 0 upward.
        // Removing the key first keeps an older entry in another pool from being found ahead of
        // this reply.
        config.backupSession.remove(key);
        config.backupSession.put(key, proxyReply);
    }
    
    private final void releaseSession(RADIUSSession sess)
    {
        // Clears the session's state before it goes back to the pool for the next request.
        sess.reset();
        config.sessionMgr.releaseSessionThread(sess);
    }
}
