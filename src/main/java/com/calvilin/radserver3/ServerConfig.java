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

protected Vector debugFilter;
/** Reference to the main radius server class */
public RADIUSServer server;
/** Listener thread for the accounting port. */
protected Thread acctThread;
/** The PacketQueue that receives on the accounting port. */
protected PacketQueue acctQueue;
/** Listener thread for the authentication port. */
protected Thread authThread;
/** The PacketQueue that receives on the authentication port. */
protected PacketQueue authQueue;

/** Listener thread for the CoA/Disconnect-Message port. */
protected Thread dmcoaThread;
/** The PacketQueue that receives on the CoA/Disconnect-Message port. */
protected PacketQueue dmcoaQueue;

/** Maximum number of packets processed at once */
protected int maxPackets;
/** Minimum number of session workers */
protected int minPackets;
/** ProxyTarget object representing the Radius server itself. */
public ProxyTarget serverInfo;

/** Default shared secret. */
protected byte[] sharedSecret;

protected boolean roundTripTiming = false;

/** Empty authenticator value */
public static final byte[] EmptyAuthenticator = {(byte)0, 
    (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
    (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
    (byte)0, (byte)0, (byte)0};

/** Server wide NAS list for all clients */
protected NASList clientNASList;
/** Server wide NAS list for all proxy servers */
protected NASList proxyNASList;

/** Proxy targets by name */
protected Hashtable proxyTargets;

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

/** Duplicate detection method, a RADIUSServer.DUPLICATE_DETECTION_ value */
protected int duplicateDetectionMethod;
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
protected boolean translateProxyId;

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
