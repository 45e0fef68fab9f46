package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.radutil.HMAC_MD5;
import com.calvilin.radserver3.radutil.MD5Digest;
import com.calvilin.radserver3.radutil.RadRand;
import com.calvilin.radserver3.radutil.Util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

public class RADIUSSession
implements Runnable
{
    public static final int HMAC_LENGTH = 16;
    public static final int CODEPOSN = 0;
    public static final int IDPOSN = 1;
    public static final int LENPOSN = 2;          // 16 bit big endian length
    public static final int AUTHPOSN = 4;         // 16 byte authenticator
    public static final int ATTRPOSN = 20;        // beginning of attribute list
    public static final int AUTHSIZE = 16;        // size of authenticator
    public static final int HEADERSIZE = 20;      // size of the packet header
    protected ServerConfig context;                   // pointer to global context
    protected MessageDigest md5Digest = MD5Digest.get(); // message digest for MD5 computations instanced by each session
    protected DatagramPacket packet;              // datagram packet for this session
    protected int bufferSize;                     // size allocated for this session's packet buffer;
    protected DatagramSocket socket;              // packet receive/send socket
    protected byte [] requestAuthenticator;       // authenticator extracted from this client's request
    protected int remotePort;                     // UDP port by the radius client at the source address
    protected int localPort;                      // UDP port used by this server
    protected InetAddress sourceAddress;          // used for isDebugEnabled()
    protected InetAddress clientAddress;          // IP address the packet is exchanged with
    protected int identifier;                         // identifier extracted from this client's request
    protected int packetCode;                         // packet code extracted from this client's request
    protected String userName;                    // user name extracted from this client's request
    protected NAS nas;                            // nas extracted from this client's request address
    protected SNMPStats.RadiusAuthClientEntry authClientEntry;             // NAS status entry in radius auth client table
    protected SNMPStats.RadiusAccClientEntry acctClientEntry;              // NAS status entry in radius acct client table
    protected SNMPStats.RadiusDynAuthClientEntry dynAuthClientEntry;       // NAS status entry in radius dm/coa client table
    protected AttributeList requestAttributes;    // attribute list extracted for this client's request
    protected AttributeList responseAttributes;   // attribute list to be sent to the client in the response
    protected Attribute proxyStateAttribute;          // proxy-state attribute added to this request by this handler, if the request is proxied
    protected PacketType packetType;
    protected int packetLength;                       // length of the request packet
    protected String proxyRealm;                  // internal: override for the realm pulled from the user name
    protected NAS proxyNas;                       // internal: proxy target to send this request to, if any (set by proxyRequest())
    protected PendingRequest pendingRequest;         // supports record keeping and sending responses to proxy requests
    protected Object proxyData;                   // state object for tracking a proxied request pair
    protected boolean stopped = false;			  // true when sending a response was interrupted
    private boolean ready = false;                 // true when packet is ready for processing
    private boolean dropRequested = false;		  // true when dropRequest() is called
    protected PersistentState persistentState;		// supplies the state attribute added to every response
    protected boolean translateProxyId;             // if true, the NAS-IP-Address and NAS-Identifier are replaced with the server's when proxying
	
    RADIUSSession( ServerConfig context )
    {
        this.context = context;
        ensurePacketBuffer();
        persistentState = new PersistentState( context.stateSession );
        translateProxyId = context.translateProxyId;
	}
    
    final void ensurePacketBuffer()
    {
        if ( packet == null || bufferSize < context.maxPacketSize+1 )
        {
            // allocate memory to accept 1 more byte than
            // maxium length so we know if the packet was exceded
            bufferSize = context.maxPacketSize+1;
            byte [] buffer = new byte [ bufferSize ];
            packet = new DatagramPacket( buffer, bufferSize );
        }
    }

    /**
    * Attach the socket and local port of the received packet to this handler.
    * @param socket DatagramSocket
    * @param localPort int
    */
    final void attach( DatagramSocket socket, int localPort )
    {
        // set up the source info
        remotePort = packet.getPort();
        sourceAddress = packet.getAddress();
        clientAddress = packet.getAddress();
        this.localPort = localPort;
        this.socket = socket;
    }

    public final void run()
    {
        while ( awaitWork() )
        {
            try
            {
                processRequest();
                
                // if sending was interrupted, exit without
                // checking into SessionManager
                if ( stopped ) return;
            }
            catch ( Exception e )
            {
                // catch any unanticipated exceptions.

                CharArrayWriter writer = new CharArrayWriter();
                e.printStackTrace( new PrintWriter( writer ) );
                String trace = writer.toString();
                String message = new StringBuffer()
                    .append( A.toString("") )
                    .append( packet.getLength() )
                    .append( A.toString("") )
                    .append( clientAddress.getHostAddress() )
                    .append( "" )
                    .append( remotePort )
                    .append( "\n" )
                    .append( trace )
                    .toString();
                context.svrLog.write( message );
                context.dbgLog.write( message );

                // substitute percent char in place of \n for the trap
                String traptext = message.replace( '\n', '%' );
                context.server.sendSNMPTrap( traptext );
            }
            catch ( Error e )
            {
                System.out.println( A.toString("") );
                System.out.println( new StringBuffer().append( e ).append( A.toString("") ).toString() );
                e.printStackTrace();
                System.out.println( A.toString("") );
                System.exit( 0 );
            }
            
            // reset the session to a pristine state
            reset();
            ready = false;
            
            // check back into session manager
            context.sessionMgr.checkIn( this );
        }
    }

	/**
	* Mark the current request as one that should be dropped.
	*/
    protected final void dropRequest()
    {
    	dropRequested = true;
    }

    private final synchronized boolean awaitWork()
    {
        // wait until controller notifies us a packet has arrived
        while ( ready == false )
        {
            try
            {
                wait();
            }
            catch ( InterruptedException e )
            {
                // get out of try block and return stopped
                return false;
            }
        }

        // the controller has notified us that
        // a packet should be processed.
        return true;
    }

    public final synchronized void go()
    {
        // notify the thread that there is a packet 
        // ready for processing.
        ready = true;
        notify();
    }

    protected final void reset()
    {
        // reset all fields with reference typed data
        // these fields will not be overwritten by a new
        // request, so they must be set to null or they
        // will hold onto memory until the session is
        // replaced with a new request.
        socket = null;
        userName = null;
        nas = null;
        authClientEntry = null;
        acctClientEntry = null;
        dynAuthClientEntry = null;
        requestAttributes = null;
        responseAttributes = null;
        proxyStateAttribute = null;
        requestAuthenticator = null;
        proxyNas = null;
        proxyRealm = null;
        pendingRequest = null;
        packetType = null;
        proxyData = null;
        dropRequested = false;

        // not necessary to reset the datagram packet data buffer, it's huge
        // and will be copied over at the next recv.
        remotePort = 0;
        localPort = 0;
        sourceAddress = null;
        clientAddress = null;
        identifier = 0;
        packetCode = 0;
        packet.setLength( bufferSize );
        
        persistentState.reset();
        translateProxyId = context.translateProxyId;
    }

    protected final void processRequest()
    {
        // set these for the duration of the function
        byte [] input;
        int count;

        if ( isDynAuthCoa() || isDynAuthDisconnect() )
            dynAuthClientEntry = context.snmpstats.getDynAuthNAS( null );
        else
        if ( localPort == context.serverInfo.authPort )
        {
            authClientEntry = context.snmpstats.getAuthNAS( null );
            ++context.snmpstats.radiusAuthServTotalAccessRequests;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            acctClientEntry = context.snmpstats.getAcctNAS( null );
            ++context.snmpstats.radiusAccServTotalRequests;
        }
        
        input = packet.getData();
        packetLength = packet.getLength();

        if ( context.encryptHandler != null )
        {
            if ( context.snoopHandler != null )
                context.snoopHandler.packet( packetCode, packet );
            
            input = context.encryptHandler.decrypt( input );
            packetLength = input.length;
        }
        
        // an encrypted datagram was shown to the snoop handler before decryption
        if ( context.snoopHandler != null && context.encryptHandler == null )
            context.snoopHandler.packet( packetCode, packet );
        
		// validate the packet. if section fails log an error and bomb out.
		if ( packetLength < HEADERSIZE )
        {
            if ( packetLength > 0 )
                packetCode = input[0] & 0xff;
            else
                packetCode = 0;
            
            packetType = new PacketType();

            // extract the ID value to put in the debug/sys log
            if ( packetLength >= 2 )
                identifier = input[1] & 0xff;
            else
                identifier = 0;
            
            String message = new StringBuffer()
                            .append( A.toString("") )
                            .append( packetLength )
                            .append( A.toString("") )
                            .append( HEADERSIZE )
                            .append( A.toString("") )
                            .toString();
                            
            if ( findNas() == true )
                recordMalformed( new StringBuffer()
                            .append( A.toString("") )
                            .append( message )
                            .toString() );
            else
            {
                // we don't know the NAS so we can't update it's nasinfo stats
                message = new StringBuffer()
                            .append( message )
                            .append( A.toString("") )
                            .append( packet.getAddress().getHostAddress() )
                            .append( "" )
                            .toString();
                recordInvalidRequest( new StringBuffer()
                            .append( A.toString("") )
                            .append( message )
                            .toString() );
            }
            
            // print a debug dump of the malformed packet from the source address
            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
			return;
		}

		// get identifier used for logging
		identifier = input[ IDPOSN ] & 0xff;
		packetCode = input[ CODEPOSN ] & 0xff;
		
        // verify that the packet type is valid
        if ( localPort == context.serverInfo.authPort )
            packetType = context.stateStore.getPacketType( packetCode, 0 );
        else
        if ( localPort == context.serverInfo.acctPort )
            packetType = context.stateStore.getPacketType( packetCode, 1 );
        else
        if ( localPort == context.serverInfo.dmcoaPort )
            packetType = context.stateStore.getPacketType( packetCode, 2 );

        if ( packetType == null )
        {
            packetType = new PacketType( packetCode, 1, localPort, 0 ); // for the dump

            String computedMessage = new StringBuffer()
                            .append( A.toString("") )
                            .append( new PacketType().getName( packetCode ) )
                            .append( A.toString("") )
                            .toString();
            if ( localPort == context.serverInfo.authPort )
                computedMessage = new StringBuffer()
                    .append( computedMessage )
                    .append( A.toString("") )
                    .toString();
            else
            if ( localPort == context.serverInfo.acctPort )
                computedMessage = new StringBuffer()
                    .append( computedMessage )
                    .append( A.toString("") )
                    .toString();
            else
            if ( localPort == context.serverInfo.dmcoaPort )
                computedMessage = new StringBuffer()
                    .append( computedMessage )
                    .append( A.toString("") )
                    .toString();
            else
                computedMessage = new StringBuffer()
                    .append( computedMessage )
                    .append( localPort )
                    .toString();
                            
            computedMessage = new StringBuffer()
                            .append( computedMessage )
                            .append( A.toString("") )
                            .toString();

            // discard the malformed request
            if ( findNas() == true )
            {
                recordUnknownType( new StringBuffer()
                            .append( A.toString("") )
                            .append( computedMessage )
                            .toString() );
            }
            else
            {
                // we don't know the NAS so we can't update it's nasinfo stats
                computedMessage = new StringBuffer()
                    .append( computedMessage )
                    .append( A.toString("") )
                    .append( packet.getAddress().getHostAddress() )
                    .append( "" )
                    .toString();

                computedMessage = new StringBuffer()
                    .append( A.toString("") )
                    .append( computedMessage )
                    .toString();

                recordInvalidRequest( computedMessage );
            }

            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
            return;
        }
        
        // extract the source IP address.
        // if this source is unknown, discard.
        if ( resolveNas() == false ) return;
        
        // extract the authenticator
        requestAuthenticator = new byte[ AUTHSIZE ];
        System.arraycopy( input, AUTHPOSN, requestAuthenticator, 0, AUTHSIZE );
		
        // if the datagram arrived larger than the maximum size, discard it
        if ( packetLength > context.maxPacketSize )
        {
            String message = new StringBuffer()
                                .append( A.toString("") )
                                .append( context.maxPacketSize )
                                .append( A.toString("") )
                                .toString();
            
            recordMalformed( message );
            packetLength = context.maxPacketSize;
            // truncate the packet buffer at the max size we accept
            byte [] buf = new byte[ context.maxPacketSize ];
            System.arraycopy( input, 0, buf, 0, context.maxPacketSize );
            input = buf;

            // print a debug dump of the malformed packet from the source address
            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
            return;
        }
        
        // get bytes to end
        count = ((input[ LENPOSN ] & 0xff) << 8) | (input[ LENPOSN + 1 ] & 0xff);
        // if the content length read over end of datagram data
        if ( count > packetLength )
        {
            String message = new StringBuffer()
                                .append( A.toString("") )
                                .append( packetLength )
                                .append( A.toString("") )
                                .append( count )
                                .append( "" )
                                .toString();
            recordMalformed( message );
            logDebug( message );

            packetLength = count;
            // copy the available data left
            byte [] buf = new byte[ count ];
            System.arraycopy( input, 0, buf, 0, Math.min( count, input.length ) );
            input = buf;

            // print a debug dump of the malformed packet from the source address
            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
            return;
        }
        // if the content length is less than the actual length, adjust
        // the buffer
        else if ( count < packetLength )
        {
            packetLength = count;
            // copy the available data left
            byte [] buf = new byte[ count ];
            System.arraycopy( input, 0, buf, 0, count );
            input = buf;
        }
        
        count = packetLength - HEADERSIZE;
        
        // the length field is shorter than the header
        if ( count < 0 )
        {
            String message = new StringBuffer()
                                .append( A.toString("") )
                                .append( count )
                                .append( "" )
                                .toString();
                                 
            recordMalformed( message );
            
            // print a debug dump of the malformed packet from the source address
            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
            return;
        }

        // load up the attributes
        try
        {
            requestAttributes = new AttributeList();
            requestAttributes.loadRadiusAttributes( input, ATTRPOSN, packetLength-ATTRPOSN, true);
            responseAttributes = new AttributeList();
        }
        catch ( ArrayIndexOutOfBoundsException e )
        {
            recordMalformed( new StringBuffer()
                .append( A.toString("") )
                .append( e.getMessage() )
                .toString() );
            
            // print a debug dump of the malformed packet from the source address
            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
            return;
        	
        }
        
        if ( isDebugEnabled() )
        {
            logDebug( A.toString("") );
            
            // print a debug dump of the packet from the source address
            dumpPacket( A.toString(""),
                        packet.getData(),
                        packet.getLength(),
                        packet.getAddress(),
                        packet.getPort() );
        }
        
        if ( dropRequested )
        {
            if ( localPort == context.serverInfo.authPort )
            {
                ++context.snmpstats.radiusAuthServTotalPacketsDropped;
                ++authClientEntry.packetsDropped;
            }
            else
            if ( localPort == context.serverInfo.acctPort )
            {
                ++context.snmpstats.radiusAccServTotalPacketsDropped;
                ++acctClientEntry.packetsDropped;
            }
            else
            if ( isDynAuthCoa() )
                ++dynAuthClientEntry.coaPacketsDropped;
            else
            if ( isDynAuthDisconnect() )
                ++dynAuthClientEntry.disconPacketsDropped;
            return;
        }

        // add the request authenticator and source port to the random pool
        RadRand.add( requestAuthenticator );
        RadRand.add( remotePort );
        
        // reject User-Password values that are not a multiple of 16 or longer than 128 bytes
        if ( requestAttributes.exists( 2 ) )
        {
            byte [] passwordData = requestAttributes.getBinaryAttribute( 2 );
            if ( (passwordData.length % 16 != 0) || (passwordData.length > 128) )
            {
                String message = new StringBuffer()
                    .append( A.toString("") )
                    .append( passwordData.length )
                    .append( A.toString("") )
                    .toString();
                recordMalformed( message );
                dumpPacket( A.toString(""),
                            packet.getData(),
                            packet.getLength(),
                            packet.getAddress(),
                            packet.getPort() );
                return;
            }
        }
        
        // dm/coa requests are handed to their own session
        if ( packetType.isDynAuth() == true )
        {
            DMCOASession session = new DMCOASession( context );
            session.copyFrom( this );
            session.process();
            return;
        }

        if ( context.dmcoaQueue != null )
            queueDynAuthRequest();
        
        if ( packetType.isAccounting() == true )
        {   
            if ( packetType.isExtended() == true )
                extendedRequest();
            else
            if ( packetType.isResponse() == true )
                sendProxyResponse( true );
            else
            if ( packetType.isRequest() == true )
            {
                if ( isDuplicateRequest() == false )
                    accountRequest();
            }
            else
                recordMalformed( A.toString("") );
        }
        else
        if ( packetType.isAuthentication() == true )
        {
            if ( packetType.isExtended() == true )
            {
                if ( packetType.isExtended() == true )
                    extendedRequest();
            }
            else
            if ( packetType.isRequest() == true )
            {
                if ( isDuplicateRequest() == true )
                    return;
                Attribute [] chargeableIds = requestAttributes.getAttributeArray( 89 );
                ++context.stats.totalAccess;
                if ( authenticate() && chargeableIds != null )
                {
                    requestAttributes.delete( 89 );
                    requestAttributes.mergeAttributes( chargeableIds );
                }
            }
            else
            if ( packetType.isResponse() == true )
            {
                ++context.stats.totalProxyAccess;
                
                // process the proxy response
                sendProxyResponse( true );
            }
            else
                recordMalformed( A.toString("") );
        }
	}

    // authenticates an access request or hands it to a proxy target
    private final boolean authenticate()
    {
        AuthInfo authInfo;
        
        // if the message authenticator is invalid, discard the request
        if ( verifyMessageAuthenticator() == false )
            return false;
            
        userName = getUserName();

        if ( context.proxyHandler != null )
        {

            // allow the proxy handler to change the proxy destination or
            // drop the request from processing
            if ( changeProxyRequest() == false )
            {
                return true;
            }
        }

        try
        {
            if ( proxyRequest() == true )
            {
                sendResponse( false );
                return true;
            }
        }
        catch ( AccessDropException e )
        {
            String message = new StringBuffer()
                .append( A.toString("") )
                .append( userName )
                .append( A.toString("") )
                .append( e )
                .toString();
            recordDropped( message );
            return false;
        }
        
        authInfo = new AuthInfo( this, context );

        if ( requestAttributes.exists( 79 ) == true )
        {
            try
            {
                authInfo.eapInfo = new EAPInfo( authInfo );
            }
            catch ( EAPException e )
            {
                recordMalformed( new StringBuffer()
                    .append( A.toString("") )
                    .append( e.getMessage() )
                    .toString() );
                
                authInfo.eapInfo = null;
                return false;
            }
        }

        // the data wasn't forwarded to a proxy handler,
        // so process it.
        try
        {
            context.accessHandler.authenticate( authInfo );

            // set this packet's response type for response stats logging
            packetCode = authInfo.responseType;
            
            // always add any response attributes to the response list
            responseAttributes.mergeAttributes( authInfo.responseAttributes );
   
            cleanAuthAttributes( true );
        }
        catch ( AccessRejectException e )
        {
            rejectRequest( e,
                new StringBuffer()
                    .append( A.toString("") )
                    .append( userName )
                    .append( A.toString("") )
                    .append( e )
                    .toString() );
            return false;
        }
        catch ( AccessDropException e )
        {
            String message = new StringBuffer()
                .append( A.toString("") )
                .append( userName )
                .append( A.toString("") )
                .append( e )
                .toString();
            recordDropped( message );
            return false;
        }

        // now that the request is authenticated, send the response
        sendResponse( true );

        String statusOutput = null;
        if ( packetCode == 11 ) // Access-Challenge
            statusOutput = new StringBuffer()
                .append( A.toString("") )
                .append( userName )
                .append( A.toString("") )
                .toString();
        else
            statusOutput = new StringBuffer()
                .append( A.toString("") )
                .append( userName )
                .append( A.toString("") )
                .toString();
        logDebug( statusOutput );
        logToServerLog( statusOutput, RADIUSServer.SL_SUCCESS );
        ++context.stats.totalSucceeded;
        return true;
    }

    private final void accountRequest()
    {
        userName = getUserName();
        
        if ( verifyRequestAuthenticator() == false )
        {
            String statusOutput =
                A.toString("");
            logDebug( statusOutput );
            logToServerLog( statusOutput, RADIUSServer.SL_FAILURE );
            ++context.stats.totalFailed;
            return;
        }
        
        if ( context.proxyHandler != null )
        {
            // allow the proxy handler to change the proxy destination or
            // drop the request from processing
            if ( changeProxyRequest() == false )
            {
                return;
            }
        }

        try
        {
            if ( proxyRequest() == true )
            {
                sendResponse( false );
                return;
            }
        }
        catch ( AccessDropException e )
        {
            String message = new StringBuffer()
                .append( A.toString("") )
                .append( userName )
                .append( A.toString("") )
                .append( e )
                .toString();
            recordDropped( message );
            return;
        }

        // the data wasn't forwarded to a proxy handler,
        // so process it.
        AccountingInfo accountingInfo = new AccountingInfo( this, context );
        try
        {
            context.accountingHandler.accounting( accountingInfo );
        
            responseAttributes.mergeAttributes( accountingInfo.getResponseAttributeList() );
   
            cleanAuthAttributes( true );
        }
        catch ( AccessRejectException e )
        {
            rejectRequest( e,
                new StringBuffer()
                    .append( A.toString("") )
                    .append( userName )
                    .append( A.toString("") )
                    .append( e )
                    .toString() );
            
            return;
        }
        catch ( AccessDropException e )
        {
            String message = new StringBuffer().
                append( A.toString("") )
                .append( userName )
                .append( A.toString("") )
                .append( e )
                .toString();
            recordDropped( message );
            return;
        }

        // Accounting-Response unless the handler chose another type
        packetCode = 5;
        if ( accountingInfo.getResponseType() != 0 )
            packetCode = accountingInfo.getResponseType();

        sendResponse( true );

        String statusOutput = new StringBuffer().append( A.toString("") )
                                    .append( userName != null? userName: A.toString("")  )
                                    .append( "" )
                                    .toString();
        logDebug( statusOutput );
        logToServerLog( statusOutput, RADIUSServer.SL_SUCCESS );
        ++context.stats.totalSucceeded;
    }

    private final void rejectRequest( AccessRejectException e, String message )
    {
        logFailure( message );
        packetCode = 3; // Access-Reject
        if ( e != null )
            responseAttributes.mergeAttributes( e.getAttributeList() );
        cleanAuthAttributes( true );
        sendResponse( true );
    }

    private final void challengeRequest( AccessRejectException e, String message )
    {
        packetCode = 11; // Access-Challenge
        if ( e != null )
            responseAttributes.mergeAttributes( e.getAttributeList() );
        cleanAuthAttributes( true );
        sendResponse( true );
    }

    private final void extendedRequest()
    {
        if ( packetType.isResponse() == true )
        {
            sendProxyResponse( true );
            return;
        }
        
        if ( context.proxyHandler != null )
        {
            // allow the proxy handler to change the proxy destination or
            // drop the request from processing
            if ( changeProxyRequest() == false )
            {
                return;
            }
        }

        try
        {
            if ( proxyRequest() == true )
            {
                sendResponse( packetType.isResponse() );
                return;
            }
        }
        catch ( AccessDropException e )
        {
            recordDropped( new StringBuffer()
                                .append( A.toString("") )
                                .append( e )
                                .toString() );
            return;
        }
        
        if ( packetType.isResponse() == true )
        {
            sendProxyResponse( true );
            return;
        }

        // the data wasn't forwarded to a proxy handler,
        // so process it.
        
        if ( context.extendedPacketHandler != null )
        {
            ExtendedInfo extendedInfo = new ExtendedInfo( this, context );
            
            try
            {
                context.extendedPacketHandler.packet( extendedInfo );

                // always add any response attributes to the response list
                responseAttributes.mergeAttributes( extendedInfo.getResponseAttributeList() );
       
                packetCode = extendedInfo.responseType;
                sendResponse( true );
                
                String statusOutput = A.toString("");
                logDebug( statusOutput );
                logToServerLog( statusOutput, RADIUSServer.SL_SUCCESS );
                ++context.stats.totalSucceeded;
            }
            catch ( AccessDropException e )
            {
                recordDropped( new StringBuffer().
                                    append( A.toString("") )
                                    .append( packetCode )
                                    .append( A.toString("") )
                                    .append( e ).toString() );
            }
            catch ( AccessRejectException e )
            {
                rejectRequest( e, new StringBuffer()
                    .append( A.toString("") )
                    .append( packetCode )
                    .append( A.toString("") )
                    .append( e )
                    .toString() );
            }
        }
    }

    /**
    * Send the response to the client, or forward the request to the proxy target.
    * @param sessionRequest true to reply to the originating client, false to forward to a proxy target
    */
    protected void sendResponse( boolean sessionRequest )
    {
        byte responseAuthenticator[];

        byte [] attributeData = null;            // vector for the encoded attribute data block
        int attributeDataLen = 0;                // length returned by the vector or 0
        int responseLength;
        
        InetAddress destinationAddress;
        int destinationPort;
        byte[] sharedSecret;
        
        if ( sessionRequest == false )
        {
            // forward the request to the proxy target
            
            if ( proxyStateAttribute == null )
            {
                responseAttributes.mergeAttributes(
                    requestAttributes.getAttributeArray( 33 ) ); // Proxy-State
            }
            else
            {
                // append this handler's Proxy-State
                responseAttributes.addAttribute( proxyStateAttribute );
            }
            
            if ( translateProxyId )
                replaceNasAddress();

            destinationAddress = pendingRequest.getProxyNas().getAddress();
            destinationPort = remotePort;

            if ( !packetType.isAccounting() && !packetType.isDynAuth() ) 
            {
                // use a new authenticator and re-encrypt the hidden attributes for the target
                responseAuthenticator = pendingRequest.getProxyAuthenticator();
                try
                {
                    reencryptAttributes( pendingRequest.getClientNas(),
                                        pendingRequest.getRequestAuthenticator(),
                                        pendingRequest.getProxyNas(),
                                        responseAuthenticator );
                }
                catch ( AccessDropException e )
                {
                    recordMalformed( e.getMessage() );
                    return;
                }
            }
            else
            {
                // accounting and dm/coa requests are digested over an empty authenticator
                responseAuthenticator = context.EmptyAuthenticator;
            }
            sharedSecret = pendingRequest.getProxyNas().getSecret();
        }
        else
        if ( pendingRequest == null )
        {
            // reply directly to the source
            responseAuthenticator = requestAuthenticator;
            sharedSecret = nas.getSecret();
            destinationAddress = clientAddress;
            destinationPort = remotePort;

            responseAttributes.mergeAttributes(
                requestAttributes.getAttributeArray( 33 ) ); // Proxy-State
        }
        else
        {
            // relay the proxy target's response to the original client
            responseAuthenticator = pendingRequest.getRequestAuthenticator();
            sharedSecret = pendingRequest.getClientNas().getSecret();
            destinationAddress = pendingRequest.getClientAddress();
            destinationPort = pendingRequest.getClientPort();
            
            responseAttributes = removeOwnProxyStates( responseAttributes );

            if ( context.translateProxyId )
                lookupNasAddressPending();
            
            try
            {
                reencryptAttributes( pendingRequest.getProxyNas(),
                                    pendingRequest.getProxyAuthenticator(),
                                    pendingRequest.getClientNas(),
                                    pendingRequest.getRequestAuthenticator() );
            }
            catch ( AccessDropException e )
            {
                recordMalformed( e.getMessage() );
                return;
            }
        }
        
        // always add the persistent state information
        responseAttributes.addAttribute( persistentState.getStateAttribute() );

        // create the attribute data block if there are any attributes in the list
        if ( responseAttributes.size() > 0 )
        {
            attributeData = responseAttributes.createRadiusAttributeBlock();
            attributeDataLen = attributeData.length;
        }

        responseLength = HEADERSIZE + attributeDataLen;
        byte [] outBytes = new byte[ responseLength ];

        // complete the header with appropriate fields and insert our request authenticator
        writeHeader( outBytes, responseLength );
        System.arraycopy( responseAuthenticator, 0, outBytes, AUTHPOSN, AUTHSIZE );
        if ( attributeDataLen > 0 )
            System.arraycopy( attributeData, 0, outBytes, ATTRPOSN, attributeDataLen );
        
        addMessageAuthenticator( responseAuthenticator, outBytes );

        if ( sessionRequest == true
                    || packetType.isAccounting() == true
                    || packetType.isDynAuth() == true )
        {
            // digest the packet together with the shared secret and place the
            // result in the authenticator area.
            md5Digest.reset();
            md5Digest.update( outBytes );
            md5Digest.update( sharedSecret );
            byte [] authenticator = md5Digest.digest();
            System.arraycopy( authenticator, 0, outBytes, AUTHPOSN, AUTHSIZE );

            // remember the authenticator of a forwarded accounting or dm/coa
            // request to verify the target's response
            if ( sessionRequest == false
                    && ( packetType.isAccounting() == true
                            || packetType.isDynAuth() == true ) )
                pendingRequest.setProxyAuthenticator( authenticator );
        }

        if ( context.encryptHandler != null )
        {
            boolean hasProxyState = (responseAttributes.getBinaryAttribute( 33 ) != null);
            outBytes = context.encryptHandler.encrypt( outBytes, hasProxyState );
            responseLength = outBytes.length;
        }

        requestAttributes = responseAttributes;

        // abort if the buffer exceeds the maximum packet size
        if ( responseLength > context.maxPacketSize )
        {
            String message =
                new StringBuffer().append( A.toString("") )
                    .append( context.maxPacketSize ).toString();
            logDebug( message );
            logToServerLog( message, RADIUSServer.SL_FAILURE );
            return;
        }
        
        // send the reply packet
        DatagramPacket assembly = new DatagramPacket( outBytes, responseLength, destinationAddress, destinationPort );

        if ( isDebugEnabled() )
        {
            logDebug( A.toString("") );

            // print a debug dump of the packet that was sent to the destination
            dumpPacket( A.toString(""),
                                    assembly.getData(),
                                    assembly.getLength(),
                                    assembly.getAddress(),
                                    assembly.getPort() );
        }

        int i = 0;
        for ( ; i < 3; ++i )
        {
            try
            {
                socket.send( assembly );
            }
            catch ( IOException e )
            {
                try
                {
                    logDebug( new StringBuffer()
                        .append( A.toString("") )
                        .append( i )
                        .append( A.toString("") )
                        .append( 3 )
                        .append( " " )
                        .append( e )
                        .toString() );
                    Thread.sleep( 500 );
                    continue;
                }
                catch ( InterruptedException f )
                {
                    // if interrupted, return now
                    stopped = true;
                    return;
                }
            }

            // if we're here the packet was sent successfully so
            // get out of the loop so the failure code isn't executed
            break;
        }
        
        // the failure condition if the retry counter reached the max limit
        if ( i == 3 )
        {
            recordDropped( new StringBuffer().append( A.toString("") )
                                .append( clientAddress.getHostAddress() )
                                .append( "" )
                                .append( remotePort )
                                .toString() );
        }
        else
        {
            updateResponseStats();
            logDebug( A.toString("") );
        }
    }

    /**
    * Construct the response packet header. The code/id/len are set appropriately for the
    * packet type and the length given by the parameter. The authenticator area is left empty.
    * @param b byte[]
    * @param length int
    */
    private void writeHeader( byte [] buffer, int length )
    {
        buffer[ CODEPOSN ] = (byte)(packetCode & 0xff);
        buffer[ IDPOSN ] = (byte)identifier;
        buffer[ LENPOSN ] = (byte)(length >>> 8);
        buffer[ LENPOSN + 1 ] = (byte)( length & 0xff );
    }

    private final void replaceNasAddress()
    {
        // replace the NAS-IP-Address and NAS-Identifier attributes
        // (if they exist) with values for this server
        if ( pendingRequest == null ) return;

        if ( responseAttributes.exists( 4 ) ) // NAS-IP-Address
            responseAttributes.setAttribute( 4,
                                                context.serverInfo.targetAddr.getAddress() );
        if ( responseAttributes.exists( 32 ) ) // NAS-Identifier
            responseAttributes.setAttribute( 32,
                                                Util.toUTF8( context.serverInfo.targetName ) );
    }

    private final void lookupNasAddressPending()
    {
        // replace the NAS-IP-Address attribute (if it exists) with the
        // address of the proxy target of the pending request
        if ( pendingRequest == null ) return;
        
        if ( responseAttributes.exists( 4 ) ) // NAS-IP-Address
            responseAttributes.setAttribute( 4,
                                                pendingRequest.getProxyNas().getAddress().
                                                    getAddress() );
    }

    private final void cleanAuthAttributes( boolean sessionRequest )
    {
        responseAttributes.deleteAll( 33 ); // Proxy-State
        responseAttributes.deleteAll( 80 ); // Message-Authenticator
        
        // reserve a Message-Authenticator if the request had one
        if ( requestAttributes.exists( 80 ) )
            responseAttributes.addAttribute( 80, context.EmptyAuthenticator );
    }
    
    private final boolean findNas()
    {
        nas = context.clientNASList.getNAS( clientAddress );
        
        if ( nas == null )
            nas = context.proxyNASList.getNAS( clientAddress );

        if ( nas != null )
            countNasRequest();
        
        return (nas != null) ? true : false;
    }
    
    protected final boolean resolveNas()
    {
        if ( packetType.isDynAuth() == true
                && packetType.isResponse() == true )
        {
            // dm/coa responses can come from any known client or known proxy
            nas = context.clientNASList.getNAS( clientAddress );
            if ( nas == null )
                nas = context.proxyNASList.getNAS( clientAddress );
        }
        else
        if ( packetType.isRequest() == true )
            nas = context.clientNASList.getNAS( clientAddress );
        else
            nas = context.proxyNASList.getNAS( clientAddress );
        
        if ( nas == null )
        {
            if ( tryUnknownNas() == false )
            {
                recordInvalidRequest( new StringBuffer()
                                            .append( A.toString("") )
                                            .append( clientAddress.getHostAddress() )
                                            .append( A.toString("") )
                                            .toString() );
                return false;
            }
        }
        
        countNasRequest();
        
        return true;
    }
    
    private final boolean isDuplicateRequest()
    {
        // check for duplicate access and accounting requests; a null store is switched off
        boolean auth = ( localPort == context.serverInfo.authPort );
        Duplicate duplicates = auth ? context.authDuplicates : context.acctDuplicates;
        DuplicateNASPortId nasPortDuplicates = auth ? context.authNasPortDuplicates : context.acctNasPortDuplicates;
        if ( context.duplicateDetectionMethod == RADIUSServer.DUPLICATE_DETECTION_AUTHENTICATOR )
        {
            if ( duplicates != null
                && duplicates.exists( requestAuthenticator ) )
            {
                recordDuplicate();
                return true;
            }
        }
        else
        {
            if ( nasPortDuplicates != null
                && nasPortDuplicates.exists( nas,
                                              remotePort,
                                              identifier ) )
            {
                recordDuplicate();
                return true;
            }
        }
        
        return false;
    }
    
    private final boolean tryUnknownNas()
    {
        nas = null;
        
        if ( context.nasCallback != null )
            nas = context.nasCallback.unknownNAS( new NASInfo( this, context ) );
        
        if ( localPort == context.serverInfo.authPort )
            authClientEntry = context.snmpstats.getAuthNAS( nas );
        else
            acctClientEntry = context.snmpstats.getAcctNAS( nas );
        
        return (nas == null) ? false : true;
    }
    
    protected final boolean verifyMessageAuthenticator()
    {
        byte [] authenticator = requestAuthenticator;
        int attrposn = requestAttributes.findPosition( 80 ); // Message-Authenticator
        
        // an EAP-Message requires a Message-Authenticator
        if ( requestAttributes.exists( 79 ) == true
                && attrposn < 0 )
        {
            recordMalformed( A.toString("") );
            return false;
        }

        if ( attrposn < 0 )
            return true;
        
        byte [] data = packet.getData();
        int length = packet.getLength();
        
        switch ( packetCode )
        {
            case 1: // Access-Request
                if ( pendingRequest != null )
                    authenticator = pendingRequest.getRequestAuthenticator();
                break;
            case 2: // Access-Accept
            case 3: // Access-Reject
            case 11: // Access-Challenge
                if ( pendingRequest != null )
                    authenticator = pendingRequest.getProxyAuthenticator();
                break;
            case 4: // Accounting-Request
            case 5: // Accounting-Response
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                // copy the empty authenticator to the packet
                System.arraycopy( context.EmptyAuthenticator, 0,
                                    packet.getData(), AUTHPOSN, AUTHSIZE );
                break;
            default:
                return true;
		}
		
		byte [] authBytes = computeMessageAuthenticator( attrposn,
                                                        data,
                                                        length,
                                                        authenticator,
                                                        nas.getSecret() );

		byte [] clientsauthbytes = requestAttributes.getBinaryAttribute( 80 );
		if ( Util.cmp( authBytes, clientsauthbytes ) == false )
		{
		    recordMalformed( A.toString("") );
			return false;
		}
		
		return true;
    }
    
    // computes the Message-Authenticator of the outgoing packet and writes it into the buffer
    protected void addMessageAuthenticator( byte [] requestAuthenticator, byte [] buffer )
    {
        int attrposn = responseAttributes.findPosition( 80 ); // Message-Authenticator
        if ( attrposn < 0 ) return;
		
        NAS signingNas = nas;
		switch ( packetCode )
		{
			case 1: // Access-Request
				break;
			case 2: // Access-Accept
			case 3: // Access-Reject
			case 11: // Access-Challenge
				// a proxied response is signed with the original client's secret
				if ( pendingRequest != null )
                {
                    signingNas = pendingRequest.getClientNas();
                }
				break;
			default:
                if ( packetType.isExtended() == false )
                    return;
		}

		byte [] authBytes = computeMessageAuthenticator( attrposn,
                                                        buffer,
                                                        buffer.length,
                                                        requestAuthenticator,
                                                        signingNas.getSecret() );
		
		int posn = attrposn + ATTRPOSN + 2;
		
        // overwrite the zeroes in the packet with the created message authenticator field
		System.arraycopy( authBytes, 0, buffer, posn, HMAC_LENGTH );

        // if debugging is on, reinsert the message authenticator field into the attributelist
        if ( isDebugEnabled() == true )
            responseAttributes.setAttribute( 80, authBytes );
		
		return;
	}

    private final byte [] computeMessageAuthenticator( int attrposn, byte [] buffer, int length, byte [] requestAuthenticator, byte [] sharedSecret )
    {
        // hmac-md5 digest of a packet copy with the Message-Authenticator value zeroed
		byte [] copy = new byte[length];
		System.arraycopy( buffer, 0, copy, 0, length );
		if ( requestAuthenticator == null )
    		System.arraycopy( context.EmptyAuthenticator, 0, copy, ATTRPOSN + attrposn + 2, AUTHSIZE );
        else
        {
			// insert request authenticator
			System.arraycopy( requestAuthenticator, 0, copy, AUTHPOSN, AUTHSIZE );
			// write 16 zeroes to the message-authenticator field
    		System.arraycopy( context.EmptyAuthenticator, 0, copy, ATTRPOSN + attrposn + 2, AUTHSIZE );
        }
		
        HMAC_MD5 hmac = HMAC_MD5.get();
        
        try
        {
            hmac.init( new SecretKeySpec( sharedSecret, A.toString("") ) );
        }
        catch ( InvalidKeyException e )
        {
            return new byte[HMAC_LENGTH];
        }
        return hmac.doFinal( copy );
    }

    protected final void sendProxyResponse( boolean verify )
    {
        if ( restoreProxyStateFromRequest() == false )
            return;
        
        // check the authenticator
        if ( verify == true
                && verifyClientAuthenticator() == false )
        {
            recordBadAuthenticator( A.toString("") );
            return;
        }
        
		if ( isDebugEnabled() == true )
		{
			logDebug( new StringBuffer()
                    .append( A.toString("") )
                    .append( pendingRequest.getClientAddress().getHostAddress() )
                    .append( "" )
                    .append( pendingRequest.getClientPort() )
                    .toString() );
		}
		
        if ( context.proxyHandler != null )
            if ( verify == true
                    && changeProxyResponse() == false )
                return;
		
		sendResponse( verify );
    }

    private final boolean restoreProxyStateFromRequest()
    {
        AttributeList attributes;

        attributes = getProxyStateList();
        if ( attributes == null )
        {
            recordDropped( A.toString("") );
            return false;
        }

        try
        {
            restoreProxyState( attributes );
        }
        catch ( RADIUSServerException e )
        {
            recordDropped( new StringBuffer()
                                .append( A.toString("") )
                                .append( e.getMessage() )
                                .toString() );
            return false;
        }
        
        if ( verifyMessageAuthenticator() == false )
            return false;
        
        responseAttributes = removeOwnProxyStates( requestAttributes );
        return true;
    }

    /**
    * Record the pending request in the backup table and create the Proxy-State
    * attribute that identifies it.
    * <dl><dt> attribute structure:</dt><dd> <ul>
    *   <li>8 bytes - the first 8 bytes of the server's shared secret
    *   <li>4 bytes - key of the pending request in the backup table
    *   </ul> </dd>
    * </dl>
    * @param targetServer NAS
    * @param originAddress address of the original client
    * @param originPort port of the original client
    */
    protected final Attribute createProxyState( NAS targetServer,
        InetAddress originAddress,
        int originPort )
    {

        pendingRequest = new PendingRequest();
        pendingRequest.setRequestAuthenticator( requestAuthenticator );
        pendingRequest.setClientPort( originPort );
        pendingRequest.setClientAddress( originAddress );
        pendingRequest.setClientNas( nas );
        pendingRequest.setProxyNas( proxyNas );
        pendingRequest.proxyData = proxyData;

        pendingRequest.setRunning( context.roundTripTiming );
        pendingRequest.start();

        nas = proxyNas;
        
        // a CHAP-Password without CHAP-Challenge was computed over the request
        // authenticator, so send that authenticator as the CHAP-Challenge
        if ( requestAttributes.exists( 3 ) && requestAttributes.exists( 60 ) == false )
        {
            requestAttributes.addAttribute( 60, requestAuthenticator );
        }
        
        // new random authenticator for the forwarded request
        byte [] randomauth = new byte[AUTHSIZE];
        RadRand.nextBytes( randomauth );
        pendingRequest.setProxyAuthenticator( randomauth );

        // automatically generate a new session ID for this state
        int sessionID = context.backupSession.getKey();

        pendingRequest.setKey( sessionID );

        // build the attribute value
        byte [] sharedPrefix = context.sharedSecret;
        byte [] data = new byte[ 12 ];
        data[ 0 ] = sharedPrefix[ 0 ];
        data[ 1 ] = sharedPrefix[ 1 ];
        data[ 2 ] = sharedPrefix[ 2 ];
        data[ 3 ] = sharedPrefix[ 3 ];
        data[ 4 ] = sharedPrefix[ 4 ];
        data[ 5 ] = sharedPrefix[ 5 ];
        data[ 6 ] = sharedPrefix[ 6 ];
        data[ 7 ] = sharedPrefix[ 7 ];
        byte[] dword = ByteIterator.toBytes( sessionID );
        data[ 8 ] = dword[ 0 ];
        data[ 9 ] = dword[ 1 ];
        data[ 10 ] = dword[ 2 ];
        data[ 11 ] = dword[ 3 ];
        
        // enter it in the backup record table using this key
        context.backupSession.put( sessionID, pendingRequest );

        // and create an attribute
        return new Attribute( 33, data ); // Proxy-State
    }

    /**
    * Restore the pending request identified by the first Proxy-State attribute
    * of the given list from the backup table.
    * @param atrs AttributeList
    */
    private final boolean restoreProxyState( AttributeList atrs )
        throws RADIUSServerException
    {
        Attribute proxyState = null;
        proxyState = atrs.getAttributeAt( 0 );
        
        if ( proxyState == null )
        {
            // no proxy-state information available to recover
            removeSession();
            throw new RADIUSServerException( A.toString("") );
        }
        
        // get the key of the backup data
        byte [] data = proxyState.getAttributeData();
        int key = ByteIterator.toInt( data, 8 );
        
        try
        {
            pendingRequest = (PendingRequest)context.backupSession.get( key );
        }
        catch ( RADIUSServerException e )
        {
            removeSession();
            throw new RADIUSServerException(
                new StringBuffer()
                    .append( A.toString("") )
                    .append( e.getMessage() )
                    .toString() );
        }

        NAS destinationNas = null;
        if ( localPort == context.serverInfo.dmcoaPort )
        {
            destinationNas = context.proxyNASList.getNASByHash( pendingRequest.getProxyNas().hashCode() );
            if ( destinationNas == null )
                destinationNas = context.clientNASList.getNASByHash( pendingRequest.getProxyNas().hashCode() );
        }
        else
            destinationNas = context.proxyNASList.getNASByHash( pendingRequest.getProxyNas().hashCode() );
        
        // invalid NAS
        if ( destinationNas == null )
        {
            removeSession();
            throw new RADIUSServerException(
                new StringBuffer().append( A.toString("") )
                    .append( pendingRequest.getProxyNas().getAddress() )
                    .toString() );
        }

        // remove the entry from the backupTable
        context.backupSession.remove( key );
        
        nas = pendingRequest.getProxyNas();

        proxyData = pendingRequest.proxyData;
        
        return true;
    }

    protected final boolean proxyRequest()
        throws AccessDropException
    {
    	String realm = null;

        // drop a request that already carries more than one of our own Proxy-States
        if ( hasLoopedProxyState( requestAttributes ) )
        {
            
            throw new AccessDropException( A.toString("") );
        }
        
        if ( proxyRealm != null )
            realm = proxyRealm;
        else
            realm = packetType.getRealm( requestAttributes, context.getProxyCharacter() );
        
		if ( isLocalRealm( realm ) == true )
        {
            proxyNas = null;
			return false;
        }
        
		ProxyTarget target = findProxyTarget( realm );
		if ( target != null )
		{
			proxyNas = target.getNAS();
            
			proxyStateAttribute = createProxyState( proxyNas, clientAddress, remotePort );
			
			responseAttributes.mergeAttributes( requestAttributes );

            // check for proxy-state looping
            if ( hasLoopedProxyState( responseAttributes ) )
            {
                removeSession();
                throw new AccessDropException(
                    A.toString("") );
            }
			
			// now change the packet destination
			clientAddress = target.targetAddr;

            if ( localPort == context.serverInfo.authPort )
                remotePort = target.authPort;
            else
            if ( localPort == context.serverInfo.acctPort )
                remotePort = target.acctPort;
            else
            if ( localPort == context.serverInfo.dmcoaPort )
                remotePort = target.dmcoaPort;
            else
            {
                // server packet was received on unknown port
                logToServerLog( new StringBuffer()
                            .append( A.toString("") )
                            .append( localPort )
                            .append( A.toString("") )
                            .toString(),
                    RADIUSServer.SL_BOTH );
                removeSession();
                return false;
            }
            
			if ( isDebugEnabled() == true )
			{
				logDebug( new StringBuffer()
                    .append( A.toString("") )
                    .append( target.targetAddr.getHostAddress() )
                    .append( "" )
                    .append( remotePort )
                    .toString() );
			}
			logToServerLog( new StringBuffer()
                .append( A.toString("") )
                .append( target.targetName )
                .append( A.toString("") )
                .append( target.targetAddr )
                .append( "" )
                .toString(), RADIUSServer.SL_SUCCESS );
			
			return true;
		}
		else
		{
			String message = new StringBuffer()
                .append( A.toString("") )
                .append( realm )
                .append( A.toString("") )
                .toString();
            removeSession();
			throw new AccessDropException( message );
		}
    }

    private final AttributeList getProxyStateList()
    {
        // returns the last Proxy-State attribute of the request if it is
        // one of ours, otherwise null
        AttributeList list
            = extractProxyStates( true );
        if ( list == null )
            return null;

        if ( list.size() == 0 )
            return null;
            
        return list;
    }

    protected final boolean hasLoopedProxyState( AttributeList atrs )
    {
        // true if the list holds two or more Proxy-States
        // originated by this server

        int count = 0;
        Attribute [] attrs = atrs.getAttributeArray( 33 ); // Proxy-State
        for ( int i = 0; i < attrs.length; ++i )
        {
            Attribute state = attrs[ i ];
            byte [] rawstate
                = state.getAttributeData();
            if ( isOwnProxyState( rawstate ) )
            {
                if ( ++count > 1 )
                    return true;
            }
        }
        return false;
    }

    private final boolean isOwnProxyState( byte [] data )
    {
        // a Proxy-State of ours begins with the server's shared secret bytes
        return Util.cmp(
                            context.sharedSecret, 0,
                            data, 0,
                            context.sharedSecret.length );
    }

    private final boolean isLocalRealm( String realm )
    {
    	if ( realm == null ) realm = "";
    	
    	if ( realm.equals("" ) == false
                && context.serverInfo.getName().equals( realm ) == false
                && context.serverInfo.containsSynonym( realm ) == false )
			return false;
        return true;
    }

    protected final boolean changeProxyRequest()
    {
        getUserName();
        
        ProxyInfo proxyInfo = new ProxyInfo( this, context );
        
        // allow the proxyHandler to inspect and change the attribute list or
        // the proxy target
        try
        {
            context.proxyHandler.changeRequest( proxyInfo );
            proxyRealm = proxyInfo.transparentProxy;
            proxyData = proxyInfo.extra;
            
            AttributeList alist = proxyInfo.getResponseAttributeList();
            if ( alist != null )
                requestAttributes = alist;

            return true;
        }
        catch ( AccessDropException e )
        {
            recordDropped( e.getMessage() );
        }
        catch ( ProxyInfo.ProxyRejectException e )
        {
            rejectRequest( e, e.getMessage() );
        }
        catch ( ProxyInfo.ProxyChallengeException e )
        {
            challengeRequest( e, e.getMessage() );
        }
        catch ( AccessRejectException e )
        {
            rejectRequest( e, e.getMessage() );
        }
        return false;
    }

    private final boolean changeProxyResponse()
    {
        ProxyInfo proxyInfo = new ProxyInfo( this, context );
        
        try
        {
            proxyInfo.extra = proxyData;
            proxyInfo.roundTripTiming = pendingRequest;
            
            // allow the proxy handler to inspect and change the attribute list
            context.proxyHandler.changeResponse( proxyInfo );
            AttributeList alist = proxyInfo.getResponseAttributeList();
            if ( alist != null )
                responseAttributes = alist;

            // restore the proxy realm
            proxyInfo.transparentProxy = proxyRealm;
            return true;
        }
        catch ( AccessDropException e )
        {
            recordDropped( e.getMessage() );
        }
        catch ( ProxyInfo.ProxyRejectException e )
        {
            String realm = ( proxyRealm == null )
                            ? proxyInfo.getRealm()
                            : proxyRealm;

            if ( isLocalRealm( realm ) == true )
            {
                logDebug( A.toString("") );
            }

            // send an accounting request for the rejected response to the proxy target
            AttributeList list = new AttributeList();
            Attribute [] attrs = requestAttributes.getAttributes();
            for ( int i = 0; i < attrs.length; ++i )
            {
                switch ( attrs[ i ].getTag() )
                {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                    case 19:
                    case 20:
                    case 22:
                    case 23:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                        list.addAttribute( attrs[ i ] );
                        break;
                    default:
                        // all other attributes are discarded
                        break;
                }
            }
            
            list.addAttribute( 40, 6 ); // Acct-Status-Type
            
            try
            {
                NAS serverNas = pendingRequest.getProxyNas();
                InetAddress serverAddress =
                    serverNas.getAddress();

                ProxyTarget [] targets = proxyInfo.getProxyTargets();
                int serverPort = 0;
                for ( int i = 0; i < targets.length; ++i )
                {
                    if ( targets[ i ].getNAS().getAddress().equals( serverAddress ) )
                    {
                        // found
                        serverPort = targets[ i ].acctPort;
                        break;
                    }
                }
                if ( serverPort == 0 )
                {
                    logDebug( new StringBuffer()
                                    .append( A.toString("") )
                                    .append( serverAddress.getAddress() )
                                    .append( A.toString("") )
                                    .toString() );
                    return false;
                }

                RADIUSClient client = new RADIUSClient( 
                                            serverAddress,
                                            serverPort,
                                            serverNas.getSecret(),
                                            3000 );
                long startTime = System.currentTimeMillis();
                for ( int tryCount = 0; tryCount < 3; )
                {
                    try
                    {
                        int status = client.accounting( list );
                        if ( status != 5 ) // Accounting-Response
                        {
                            String errorMessage = new StringBuffer()
                                                    .append( A.toString("") )
                                                    .append( new PacketType().getName( status ) )
                                                    .toString();
                            if ( client.getError() > 0 )
                                errorMessage = new StringBuffer()
                                        .append( errorMessage )
                                        .append( A.toString("") )
                                        .append( client.getErrorString() )
                                        .toString();

                            throw new Exception( errorMessage );
                        }
                        
                        break;
                    }
                    catch ( ClientReceiveException e1 )
                    {
                        // retry with the elapsed time as Acct-Delay-Time
                        if ( ++tryCount >= 3 )
                        {
                            throw new Exception( A.toString("") );
                        }
                        list.delete( 41 );
                        list.addAttribute( 41, (int)
                            ( (int)( System.currentTimeMillis() - startTime) / 1000L ) );
                        client.reset();
                    }
                }
            }
            catch ( Exception e1 )
            {
                logDebug( new StringBuffer()
                                .append( A.toString("") )
                                .append( realm )
                                .append( A.toString("") )
                                .append( e1.getMessage() )
                                .toString() );
            }
            rejectRequest( e, e.getMessage() );
        }
        catch ( ProxyInfo.ProxyChallengeException e )
        {
            new StringBuffer().append( A.toString("") )
                .append( context.proxyHandler.getClass().getName() )
                .append( A.toString("") )
                .append( e.getMessage() )
                .toString();
            recordDropped( e.getMessage() );
        }
        catch ( AccessRejectException e )
        {
            rejectRequest( e, e.getMessage() );
        }
        // indicate this must not be sent as a response.
        return false;
    }

    private final AttributeList extractProxyStates( boolean last )
    {
        // return an AttributeList of the Proxy-State attributes.
        // if last=true, only return that last proxy-state attribute. if it is not
        // one originated by this server, pretend as if there are none.
        AttributeList list = new AttributeList();
        Attribute [] array = requestAttributes.getAttributeArray( 33 ); // Proxy-State
        
        if ( array.length == 0 )
            return null;
        
        if ( last == true )
        {
            if ( isOwnProxyState( array[ array.length - 1 ].getAttributeData() ) )
                list.addAttribute( array[ array.length - 1 ] );
            else
                list = null;
            return list;
        }
        
        for ( int i = 0; i < array.length; ++i )
        {
            Attribute atr = array[ i ];
            if ( isOwnProxyState( atr.getAttributeData() ) == false )
                list.addAttribute( atr );
        }
        
        return ( list.size() == 0 )
                ? null
                : list;
    }

    protected final AttributeList removeOwnProxyStates( AttributeList attributes )
    {
        Attribute [] atrs = attributes.getAttributeArray( 33 ); // Proxy-State
        int removeCount = 0;
        int count = atrs.length;
        if ( count == 0 )
            return attributes;
        attributes.deleteAll( 33 );
        
        for ( int i = 0; i < count; ++i )
        {
            Attribute atr = atrs[ i ];
            if ( isOwnProxyState( atr.getAttributeData() ) )
            {
                atrs[ i ] = null;
                ++removeCount;
            }
        }
        if ( count > 0 && removeCount > count )
            logDebug( A.toString("") );
        for ( int i = 0; i < atrs.length; ++i )
        {
            // restore the attribute if it wasn't one of our proxy states
            if ( atrs[ i ] != null )
                attributes.addAttribute( atrs[ i ] );
        }
        return attributes;
    }

    private final String getUserName()
    {
        return requestAttributes.getStringAttribute( 1 ); // User-Name
    }

    protected final void logToServerLog( String message, int level )
    {
        // generate a string combining the packet identifier and message
        String prefix = new StringBuffer( "" ) .append( identifier ).append( A.toString("") ).toString();
        
        switch ( context.svrLog.level & level )
        {
            case RADIUSServer.SL_SUCCESS:
		String successLine = new StringBuffer()
                            .append( prefix )
                            .append( packetType.getName( packetCode ) )
                            .append( A.toString("") )
                            .append( packetLength )
                            .append( " " )
                            .append( clientAddress.getHostAddress() )
                            .append( "" )
                            .append( remotePort )
                            .append( ' ' )
                            .toString();
                context.svrLog.write( new StringBuffer().append( successLine ).append( message ).toString() );
                break;
            case RADIUSServer.SL_FAILURE:
		String failureLine = new StringBuffer()
                                .append( prefix )
                                .append( packetType.getName( packetCode ) )
                                .append( A.toString("") )
                                .append( packetLength )
                                .append( " " )
                                .append( clientAddress.getHostAddress() )
                                .append( "" )
                                .append( remotePort )
                                .append( ' ' )
                                .toString();
                context.svrLog.write( new StringBuffer().append( failureLine ).append( message ).toString() );
                break;
            case RADIUSServer.SL_BOTH:
		String bothLine = new StringBuffer()
                            .append( prefix )
                            .append( packetType.getName( packetCode ) )
                            .append( A.toString("") )
                            .append( packetLength )
                            .append( " " )
                            .append( clientAddress.getHostAddress() )
                            .append( "" )
                            .append( remotePort )
                            .append( ' ' )
                            .toString();
                context.svrLog.write( new StringBuffer().append( bothLine ).append( message ).toString() );
                break;
            default:
                break;
        }
    }

    protected final void logDebug( String message )
    {
        if ( isDebugEnabled() == true )
        {
            // generate a string combining the packet identifier and message
            String prefix = new StringBuffer( "")
                            .append( identifier )
                            .append( A.toString("") )
                            .toString();

            String line = new StringBuffer()
                            .append( prefix )
                            .append( new PacketType().getName( packetCode ) )
                            .append( A.toString("") )
                            .append( packetLength )
                            .append( " " )
                            .append( clientAddress.getHostAddress() )
                            .append( "" )
                            .append( remotePort )
                            .append( ' ' )
                            .toString();

            context.dbgLog.write( new StringBuffer().append( line ).append( message ).toString() );
        }
    }

    protected final boolean isDebugEnabled()
    {
        if ( context.dbgLog.enabled == false )
            // the logger is not enabled
            return false;
            
        if ( context.debugFilter == null )
            // list is not initialized
            return true;
            
        if ( context.debugFilter.isEmpty() )
            // list is empty
            return true;

        return ( context.debugFilter.contains( sourceAddress ) );
    }

    /**
    * Print a dump of a packet to the debug log. Only prints if debug mode is on.
    * <p>
    * @param message String
    * @param data byte[]
    * @param length int
    * @param sourceAddress InetAddress
    * @param sourcePort int
    */
    protected final void dumpPacket(
        String message, byte [] data, int length, InetAddress sourceAddress, int sourcePort )
    {
        if ( !isDebugEnabled() ) return;
	    
        if ( requestAttributes == null )
            requestAttributes = new AttributeList();
        
        ByteIterator bit = new ByteIterator( data, false );
        
        // generate a string combining the packet identifier and message
        String prefix = new StringBuffer( "" )
                        .append( identifier )
                        .append( A.toString("") )
                        .toString();

        String dump = new StringBuffer()
                        .append( "\n" )
                        .append( prefix )
                        .append( A.toString("") )
                        .append( message )
                        .append( A.toString("") )
                        .append( prefix )
                        .append( A.toString("") )
                        .append( sourceAddress.getHostAddress() )
                        .append( "" )
                        .append( sourcePort )
                        .append( A.toString("") )
                        .append( length )
                        .append( A.toString("") )
                        .append( new PacketType().getName( packetCode) )
                        .append( "\n" )
                        .append( bit.dump( 0, length ) )
                        .append( A.toString("") )
                        .append( requestAttributes )
                        .append( "\n" )
                        .append( prefix )
                        .append( A.toString("") )
                        .toString();

        context.dbgLog.write( dump );
    }

    private final void countNasRequest()
    {
        // increments the total number of requests by
        // the NAS
        
        if ( localPort == context.serverInfo.authPort )
        {
            authClientEntry = context.snmpstats.getAuthNAS( nas );
            ++authClientEntry.accessRequests;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            acctClientEntry = context.snmpstats.getAcctNAS( nas );
            ++acctClientEntry.requests;
        }
        else
        if ( isDynAuthDisconnect() || isDynAuthCoa() )
        {
            dynAuthClientEntry = context.snmpstats.getDynAuthNAS( nas );
        }
        
        RadRand.add( nas.hashCode() );
    }

    final void updateResponseStats()
    {
        // increment session code response messages
        switch ( packetCode )
        {
            case 2: // Access-Accept
                if ( localPort == context.serverInfo.authPort )
                {
                    ++context.snmpstats.radiusAuthServTotalAccessAccepts;
                    ++authClientEntry.accessAccepts;
                }
                else
                if ( localPort == context.serverInfo.acctPort )
                {
                    ++context.snmpstats.radiusAccServTotalResponses;
                    ++acctClientEntry.responses;
                }
                break;
            case 3: // Access-Reject
                if ( localPort == context.serverInfo.authPort )
                {
                    ++context.snmpstats.radiusAuthServTotalAccessRejects;
                    ++authClientEntry.accessRejects;
                }
                else
                if ( localPort == context.serverInfo.acctPort )
                {
                    ++context.snmpstats.radiusAccServTotalResponses;
                    ++acctClientEntry.responses;
                }
                break;
            case 11: // Access-Challenge
                if ( localPort == context.serverInfo.authPort )
                {
                    ++context.snmpstats.radiusAuthServTotalAccessChallenges;
                    ++authClientEntry.accessChallenges;
                }
                break;
            case 5: // Accounting-Response
                if ( localPort == context.serverInfo.acctPort )
                {
                    ++context.snmpstats.radiusAccServTotalResponses;
                    ++acctClientEntry.responses;
                }
                break;
            case 40:
                if ( dynAuthClientEntry == null ) break;
                ++dynAuthClientEntry.disconRequests;
                if ( requestAttributes.exists( 6 )
                        && requestAttributes.getInt( 6 ) == 17 )
                    ++dynAuthClientEntry.disconAuthOnlyRequests;
                break;
            case 41:
                if ( dynAuthClientEntry == null ) break;
                ++dynAuthClientEntry.disconAcks;
                ++dynAuthClientEntry.disconSessionsRemoved;
                break;
            case 42:
                if ( dynAuthClientEntry == null ) break; 
                ++dynAuthClientEntry.disconNaks;
                if ( requestAttributes.exists( 6 )
                        && requestAttributes.getInt( 6 ) == 17 )
                    ++dynAuthClientEntry.disconNakAuthOnlyRequests;
                if ( requestAttributes.exists( 101 )
                        && requestAttributes.getInt( 101 ) == 503 )
                    ++dynAuthClientEntry.disconNakSessNoContext;
                break;
            case 43:
                if ( dynAuthClientEntry == null ) break; 
                ++dynAuthClientEntry.coaRequests;
                if ( requestAttributes.exists( 6 )
                        && requestAttributes.getInt( 6 ) == 17 )
                    ++dynAuthClientEntry.coaAuthOnlyRequests;
                break;
            case 44:
                if ( dynAuthClientEntry == null ) break; 
                ++dynAuthClientEntry.coaAcks;
                ++dynAuthClientEntry.coaSessionsChanged;
                break;
            case 45:
                if ( dynAuthClientEntry == null ) break; 
                ++dynAuthClientEntry.coaNaks;
                if ( requestAttributes.exists( 6 )
                        && requestAttributes.getInt( 6 ) == 17 )
                    ++dynAuthClientEntry.coaNakAuthOnlyRequests;
                if ( requestAttributes.exists( 101 )
                        && requestAttributes.getInt( 101 ) == 503 )
                    ++dynAuthClientEntry.coaNakSessNoContext;
                break;
            default:
                break;
		}
		
	}
	
    private final void recordInvalidRequest( String message )
    {
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
        ++context.stats.totalFailed;
        
        if ( localPort == context.serverInfo.authPort )
        {
            ++context.snmpstats.radiusAuthServTotalInvalidRequests;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            ++context.snmpstats.radiusAccServTotalInvalidRequests;
        }
        else
        if ( isDynAuthCoa() )
            ++context.snmpstats.radiusDynAuthServerCoAInvalidClientAddresses;
        else
        if ( isDynAuthDisconnect() )
            ++context.snmpstats.radiusDynAuthServerDisconInvalidClientAddresses;
    }

    protected void recordDropped( String message )
    {
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
        ++context.stats.totalFailed;
        
        if ( localPort == context.serverInfo.authPort )
        {
            ++context.snmpstats.radiusAuthServTotalPacketsDropped;
            // increment the client NAS stat entry
            ++authClientEntry.packetsDropped;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            ++context.snmpstats.radiusAccServTotalPacketsDropped;
            // increment the client NAS stat entry
            ++acctClientEntry.packetsDropped;
        }
        else
        if ( isDynAuthCoa() )
            ++dynAuthClientEntry.coaPacketsDropped;
        else
        if ( isDynAuthDisconnect() )
            ++dynAuthClientEntry.disconPacketsDropped;
    }

    protected void recordBadAuthenticator( String message )
    {
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
        ++context.stats.totalFailed;
        
        if ( localPort == context.serverInfo.authPort )
        {
            ++context.snmpstats.radiusAuthServTotalBadAuthenticators;
            // increment the client NAS stat entry
            ++authClientEntry.badAuthenticators;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            ++context.snmpstats.radiusAccServTotalBadAuthenticators;
            // increment the client NAS stat entry
            ++acctClientEntry.badAuthenticators;
        }
        else
        if ( isDynAuthCoa() )
            ++dynAuthClientEntry.coaBadAuthenticators;
        else
        if ( isDynAuthDisconnect() )
            ++dynAuthClientEntry.disconBadAuthenticators;
    }

    private final void logFailure( String message )
    {
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
    }
    
    private final void recordDuplicate()
    {
        String message = new StringBuffer()
                            .append( A.toString("") )
                            .append( nas.getAddress().getHostAddress() )
                            .append( "" )
                            .append( remotePort )
                            .append( A.toString("") )
                            .append( identifier )
                            .toString();
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
        ++context.stats.totalFailed;
        
        if ( localPort == context.serverInfo.authPort )
        {
            // duplicate access request
            ++context.snmpstats.radiusAuthServTotalDupAccessRequests;
            ++authClientEntry.dupAccessRequests;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            // duplicate accounting request
            ++context.snmpstats.radiusAccServTotalDupRequests;
            ++acctClientEntry.dupRequests;
        }
        else
        if ( isDynAuthCoa() )
            ++dynAuthClientEntry.dupCoaRequests;
        else
        if ( isDynAuthDisconnect() )
            ++dynAuthClientEntry.dupDisconRequests;
    }
    
    protected final void recordMalformed( String message )
    {
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
        ++context.stats.totalFailed;
        
        if ( localPort == context.serverInfo.authPort )
        {
            ++context.snmpstats.radiusAuthServTotalMalformedAccessRequests;
            ++authClientEntry.malformedAccessRequests;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            ++context.snmpstats.radiusAccServTotalMalformedRequests;
            ++acctClientEntry.malformedRequests;
        }
        else
        if ( isDynAuthCoa() )
            ++dynAuthClientEntry.malformedCoaRequests;
        else
        if ( isDynAuthDisconnect() )
            ++dynAuthClientEntry.malformedDisconRequests;
    }

    private final void recordUnknownType( String message )
    {
        logDebug( message );
        logToServerLog( message, RADIUSServer.SL_FAILURE );
        ++context.stats.totalFailed;
        
        if ( localPort == context.serverInfo.authPort )
        {
            ++context.snmpstats.radiusAuthServTotalUnknownTypes;
            ++authClientEntry.unknownTypes;
        }
        else
        if ( localPort == context.serverInfo.acctPort )
        {
            ++context.snmpstats.radiusAccServTotalUnknownTypes;
            ++acctClientEntry.unknownTypes;
        }
        else
        if ( isDynAuthCoa() || isDynAuthDisconnect() )
            ++dynAuthClientEntry.unknownTypes;
    }

    protected boolean isDynAuthCoa()
    {
        if ( localPort != context.serverInfo.dmcoaPort )
            return false;
        
        if ( packetCode == 43
                || packetCode == 45
                || packetCode == 44 )
            return true;
        
        return false;
    }

    protected boolean isDynAuthDisconnect()
    {
        if ( localPort != context.serverInfo.dmcoaPort )
            return false;
        
        if ( packetCode == 40
                || packetCode == 42
                || packetCode == 41 )
            return true;
        
        return false;
    }
    
    protected final boolean verifyRequestAuthenticator()
    {
        md5Digest.reset();
        // get the data of the last request
        byte [] buf = new byte[packetLength];
        System.arraycopy( packet.getData(), 0, buf, 0, packetLength );

        // make the authenticator area all 0
        System.arraycopy( context.EmptyAuthenticator, 0, buf, AUTHPOSN, AUTHSIZE );

        // digest the packet together with the shared secret
        md5Digest.update( buf );
        md5Digest.update( nas.getSecret() );
        byte [] auth = md5Digest.digest();
        // compare it with the request authenticator
        return Util.cmp( auth, requestAuthenticator );
    }

    private final boolean verifyClientAuthenticator()
    {
        return RADIUSClient.checkAuthenticator( packet.getData(),
                                                packetLength,
                                                pendingRequest.getProxyAuthenticator(),
                                                pendingRequest.getProxyNas().getSecret() );
    }
    
    final void reencryptAttributes( NAS oldNas, byte [] oldAuth, NAS replacementNas, byte [] replacementAuth )
        throws AccessDropException
    {
        // Attributes which this routine recrypts in responseAttributes:
        // 2: User-Password
        // 26: Vendor-Specific
        // 69: Tunnel-Password
        int count = responseAttributes.size();

        for ( int i = 0; i < count; ++i )
        {
            // inspect the attribute
            Attribute attr = responseAttributes.getAttributeAt( i );
            int tag = attr.getTag();
            byte [] temp, reencrypted;
            
            switch ( tag )
            {
                case 2: // User-Password
                    temp = attr.getAttributeData();
                    if ( temp == null ) break;
                    
                    // the length of the data must be a multiple of 16
                    if ( (temp.length % 16) != 0 )
                        throw new AccessDropException( 
                            new StringBuffer()
                            .append( A.toString("") )
                            .append( temp.length )
                            .append( A.toString("") )
                            .toString() );
                    
                    temp = RADIUSEncrypt.decrypt( temp, oldNas.getSecret(), oldAuth );
                    reencrypted = RADIUSEncrypt.encrypt( temp, replacementNas.getSecret(), replacementAuth );
                    attr = new Attribute( tag, reencrypted );
                    responseAttributes.setAttributeAt( i, attr );
                    break;

                case 69: // Tunnel-Password
                    attr.convertToTunnel();
                    byte[] salt = null;
                    byte [] attrData = attr.getAttributeData();
                    if ( attrData == null ) break;
                    
                    // decrypt with salt, auth, input key
                    temp = RADIUSEncrypt.saltDecode( attrData, oldNas.getSecret(), oldAuth );
                    
                    // reencrypt with the same salt using the replacement key and authenticator
                    salt = new byte[ 2 ];
                    salt[ 0 ] = attrData[ 0 ];
                    salt[ 1 ] = attrData[ 1 ];
                    temp = RADIUSEncrypt.saltEncode( salt,
                                                        temp,
                                                        replacementNas.getSecret(),
                                                        replacementAuth );

                    int tunnelTag = attr.getTunnelTag();
                    attr = new Attribute( tag, tunnelTag, temp );
                    responseAttributes.setAttributeAt( i, attr );
                    break;

                case 26: // Vendor-Specific
                    int vendorID = attr.getVendorID();
                    
                    boolean oldHasLong
                        = oldNas.hasLongVendorSpecificTags( vendorID );
                    boolean replHasLong
                        = replacementNas.hasLongVendorSpecificTags( vendorID );
                    
                    // old attribute in short format, now long format
                    if ( oldHasLong == false
                            && replHasLong == true )
                    {
                        VendorSpecific vs = new VendorSpecific( attr );
                        responseAttributes.setAttributeAt( i, vs.getAttribute() );
                    }
                    
                    if ( vendorID != 311 )
                        // only Microsoft vendor attributes (vendor id 311) hold encrypted values
                        break;
                    
                    VendorSpecific vs = new VendorSpecific( attr );
                    int vcount = vs.size();
                    for ( int j = 0; j < vcount; ++j )
                    {
                        Attribute va = vs.getAttributeAt( j );
                        int vtag = va.getTag();

                        byte [] password = null;
                        switch ( vtag )
                        {
                            case 12:
                                // password style encryption
                                password = RADIUSEncrypt.decrypt( va.getAttributeData(), oldNas.getSecret(), oldAuth );
                                password = RADIUSEncrypt.encrypt( password, replacementNas.getSecret(), replacementAuth );
                                vs.setAttributeAt( j, new Attribute( vtag, password ) );
                                break;
                                
                            case 16:
                            case 17:
                                // salted encryption
                                byte [] vendorValue;
                                byte [] vendorData = va.getAttributeData();
                                
                                // decrypt with salt, auth, input key
                                vendorValue = RADIUSEncrypt.saltDecode( vendorData, oldNas.getSecret(), oldAuth );
                                
                                // reencrypt with the same salt using the
                                // replacement key and authenticator
                                byte [] vendorSalt = new byte[ 2 ];
                                vendorSalt[ 0 ] = vendorData[ 0 ];
                                vendorSalt[ 1 ] = vendorData[ 1 ];
                                vendorValue = RADIUSEncrypt.saltEncode( vendorSalt,
                                                        vendorValue,
                                                        replacementNas.getSecret(),
                                                        replacementAuth );
                                
                                vs.setAttributeAt( j, new Attribute( vtag, vendorValue ) );
                                
                                break;
                        }
                        // set the new vendor-specific
                        attr = vs.getAttribute();
                        responseAttributes.setAttributeAt( i, attr );
                    } // j
                    break;
            } // switch ( tag )
        } // i
        return;
    }

	/**
	* @param realm can be a target name or a target synonym
	*/
	protected final ProxyTarget findProxyTarget( String realm )
	{
		proxyRealm = null;
		
    	if ( realm == null ) realm = "";
		
		for ( Map.Entry e : (Set<Map.Entry>) context.proxyTargets.entrySet() )
		{
            ProxyTarget t = (ProxyTarget)e.getValue();

    		if ( t.targetName.equals( realm )
						|| t.containsSynonym( realm ) )
    		{
				// use the proxy target name as the realm
				proxyRealm = t.targetName;
				return t;
    		}
		}
		
		if ( realm.length() == 0 )
            // an empty realm belongs to the local server
			proxyRealm = context.serverInfo.targetName;
		return null;
	}

    private final void queueDynAuthRequest()
    {
        if ( context.dmcoaQueue == null
                || packetType.isRequest() == false )
            return;

        if ( nas.allowCoARequests() == false
                && nas.allowDisconnectRequests() == false )
            return;

        context.coaRouter.add( requestAttributes, nas );
    }
    
    private final void removeSession()
    {
        // remove this request from the duplicate detection tables

        if ( context.duplicateDetectionMethod == RADIUSServer.DUPLICATE_DETECTION_AUTHENTICATOR )
        {
            if ( localPort == context.serverInfo.authPort && context.authDuplicates != null )
            {
            	context.authDuplicates.remove( requestAuthenticator );
            }
            else
            if ( localPort == context.serverInfo.acctPort && context.acctDuplicates != null )
            {
            	context.acctDuplicates.remove( requestAuthenticator );
            }
        }
        else
        {
            if ( localPort == context.serverInfo.authPort )
            {
                if ( context.authNasPortDuplicates != null )
                    context.authNasPortDuplicates.remove( nas, remotePort, identifier );
                
            }
            else
            if ( context.acctNasPortDuplicates != null )
            {
                context.acctNasPortDuplicates.remove( nas, remotePort, identifier );
            }
        }
    }
}
