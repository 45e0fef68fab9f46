package com.calvilin.radserver3;

import com.calvilin.radserver3.dmcoaserver.DMCOARouter;
import com.calvilin.radserver3.module.Module;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;

public final
class ServerConfig
{
/** The maximum number of bytes in a RADIUS packet. */
public int maxPacketSize = 4096;

/** Log file handle to the system log file */
public LogImpl svrLog = null;

/** Log file handle to the debugging file */
public LogImpl dbgLog = null;

protected Vector pendingRequests;
/** Reference to the main radius server class */
public RADIUSServer server;
/** Receiver thread handle for handling received RADIUS packets. */
protected Thread receiverThread;
/** The PacketQueue that handles the received RADIUS packets. */
protected PacketQueue receiverQueue;
/** Sender thread for handling outgoing RADIUS packets. */
protected Thread senderThread;
/** The PacketQueue that holds the outgoing Radius packets. */
protected PacketQueue senderQueue;

/** Timer thread. */
protected Thread timerThread;
/** The PacketQueue used by the timer thread. */
protected PacketQueue timerQueue;

/** Authentication port */
protected int authPort;
/** Accounting port */
protected int acctPort;
/** ProxyTarget object representing the Radius server itself. */
public ProxyTarget serverInfo;

/** Default shared secret. */
protected byte[] sharedSecret;

protected boolean running = false;

/** Empty authenticator value */
public static final byte[] EmptyAuthenticator = {(byte)0, 
    (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
    (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
    (byte)0, (byte)0, (byte)0};

/** Server wide NAS list for all clients */
protected NASList clientNASList;
/** Server wide NAS list for all proxy servers */
protected NASList proxyNASList;

/** Session table */
protected Hashtable sessionTable;

/** Callback class handle to handle Access Request packets.*/
protected AccessImpl accessHandler = null;

/** Callback class handle to handle Accounting Requests .*/
protected AccountingImpl accountingHandler = null;

/** Callback class handle to handle Proxy Requests .*/
protected ProxyImpl proxyHandler = null;

/** Callback class handle to handle Snoop Requests .*/
protected SnoopImpl   snoopHandler = null;

/** Callback class handle to handle Encryption and Decryption.*/
protected EncryptImpl encryptHandler = null;

/** Callback class handle to handle NAS related callbacks.*/
protected NASCallBack nasCallback = null;

/** Callback class handle to handle all packet types */
protected ExtendedPacketImpl extendedPacketHandler;

/** The Dynamic Authorization (CoA) packet router */
protected DMCOARouter     coaRouter;

public SNMPStats snmpstats;
public RADIUSStats stats;

/** Packet counter */
protected int packetCounter;
/** Duplicate detection for authentication requests. */
protected Duplicate authDuplicates;
/** Duplicate detection for accounting requests. */
protected Duplicate acctDuplicates;
/** NAS-Port based duplicate detection for authentication requests. */
protected DuplicateNASPortId authNasPortDuplicates;
/** NAS-Port based duplicate detection for accounting requests. */
protected DuplicateNASPortId acctNasPortDuplicates;

/** Character that holds the proxy through realm character */
protected char proxyCharacter = '@';

/** Character that holds the proxy through prefix character */
protected char prefixCharacter = '/';

/** Handle to session manager */
public  SessionManager          sessionMgr;

/** Handle to the session store */
protected SessionStore          stateStore;

/** Handle to the call state */
protected PersistentSession     stateSession;
protected PersistentSession     backupSession;

/** Handle to the module database */
public Module                   module;

public boolean multihomedAll;
protected boolean useMultihome;

public PersistentSession getStateSession()
{
    return stateSession;
}

public NAS getClientNAS(InetAddress aHost)
{
	return clientNASList.getNAS(aHost);
}

public NAS[] getClientList()
{ 
	return clientNASList.getNASArray();
}

public NAS[] getProxyServerList()
{ 
	return proxyNASList.getNASArray();
}

public void addClientNASListObsever(Observer obs)
{
	clientNASList.addObserver(obs);
}

public void addProxyNASListObsever(Observer obs)
{
	proxyNASList.addObserver(obs);
}

public void deleteClientNASListObsever(Observer obs)
{
	clientNASList.deleteObserver(obs);
}

public void deleteProxyNASListObsever(Observer obs)
{
	proxyNASList.deleteObserver(obs);
}

public char getProxyCharacter() { return proxyCharacter;}

public char getPrefixCharacter() { return prefixCharacter;}

} // ServerConfig Class
