package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.DefaultDictionary;
import com.calvilin.radserver3.dictionary.RADIUSDictionary;
import com.calvilin.radserver3.dmcoaserver.DMCOARouter;
import com.calvilin.radserver3.module.Module;
import com.calvilin.radserver3.radutil.RadRand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Main class of the RADIUS server. Runs the authentication, accounting
 * and CoA/Disconnect-Message listeners, each on its own thread.
 */
public final class RADIUSServer {

    /**
     * Library Version
     */
    public static final String Version = "";

/**
 * Server log levels.
 */
    /** Log successful events */
    public static final int SL_SUCCESS = 1;
    /** Log failed events */
    public static final int SL_FAILURE = 2;
    /** Log successful and failure */
    public static final int SL_BOTH = SL_SUCCESS | SL_FAILURE;
    /** Log nothing */
    public static final int SL_NONE = 0;

/**
 * Duplicate Detection Method Flags
 */
    /** The default, detect duplicates by comparing the authenticator fields. */
    public static final int DUPLICATE_DETECTION_AUTHENTICATOR = 1;
    /** Detect duplicates by comparing the NASPort attributes. */
    public static final int DUPLICATE_DETECTION_NASPORTID = 2;

/**
 * Default port information
 */
    /** Default maximum packet threshold */
    public static final int DEFAULT_MAX_PACKETS = 50;
    /** Default authentication server port */
    public static final int AUTH_PORT = 1812;
    /** Default alternative authentication server port */
    public static final int ALT_AUTH_PORT = 1645;
    /** Default accounting server port */
    public static final int ACCT_PORT = 1813;
    /** Default alternative accounting server port */
    public static final int ALT_ACCT_PORT = 1646;
    /** Default CoA/Disconnect-Message server port */
    public static final int DMCOA_PORT = 3799;

/**
 * Local definitions
 */

    /** Configuration information common to all implementation objects */
    private ServerConfig config;

    /** Number of started listeners, balanced against the number of stops */
    private int connectionCount;

    /* *****************************************************************
     *
     * Public constructor/destructor
     *
     * ***************************************************************** */

    /**
     * Constructs a RADIUS Server object. Sets up internal default
     * values including the RADIUS dictionary, the default packet types
     * and the state session tables.
     *
     * @exception RADIUSServerException if the random number generator
     * cannot be started.
     */
    public RADIUSServer() throws RADIUSServerException {
        connectionCount=0;
        try {
            RadRand.start(); // start the random number generator
        } catch(RADIUSException e) {
            throw new RADIUSServerException(StringDecoder.toString("")+e.getMessage());
        }
        config = new ServerConfig();
        config.proxyTargets = new Hashtable();
        config.debugFilter = new Vector();
        config.server = this;
        config.maxPackets = DEFAULT_MAX_PACKETS;
        config.minPackets = 1;
        setMultihome(true); // default to multihome
        config.stateStore = new SessionStore();

        addAuthPacketType(1, 1);
        addAuthPacketType(2, 0);
        addAuthPacketType(3, 0);
        addAuthPacketType(11, 0);
        addAcctPacketType(4, 1);
        addAcctPacketType(5, 0);

        clearStats(); // initialize statistics

        AV.addDictionary(new DefaultDictionary());
        new PacketType().getName(0);

        //** Initialize client and proxy NAS lists **//
        config.clientNASList = new NASList();
        config.proxyNASList = new NASList();

        config.translateProxyId = false;

        //** Create the state session tables **//
        config.stateSession = new PersistentSession(StringDecoder.toString(""));
        config.stateSession.startThread();
        config.backupSession = new PersistentSession(StringDecoder.toString(""));
        config.backupSession.startThread();
        config.module = new Module(config); // initialize the module handler
        config.duplicateDetectionMethod = DUPLICATE_DETECTION_AUTHENTICATOR; // Default behaviour
    }


    /* *****************************************************************
     *
     * SNMP command server control
     *
     * ***************************************************************** */

    /**
     * Starts the SNMP server.
     *
     * @param readCommunity Community string for SNMP reads.
     * @param writeCommunity Community string for SNMP writes.
     * @param trapCommunity Community string used when sending traps.
     * @param snmpPort The port on which SNMP requests are received; 0 selects 161.
     * @param trapIP IP address to which traps should be sent.
     * @param trapPort Port number to send traps to; 0 selects 162.
     */
    public void startSNMP(String readCommunity,
                            String writeCommunity,
                            String trapCommunity,
                            int snmpPort,
                            InetAddress trapIP,
                            int trapPort) throws RADIUSServerException {
    	if(snmpPort == 0) {
    		snmpPort = 161;
    	}
    	if(trapPort == 0) {
    		trapPort = 162;
    	}
    	if(readCommunity == null) {
    		readCommunity = StringDecoder.toString("");
    	}
    	if(writeCommunity == null) {
    		writeCommunity = StringDecoder.toString("");
    	}
        config.snmpstats = new SNMPStats(config,
                                        readCommunity,
                                        writeCommunity,
                                        trapCommunity,
                                        snmpPort,
                                        trapIP,
                                        trapPort);
    }

    /**
     * Starts the SNMP server with default settings.
     */
    public void startSNMP() {
        config.snmpstats = new SNMPStats();
    }
    /**
     * Sets the SNMP system parameters.
     *
     * @param sysContact The string value describing this agent's contact.
     * @param sysName The string value describing the device on which this agent runs.
     * @param sysLocation The string value describing the location of this agent.
     *
     * @exception RADIUSServerException if SNMP has not been started.
     */
    public void setSNMPParameters(String sysContact,
                                   String sysName,
                                   String sysLocation) throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        config.snmpstats.setSysParameters(sysContact, sysName, sysLocation);
    }

    /**
     * Sets the SNMP manager(s) that receive traps.
     *
     * @param managers is an array of manager addresses which receive
     * SNMP TRAPS from this agent.
     */
    public void setSNMPManagers(InetAddress[] managers) {
        config.snmpstats.setSNMPManagers(managers);
    }

    /* *****************************************************************
     *
     * Authentication server control
     *
     * ***************************************************************** */
    /**
     * Puts the server into a state ready to receive authentication
     * requests.
     *
     * @exception RADIUSServerException if the server is not configured
     * or the listener cannot be started.
     */
    public void startAuthenticationServer() throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        startAuthenticationServer(false);
    }

    /**
     * Puts the server into a state ready to receive authentication
     * requests.
     *
     * @param singleSession If true, the session manager is created with
     * a single packet slot.
     * @exception RADIUSServerException if the server is not configured
     * or the listener cannot be started.
     */
    public synchronized void startAuthenticationServer(boolean singleSession) throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.svrLog == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.dbgLog == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.accessHandler == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.serverInfo == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }

        if(config.snmpstats.radiusAuthServConfigReset != SNMPStats.RESET_OTHER) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        config.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_INITIALIZING;
        // initialize the handler objects
        initHandlers();

        ensureAuthDuplicates();

        ensureSessionManager(singleSession);

        // The listener thread signals through this object once it is up or has failed.
        SignalValue signal = new SignalValue();
        signal.bvalue = true;
        synchronized(signal) {
            try {
                config.authQueue = new PacketQueue(config, config.serverInfo.authPort, singleSession, signal);
                config.authThread = new Thread(config.authQueue, StringDecoder.toString(""));
                config.authThread.start();
                signal.wait(); // wait until the listener is up
                if(!signal.bvalue) { // the thread reports a failure
                    config.authThread = null;
                    config.authQueue = null;
                    config.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_OTHER;
                    throw new RADIUSServerException(StringDecoder.toString("")+signal.getMessage());
                }
                connectionCount++;
            } catch(InterruptedException e) {
                throw new RADIUSServerException(StringDecoder.toString("")+e);
            }
        }

        config.snmpstats.startAuthTimers();
        config.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_RUNNING;
        config.snmpstats.sendColdStartTrap(StringDecoder.toString(""));
    }

    /**
     * Puts the server into a state ready to receive accounting
     * requests.
     *
     * @exception RADIUSServerException if an exception occurs during the
     * establishment of the socket.
     */
    public void startAccountingServer() throws RADIUSServerException {
        startAccountingServer(false);
    }

    public synchronized void startAccountingServer(boolean singleSession) throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.svrLog == null) {
                throw new RADIUSServerException(StringDecoder.toString(""));
            }
        if(config.dbgLog == null) {
                throw new RADIUSServerException(StringDecoder.toString(""));
            }
        if(config.accountingHandler == null) {
            if(config.svrLog != null) {
                throw new RADIUSServerException(StringDecoder.toString(""));
            }
        }
        if(config.serverInfo == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.snmpstats.radiusAccServConfigReset != SNMPStats.RESET_OTHER) {
            throw new RADIUSServerException(StringDecoder.toString(""));
                }
        config.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_INITIALIZING;

	// initialize the handler objects 
        initHandlers();

        ensureAcctDuplicates();

        ensureSessionManager(singleSession);
        // The listener thread signals through this object once it is up or has failed.
        SignalValue signal = new SignalValue();
        signal.bvalue = true;
        synchronized(signal) {
            try {
                config.acctQueue = new PacketQueue(config, config.serverInfo.acctPort, singleSession, signal);
                config.acctThread = new Thread(config.acctQueue, StringDecoder.toString(""));
                config.acctThread.start();
                signal.wait(); // wait until the listener is up
                if(!signal.bvalue) { // the thread reports a failure
                    config.acctThread = null;
                    config.acctQueue = null;
                    config.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_OTHER;
                    throw new RADIUSServerException(StringDecoder.toString("")+signal.getMessage());
                }
                connectionCount++;
            } catch(Exception e) {
                throw new RADIUSServerException(StringDecoder.toString("")+e);
            }
        }
        config.snmpstats.startAccTimers();
        config.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_RUNNING;
        config.snmpstats.sendColdStartTrap(StringDecoder.toString(""));
    }

    /**
     * Starts the CoA/Disconnect-Message server.
     * @param dmcoaport The listening port; 0 selects the default port 3799.
     * @exception com.calvilin.radserver3.RADIUSServerException if the server
     * is not configured or the listener cannot be started.
     */
    public synchronized void startDMCOAServer(int dmcoaport) throws RADIUSServerException {

        if(dmcoaport==0)
            dmcoaport=RADIUSServer.DMCOA_PORT;

        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(config.svrLog == null) {
                throw new RADIUSServerException(StringDecoder.toString(""));
            }
        if(config.dbgLog == null) {
                throw new RADIUSServerException(StringDecoder.toString(""));
            }
        if(config.serverInfo == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }

        config.serverInfo.dmcoaPort = dmcoaport;
        config.coaRouter = new DMCOARouter(config);

        // initialize the handler objects 
        initHandlers();

        ensureSessionManager(false);

        // The listener thread signals through this object once it is up or has failed.
        SignalValue signal = new SignalValue();
        signal.bvalue = true;

        // register the Disconnect and CoA packet types once
        if(config.stateStore.findPacketType(40, 2) == null) {
            PacketType disconnectRequest = new PacketType(40, 1, 2, 1);
            config.stateStore.addPacketType(disconnectRequest);
            PacketType coaRequest = new PacketType(43, 1, 2, 1);
            config.stateStore.addPacketType(coaRequest);
            PacketType coaNak = new PacketType(45, 0, 2, 1);
            config.stateStore.addPacketType(coaNak);
            PacketType coaAck = new PacketType(44, 0, 2, 1);
            config.stateStore.addPacketType(coaAck);
            PacketType disconnectNak = new PacketType(42, 0, 2, 1);
            config.stateStore.addPacketType(disconnectNak);
            PacketType disconnectAck = new PacketType(41, 0, 2, 1);
            config.stateStore.addPacketType(disconnectAck);
        }

        synchronized(signal) {
            try {
                config.dmcoaQueue = new PacketQueue(config, dmcoaport, false, signal);
                config.dmcoaThread = new Thread(config.dmcoaQueue, StringDecoder.toString("")+dmcoaport);
                config.dmcoaThread.start();
                signal.wait(); // wait until the listener is up
                if(!signal.bvalue) { // the thread reports a failure
                    config.dmcoaThread = null;
                    config.dmcoaQueue = null;
                    throw new RADIUSServerException(StringDecoder.toString(""));
                }
                connectionCount++;
            } catch(InterruptedException e) {
                throw new RADIUSServerException(StringDecoder.toString("")+dmcoaport+StringDecoder.toString("")+e);
            }
        }
        config.snmpstats.sendColdStartTrap(StringDecoder.toString("")+dmcoaport);
    }

    /**
     * Sets the server's address, name and authentication and accounting ports.
     * @param providerIP Server address.
     * @param name Server name.
     * @param authPort Authentication port.
     * @param acctPort Accounting port.
     *
     * @exception RADIUSServerException if the information is invalid
     */
    public void setServerInfo(InetAddress providerIP, String name,
                                int authPort, int acctPort) throws RADIUSServerException {
        ProxyTarget providerTarget = new ProxyTarget(name, providerIP, authPort, acctPort, 0, "");
        providerTarget.verify();
        setServerInfo(providerTarget);
    }

    /**
     * Sets the server's address, name and ports. Unset ports take their
     * defaults. The server is also added as a proxy target.
     *
     * @param serverInfo Contains all information about the server.
     * @exception RADIUSServerException if the address is missing, the
     * information fails verification or both ports are the same.
     */
    public void setServerInfo(ProxyTarget serverInfo) throws RADIUSServerException {
        if(serverInfo.authPort==0) {
            serverInfo.authPort=RADIUSServer.AUTH_PORT;
        }
        if(serverInfo.acctPort==0) {
            serverInfo.acctPort=RADIUSServer.ACCT_PORT;
        }
        if(serverInfo.dmcoaPort==0) {
            serverInfo.dmcoaPort=RADIUSServer.DMCOA_PORT;
        }
        if(serverInfo.targetName == null) {
            serverInfo.targetName = "";
        }
        if(serverInfo.targetAddr == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(!serverInfo.verify()) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(serverInfo.authPort == serverInfo.acctPort) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }

        config.serverInfo = serverInfo;

        ProxyTarget addressInfo = new ProxyTarget(config.serverInfo.targetName, 
                                    config.serverInfo.targetAddr, 
                                    config.serverInfo.authPort, 
                                    config.serverInfo.acctPort,
                                    "");
        addressInfo.setSynonyms(serverInfo.getSynonyms());
        addProxyTarget(addressInfo); // add this as a proxy target as well as server

        // "AX" followed by six random bytes
        byte randomBytes[] = new byte[6];
        RadRand.nextBytes(randomBytes);
        byte[] secret = new byte[8];
	secret[0] = (byte)'A';
	secret[1] = (byte)'X';
	secret[2] = randomBytes[0];
	secret[3] = randomBytes[1];
	secret[4] = randomBytes[2];
	secret[5] = randomBytes[3];
	secret[6] = randomBytes[4];
	secret[7] = randomBytes[5];
        config.sharedSecret = secret;
    }

    /**
     * Returns information about the current server.
     * @returns ProxyTarget containing information about host(s).
     */
    public ProxyTarget getServerInfo() {
        return config.serverInfo;
    }

    /**
     * Stops the authentication server.
     */
    public synchronized void stopAuthenticationServer() throws RADIUSServerException {

        if(connectionCount==0) {
            return;
        }

        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }

        switch((int)config.snmpstats.radiusAuthServConfigReset) {

            case SNMPStats.RESET_OTHER: {
                break;
            }

            // still starting: wait until that is done
            case SNMPStats.RESET_INITIALIZING: {
                while(config.snmpstats.radiusAuthServConfigReset == SNMPStats.RESET_INITIALIZING) {
                    sleepMillis(100);
                }
                break;
                   }
            case SNMPStats.RESET_RUNNING: {
               if(config.authThread != null) {
                   config.authQueue.stop();
                   config.authThread = null;
                   config.authQueue = null;
               }
               releaseSessionStores();
               config.snmpstats.clearAuthTimers();
               releaseAuthDuplicates();
               config.snmpstats.radiusAuthServConfigReset = SNMPStats.RESET_OTHER;
               break;
            }
            default: {
                throw new RADIUSServerException(StringDecoder.toString("")+config.snmpstats.radiusAuthServConfigReset);
            }
        }
    }
    
    /**
     * Stops the accounting server.
     */
    public synchronized void stopAccountingServer() throws RADIUSServerException {
        if(connectionCount==0) {
            return;
        }
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        switch((int)config.snmpstats.radiusAccServConfigReset) {

            case SNMPStats.RESET_OTHER: {
                break;
            }
            // still starting: wait until that is done
            case SNMPStats.RESET_INITIALIZING: {
                while(config.snmpstats.radiusAccServConfigReset == SNMPStats.RESET_INITIALIZING) {
                    sleepMillis(100);
                }
                break;
                                            }
            case SNMPStats.RESET_RUNNING: {
               if(config.acctThread != null) {
                   config.acctQueue.stop();
                   config.acctThread = null;
                   config.acctQueue = null; 
               }
               releaseSessionStores();
               config.snmpstats.radiusAccServConfigReset = SNMPStats.RESET_OTHER;
               config.snmpstats.clearAccTimers();
               releaseAcctDuplicates();
               break;
            }
            default: {
                throw new RADIUSServerException(StringDecoder.toString("")+config.snmpstats.radiusAccServConfigReset);
            }
        }
    }
    
    /**
     * Stops the CoA/Disconnect-Message server.
     */
    public synchronized void stopDMCOAServer() throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }

        if(config.dmcoaThread != null) {
            config.dmcoaQueue.stop();
            config.dmcoaQueue = null;
            config.deleteClientNASListObsever(config.coaRouter);
            config.coaRouter = null;
            config.dmcoaThread = null;
            releaseSessionStores();
        }
    }

    /** Counts down one started listener; when none is left the session
     *  manager, the state sessions and SNMP are closed, the state sessions
     *  are made anew as the constructor makes them, and the next start
     *  makes a new session manager.
     */
    private synchronized void releaseSessionStores() {

        if(connectionCount==0) { return; }

        --connectionCount;
        if(connectionCount==0) {
          config.sessionMgr.close();
          config.sessionMgr = null;
          config.backupSession.close();
          config.stateSession.close();
          config.stateSession = new PersistentSession(StringDecoder.toString(""));
          config.stateSession.startThread();
          config.backupSession = new PersistentSession(StringDecoder.toString(""));
          config.backupSession.startThread();
	  config.snmpstats.close();
        }
    }

    /* *****************************************************************
     *
     * Logging control methods
     *
     * ***************************************************************** */

    /**
     * Closes the server and debug logs.
     */

    public void closeLogFiles() {
        config.dbgLog.close();
        config.dbgLog = null;
        config.svrLog.close();
        config.svrLog = null;
    }

    /* *****************************************************************
     *
     * RADIUS server control operations
     *
     * ***************************************************************** */
    /**
     * Stops the accounting, authentication and CoA/Disconnect-Message servers.
     */
    public void stopServer() throws RADIUSServerException {
        if(connectionCount==0) {
            return;
        }
        try { 
            Thread.sleep(1000); 
        } catch(InterruptedException e) {
        }
        stopAccountingServer();
        Thread.yield();
        stopAuthenticationServer();
        Thread.yield();
        stopDMCOAServer();
        Thread.yield();
    }

    /**
     * Stops the SNMP server.
     */
    public void stopSNMP() {
        config.snmpstats.close();
    }

    /**
     * Disables duplicate checking of RADIUS access requests.
     * @exception RADIUSServerException if duplicate detection is already off.
     */
    public void disableAuthDuplicateChecking() throws RADIUSServerException {
        if(config.authDuplicates==null && config.authNasPortDuplicates==null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        releaseAuthDuplicates();
    }

    /**
     * Disables duplicate checking of RADIUS accounting requests.
     * @exception RADIUSServerException if duplicate detection is already off.
     */
    public void disableAcctDuplicateChecking() throws RADIUSServerException {
        if(config.acctDuplicates==null && config.acctNasPortDuplicates==null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        releaseAcctDuplicates();
    }

     /**
     * Set the method for detecting duplicate packets from the NAS.
     * @param method should be either <tt>DUPLICATE_DETECTION_AUTHENTICATOR</tt>
     * or <tt>DUPLICATE_DETECTION_NASPORTID</tt>. The server defaults
     * to using the authenticator field for duplicate detection.
     */
    public void setDuplicateDetectionMethod(int method) throws RADIUSServerException {
        if (method == DUPLICATE_DETECTION_AUTHENTICATOR) {
            config.duplicateDetectionMethod = DUPLICATE_DETECTION_AUTHENTICATOR;
        } else if (method == DUPLICATE_DETECTION_NASPORTID) {
            config.duplicateDetectionMethod = DUPLICATE_DETECTION_NASPORTID;
        } else {
            throw new RADIUSServerException(StringDecoder.toString("")+method);
        }
    }

    /**
     * Sets duplicate time to live for authentication packets.
     * @param ttl Duplicate TTL.
     */
    public void setAuthDuplicateTTL(int ttl) {
        ensureAuthDuplicates();
        if (config.duplicateDetectionMethod == DUPLICATE_DETECTION_AUTHENTICATOR) {
            config.authDuplicates.setTTL(ttl);
        } else {
            config.authNasPortDuplicates.setTTL(ttl);
        }
    }

    /**
     * Sets duplicate time to live for accounting packets.
     * @param ttl Duplicate TTL.
     */
    public void setAcctDuplicateTTL(int ttl) {
        ensureAcctDuplicates();
        if (config.duplicateDetectionMethod == DUPLICATE_DETECTION_AUTHENTICATOR) {
            config.acctDuplicates.setTTL(ttl);
        } else {
            config.acctNasPortDuplicates.setTTL(ttl);
        }
    }

    /**
     * Sets state TTL.
     *
     * @param ttl TTL of the state session.
     */
    public void setStateTTL(int ttl) {
        config.stateSession.setTTL(ttl);
    }

    /**
     * Sets Proxy state TTL.
     *
     * @param ttl TTL of the proxy state session.
     */
    public void setProxyStateTTL(int ttl) {
        config.backupSession.setTTL(ttl);
    }

    /**
     * Sets the server to use a single pool for all
     * outstanding state queries.
     */
    public void setSingleStatePool() {
        config.stateSession.setSinglePool();
    }

    /**
     * Has no effect.
     *
     * @param allow Ignored.
     */
    public void allowEmptyAttributes(boolean allow) {
    }

    /**
     * Sends a string via an SNMP trap.
     *
     * @param subjectString The text string placed into the trap.
     */
    public void sendSNMPTrap(String subjectString)
    {
        config.snmpstats.sendTrap(subjectString);
    }

    /**
     * Gets an instance of the named module class.
     * @param className The class name you wish to load.
     * @param arg The argument passed to the module.
     * @exception RADIUSServerException if a loading error occurs.
     */
    public Object getModuleInstance(String className, Object arg)
    	throws RADIUSServerException {
    	return config.module.getInstance(className, arg);
    }

    /**
     * Stops the server, SNMP and the state sessions.
     */
    protected void finalize()
    {
        try {
            stopServer();
	     stopSNMP();
	     config.stateSession.close();
	     config.backupSession.close();
        } catch (RADIUSServerException e) { /* do nothing */ }
    }

    /**
     * Sets the maximum number of packets that can be queued at one
     * time.
     *
     * @param max The maximum number of packets that the server
     * can handle.
     */
    public void setMaximumPackets(int max) {
        config.maxPackets = max;
        if(config.sessionMgr!=null) {
            config.sessionMgr.setMaximumPackets(config.maxPackets);
        }
    }

    /**
     * Sets the minimum number of packets of the session manager.
     *
     * @param min The minimum number of packets.
     */
    public void setMinimumPackets(int min) {
        config.minPackets = min;
        if(config.sessionMgr!=null) {
            config.sessionMgr.setMinimumPackets(min);
        }
    }

    /**
     * Gets the maximum number of packets currently configured to be
     * handled by the server.
     * @return <tt>int</tt> the maximum number of packets available
     * to the server; default value is 50.
     */
    public int getMaximumPackets() {
        return config.maxPackets;
    }

    /**
     * Gets the current number of packets being processed by the
     * server.
     * @return <tt>int</tt> the current packet count.
     */
    public int getCurrentPacketCount() {
        return config.sessionMgr.getPacketCount();
    }

    /**
     * Gets the statistics for the RADIUS Server.
     * @return <tt>RADIUSStats</tt> contains a collection of RADIUS Server statistics.
     */
    public RADIUSStats getStats() {
        return config.stats;
    }

    /** Returns the current SNMP statistics collection 
     * for the RADIUS Server.
     * 
     * @exception RADIUSServerException if called before snmp is started 
     * @see <A HREF = "#startSNMP()">startSNMP();</A>
     */
    public SNMPStats getSNMPStats() throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        
        config.snmpstats.calcUpTime();
        return config.snmpstats;
    }

    /**
     * Clear statistics for the RADIUS Server.
     */
    public void clearStats() {
        config.stats = new RADIUSStats();
    }

    /**
     * Adds a RADIUS Server target for which the RADIUS Server will proxy
     * requests. The target is keyed by its name and must have a non null name.
     *
     * @param proxyTarget is the ProxyTarget for a given RADIUS Server.
     * @exception RADIUSServerException if the target name is null or if the ProxyTarget verification fails.
     */
    public void addProxyTarget(ProxyTarget proxyTarget) throws RADIUSServerException {
        if(proxyTarget.targetName==null)
            throw new RADIUSServerException(StringDecoder.toString(""));
        if(!proxyTarget.verify())
            throw new RADIUSServerException(StringDecoder.toString("")+proxyTarget.getVerifyError());
        config.proxyTargets.put(proxyTarget.targetName, proxyTarget);
        NAS newNAS = new NAS(proxyTarget.targetAddr, proxyTarget.secret);
        newNAS.NASIdentifier = proxyTarget.targetName;
        newNAS.enableCoARequests(proxyTarget.allowCoARequests());
        newNAS.enableDMRequests(proxyTarget.allowDisconnectRequests());
        addNASInternal(newNAS, 0);
    }

    /**
     * Removes the named server from the list of proxy servers.
     *
     * @param name The short name of the proxy server.
     */
    public void removeProxyTarget(String name) {
        ProxyTarget server;

        if((server = (ProxyTarget) config.proxyTargets.get(name))!=null) {
            config.proxyNASList.removeByAddress(server.targetAddr);
            config.proxyTargets.remove(name);
        }
    }

    /**
     * Empties the list of configured proxy targets. Does
     * <i><b>not</b></i> remove the server's own proxy target.
     */
    public void clearProxyTarget() throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }

        Enumeration e = config.proxyTargets.keys();
        while(e.hasMoreElements()) {
            String name = (String)e.nextElement();
            if(name.equals(config.serverInfo.targetName)) {
                continue;
            }
            removeProxyTarget(name);
            config.proxyTargets.remove(name);
        }
    }

    public ProxyTarget[] getProxyTargetList() {
        ArrayList list = new ArrayList();
        for (Enumeration e = config.proxyTargets.elements() ; e.hasMoreElements() ;) {
             list.add(e.nextElement());
        }
        ProxyTarget ret[] = new ProxyTarget[list.size()];
        return (ProxyTarget[])list.toArray(ret);
    }

    /**
     * Has no effect.
     *
     * @param enabled Ignored.
     */
    public void setFastNAS(boolean enabled) {
    }

    /**
     * Adds the specified NAS to the client NAS list.
     *
     * @param nas The new NAS.
     * @returns boolean true if the NAS was accepted.
     * @exception RADIUSServerException if the NAS could not be added.
     */
    public boolean addNAS(NAS nas) throws RADIUSServerException {
        return addNASInternal(nas,1);
    }

    public NAS getClientNAS(InetAddress address) {
    	return(config.clientNASList.getNAS(address));
    }

    /** Adds a NAS to the client list (1) or the proxy list (0). */
    private final boolean addNASInternal(NAS nas, int clientList) throws RADIUSServerException {
        boolean success;
        nas.verify();
        if(clientList == 1) {
            success = config.clientNASList.add(nas);
        }
        else if(clientList == 0) {
            success = config.proxyNASList.add(nas);
        }
        else {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(!success) {
            throw new RADIUSServerException(StringDecoder.toString(""));
        }
        if(clientList == 1) {
            config.snmpstats.addAuthClient(nas);
            config.snmpstats.addAccClient(nas);
        }
        return(true);
    }

    public void removeNAS(NAS nas) throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
              }

        config.clientNASList.remove(nas);
        config.snmpstats.removeAuthClient(nas);
        config.snmpstats.removeAccClient(nas);
    }

    public synchronized void clearNAS() throws RADIUSServerException {
        if(config.snmpstats == null) {
            throw new RADIUSServerException(StringDecoder.toString(""));
              }

        NAS[] currentNASList = config.clientNASList.getNASArray();
        for(int i = 0; i < currentNASList.length; i++) {
            NAS nas = currentNASList[i];
            config.snmpstats.removeAuthClient(nas);
            config.snmpstats.removeAccClient(nas);
        }
        config.clientNASList.clear();
    }

    public boolean replaceNASList(NAS[] newNASList) throws RADIUSServerException {
        boolean success;

        NAS[] currentNASList = config.clientNASList.getNASArray();

        // Install the new NAS List
        success = config.clientNASList.replaceAll(newNASList);

        // Remove the old NAS list from the SNMP record.
        for(int i = 0; i < currentNASList.length; i++) {
            NAS nas = currentNASList[i];
            config.snmpstats.removeAuthClient(nas);
            config.snmpstats.removeAccClient(nas);
        }

        currentNASList = config.clientNASList.getNASArray();
        for(int i = 0; i < currentNASList.length; i++) {
            NAS nas = currentNASList[i];
            config.snmpstats.addAuthClient(nas);
            config.snmpstats.addAccClient(nas); 
        }

        return(success);
    }

    /**
     * Sets the proxy character.
     * @param proxyCharacter The proxy character.
     */
    public void setProxyCharacter(char proxyCharacter) {
        config.proxyCharacter = proxyCharacter;
    }

    /**
     * Sets the prefix character.
     * @param prefixCharacter The prefix character.
     */
    public void setPrefixCharacter(char prefixCharacter) {
        config.prefixCharacter = prefixCharacter;
    }

    /**
     * Sets the maximum acceptable size for an incoming packet.
     * @param maxPacketSize The maximum packet size.
     */
    public void setMaxPacketSize(int maxPacketSize) {
        config.maxPacketSize = maxPacketSize;
    }

    /**
     * Gets the maximum acceptable size for an incoming packet.
     */
    public int getMaxPacketSize() {
        return(config.maxPacketSize);
    }

    /**
     * Sets the access implementation used by this server.
     *
     * @param accessFactory The AccessImplFactory that creates the handler
     * for incoming authentication requests.
     */
    public void setAccessImplFactory(AccessImplFactory accessFactory) {
        config.accessHandler = accessFactory.createAccessImpl();
    }

    /**
     * Sets the proxy implementation used by this server.
     *
     * @param proxyFactory The ProxyImplFactory that creates the proxy handler.
     */
    public void setProxyImplFactory(ProxyImplFactory proxyFactory) {
        config.proxyHandler = proxyFactory.createProxyImpl();
    }

    /**
     * Sets the password encryption implementation used by this server.
     *
     * @param encryptFactory The EncryptImplFactory that creates the encryption handler.
     */
    public void setEncryptImplFactory(EncryptImplFactory encryptFactory) {
        config.encryptHandler = encryptFactory.createEncryptImpl();
    }

    /**
     * Sets the snoop implementation used by this server.
     *
     * @param snoopFactory The SnoopImplFactory that creates the snoop handler.
     */
    public void setSnoopImplFactory(SnoopImplFactory snoopFactory) {
        config.snoopHandler = snoopFactory.createSnoopImpl();
    }

    /**
     * Sets the NAS callback used by this server.
     * @param nasFactory The NASCallBackFactory implementation.
     */
    public void setNASCallBackFactory(NASCallBackFactory nasFactory) {
        config.nasCallback = nasFactory.createNASCallBack();
    }

    /**
     * Sets the accounting implementation used by this server.
     *
     * @param accountingFactory The AccountingImplFactory that creates the handler
     * for incoming accounting requests.
     */
    public void setAccountingImplFactory(AccountingImplFactory accountingFactory) {
        config.accountingHandler = accountingFactory.createAccountingImpl();
    }

    /** Sets the LogImpl object for the server log and opens it.
     *
     * @param logImplFactory Factory creating the LogImpl object.
     * @exception IOException if a server log is already set.
     */
     public void setServerLogImplFactory(LogImplFactory logImplFactory) throws IOException
    {
        if (config.svrLog != null)
        {
            throw new IOException(StringDecoder.toString(""));
        }
        config.svrLog = logImplFactory.createLogImpl();
        config.svrLog.state = 3;
        config.svrLog.enabled = true;
        config.svrLog.level = SL_NONE;
        config.svrLog.open();
        config.svrLog.isOpen = true;
    }

    /** Sets the LogImpl object for the debug log and opens it, disabled.
     *
     * @param logImplFactory Factory creating the LogImpl object.
     * @exception IOException if a debug log is already set.
     */
    public void setDebugLogImplFactory(LogImplFactory logImplFactory) throws IOException {
        if (config.dbgLog != null)
        {
            throw new IOException(StringDecoder.toString(""));
        }
        config.dbgLog = logImplFactory.createLogImpl();
        config.dbgLog.state = 0;
        config.dbgLog.enabled = false;
        config.dbgLog.level = SL_NONE;
        config.dbgLog.open();
        config.dbgLog.isOpen = true;
    }

    /**
     *  Adds an address to the debug filter.
     *
     * @param debugManager The address.
     */
     public void addDebugFilter(InetAddress debugManager) {
         config.debugFilter.addElement(debugManager);
     }

    /**
     *  Removes an address from the debug filter.
     *
     * @param debugManager The address.
     */
     public void removeDebugFilter(InetAddress debugManager) {
         config.debugFilter.removeElement(debugManager);
     }

    /**
     *  Clears the debug filter.
     */
     public void clearDebugFilter() {
         config.debugFilter.removeAllElements();
     }

    /** Sets the server log level.
     *
     * @param level A bitmap of SL_SUCCESS and SL_FAILURE.
     * @see #setServerLogAll()
     * @see #setServerLogSuccess()
     * @see #setServerLogFailure()
     */
    public void setServerLogLevel(int level) {
        config.svrLog.level = level;
    }

    /**
     * Sets the log level to log successes and failures.
     * @see <A HREF="#log(java.lang.String)">log()</A>
     */
     public void setServerLogAll() {
         setServerLogLevel(SL_BOTH);
     }

    /**
     * Sets the log level to log only successes.
     * @see <A HREF="#log(java.lang.String)">log()</A>
     */
     public void setServerLogSuccess() {
         setServerLogLevel(SL_SUCCESS);
     }

    /**
     * Sets the log level to log only failures.
     * @see <A HREF="#log(java.lang.String)">log()</A>
     */
     public void setServerLogFailure() {
         setServerLogLevel(SL_FAILURE);
     }

    /**
     * Sets the log level to log nothing.
     * @see <A HREF="#log(java.lang.String)">log()</A>
     */
     public void setServerLogNone() {
         setServerLogLevel(SL_NONE);
     }

    /**
     * Returns the current server log level.
     * @return Bitmap settings for what messages get sent to the log.
     */
     public int getServerLogLevel() {
         return config.svrLog.level;
     }

    /**
     * Log message only if message flag type is set.
     *
     * @param msg Message to be logged if flag matches logging
     * level.
     * @param flag Logging flag type of message.
     */
     public void log(String msg, int flag) {

         switch(config.svrLog.level & flag)
         {
            case RADIUSServer.SL_NONE: break;
            case RADIUSServer.SL_SUCCESS: log(msg); break;
            case RADIUSServer.SL_FAILURE: log(msg); break;
            case RADIUSServer.SL_BOTH: log(msg); break;
         }
     }

    /**
     * Writes the message to the server log, or to standard error if there is none.
     * @param message Message to be logged.
     */
     public void log(String message) {
        if(config.svrLog==null)
            System.err.println(message);
        else
            config.svrLog.write(message);
     }
  /**
     * Writes the message to the debug log if enabled, or to standard output if there is none.
     * @param message Message to be logged.
     */
     public void debugLog(String message) {
        if(config.dbgLog==null)
            System.out.println(message);
        else if(config.dbgLog.enabled)
            config.dbgLog.write(message);
     }

    /**
     * Sets the use of multiple internet addresses.
     * @param use true to use all addresses.
     */
  public void setMultihome(boolean use) {
    config.multihomedAll = use;
  }

    /**
     * Has no effect.
     *
     * @param passwordEnc Ignored.
     * @returns <TT>true</TT> always.
     */
    public boolean setPasswordEncoding(String passwordEnc) {
        return true;
    }

    /**
     * Has no effect.
     *
     * @param secretEnc Ignored.
     * @returns <TT>true</TT> always.
     */
    public boolean setSecretEncoding(String secretEnc) {
        return true;
    }

    /**
     * Tests whether a character encoding is supported.
     */
    public static boolean testEnc(String enc) {
        try {
            byte[] testBytes = {0, 1};
            new String(testBytes, 0, testBytes.length, enc);
        } catch (UnsupportedEncodingException uee) {
            return(false);
        }
        return(true);
    }

    /**
     * Enables or disables proxy id translation.
     * @param use true to enable translation.
     */
    public void translateProxyId(boolean use) {
        config.translateProxyId = use;
    }

    /**
     * Sets the extended packet implementation used by this server.
     *
     * @param extendedFactory ExtendedPacketImplFactory 
     */
    public void setExtendedPacketImplFactory(ExtendedPacketImplFactory extendedFactory) {
        config.extendedPacketHandler = extendedFactory.createExtendedPacketImpl();
    }

    /** Adds an authentication packet type to the internal PacketType list
     * @param code the packet type number you wish to add
     * @param flags flags for this packet type
    */
     public void addAuthPacketType(int code, int flags) {
         config.stateStore.addAuthType(code,flags,1);
     }

    /** Removes an authentication packet type from the
        internal PacketType list.
        @param code the number of a packet type
    */
     public void removeAuthPacketType(int code) {
         config.stateStore.removeAuthType(code);
     }
    
    /** Adds an accounting packet type to the internal PacketType list.
        @param code the number of a packet type
        @param flags flags for this packet type
    */
     public void addAcctPacketType(int code, int flags) {
         config.stateStore.addAcctType(code,flags,1);
      }

    /** Adds an accounting packet type to the internal PacketType list.
        The third argument is ignored.
    */
    public void addAcctPacketType(int code, int flags, int newCode) {
        config.stateStore.addAcctType(code,flags,1);
    }

    /** Removes an accounting packet type from internal PacketType list
        @param code the number of a packet type to remove
    */

    public void removeAcctPacketType(int code) { 
        config.stateStore.removeAcctType(code);
    }

    /** Diverts an extended packet type
        @param code the number of a packet type
    */
     public void divertExtendedPacket(int code) {
         config.stateStore.divertType(code);
     }

   /*
    * Hands the logs to the handlers whose listener thread does not run yet;
    * the shared handlers only while no listener thread runs.
    */
     private final void initHandlers() {
         boolean running = config.authThread != null || config.acctThread != null;
 
         if (config.accessHandler != null && config.authThread == null) {
             config.accessHandler.logs(config.svrLog, config.dbgLog);
         }
 
         if (config.accountingHandler != null && config.acctThread == null) {
             config.accountingHandler.logs(config.svrLog, config.dbgLog);
         }
 
         if (config.proxyHandler != null && !running) {
            config.proxyHandler.logs(config.svrLog, config.dbgLog);
         }

         if (config.snoopHandler != null && !running) {
            config.snoopHandler.logs(config.svrLog, config.dbgLog);
         }

         if (config.nasCallback != null && !running) {
            config.nasCallback.logs(config.svrLog, config.dbgLog);
         }
     }

    /**
     * This method starts debugging the server.
     */
    public void startDebug() {
        config.dbgLog.enabled = true;
    }
    
    /**
     * This method stops debugging.
     */
    public void stopDebug() {
        config.dbgLog.enabled = false;
    }

    /**
     * Add  a new RADIUS dictionary to the server.
     *
     * @param dictionary A RADIUS dictionary implementation you wish to add.
     */
    public void addDictionary(RADIUSDictionary dictionary) {
        Dict.addDictionary(dictionary);
    }

    /**
     * Returns a basic text description of the RADIUS server object.
     *
     * @returns description of server.
     */
    public String toString() {
        return(StringDecoder.toString(""));
    }

    /**
     * Returns a verbose text description of the RADIUSServer object.
     *
     * @returns verboseDescription of server.
     */
    public String toVerboseString() {
        StringBuffer s = new StringBuffer();
        s.append(StringDecoder.toString("")).append(StringDecoder.toString("")).append('\n');
        s.append(StringDecoder.toString("")).append(getServerInfo()).append('\n');
        s.append(describeProxyTargets());
        s.append(config.clientNASList);
        s.append(config.snmpstats);

        return(s.toString());
    }

    private final String describeProxyTargets() {
        StringBuffer report = new StringBuffer();
        report.append(StringDecoder.toString("")); 
        ProxyTarget target;
        Enumeration elements = config.proxyTargets.elements();
        while(elements.hasMoreElements()) {
            target = (ProxyTarget)elements.nextElement();
            report.append('\t').append(target).append('\n');
        }
        report.append('\n');
        return(report.toString());
    }


    private final void ensureSessionManager(boolean singleSession) {
        if(config.sessionMgr==null) {
            if(singleSession) {
                config.sessionMgr = new SessionManager(config, 1, 1);
            }
            else {
                config.sessionMgr = new SessionManager(config, config.minPackets, config.maxPackets);
            }
        }
    }

    /** Shows the current contents of the client NAS list.
     */
    public String showNASList() { return(config.clientNASList.toString()); }

/* ------------------------------------------------------------------------ */

    private final void sleepMillis(long millis) {
        try {
              Thread.sleep(millis);
        } catch(InterruptedException e) {
        }
    }

/*-------------------------------------------------------------------------*/

    private final synchronized void ensureAuthDuplicates() {
        if(config.duplicateDetectionMethod == DUPLICATE_DETECTION_AUTHENTICATOR) {
            if(config.authDuplicates == null) {
                config.authDuplicates = new Duplicate(StringDecoder.toString(""));
                config.authDuplicates.startThread();
            }
        }
        else {
            if(config.authNasPortDuplicates == null) {
                config.authNasPortDuplicates = new DuplicateNASPortId(StringDecoder.toString(""));
                config.authNasPortDuplicates.startThread();
            }
        }
    }

    private final void ensureAcctDuplicates() {
        if(config.duplicateDetectionMethod == DUPLICATE_DETECTION_AUTHENTICATOR) {
            if(config.acctDuplicates == null) {
                config.acctDuplicates = new Duplicate(StringDecoder.toString(""));
                config.acctDuplicates.startThread();
            }
        }
        else {
            if(config.acctNasPortDuplicates == null) {
                config.acctNasPortDuplicates = new DuplicateNASPortId(StringDecoder.toString(""));
                config.acctNasPortDuplicates.startThread();
            }
        }
    }

    private final void releaseAcctDuplicates() {
        // close both tables: the detection method may have changed since either was made
        if(config.acctDuplicates != null) {
            config.acctDuplicates.close();
        }
        if(config.acctNasPortDuplicates != null) {
            config.acctNasPortDuplicates.close();
        }
        config.acctDuplicates = null;
        config.acctNasPortDuplicates = null;
    }

    private final synchronized void releaseAuthDuplicates() {
        // close both tables: the detection method may have changed since either was made
        if(config.authDuplicates != null) {
            config.authDuplicates.close();
        }
        if(config.authNasPortDuplicates != null) {
            config.authNasPortDuplicates.close();
        }
        config.authDuplicates = null;
        config.authNasPortDuplicates = null;
    }

}
