/*
 * Keeps the RADIUS server's SNMP statistics: server-wide authentication, accounting and
 * dynamic-authorization counters live in public fields, and per-NAS counter entries live in three
 * synchronized maps keyed by NAS. The full constructor opens an SNMPAgentConnection and registers
 * each scalar field by OID and value type tag. The no-argument constructor leaves the connection
 * null, and sendTrap, sendColdStartTrap, close and the table builders then return early. Per-NAS
 * rows are not served live: rebuildSnmpTables drops and re-adds each client table from the current
 * map contents, right after a client is added or removed, or at most once a second through
 * buildRadiusClientTable. Up and reset times are computed on demand by calcUpTime from start and
 * reset-base timestamps, and toString and toMIBnameString refresh both before rendering text
 * reports.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.snmpagent.SNMPAgentConnection;
import com.calvilin.snmpagent.AXLSnmpCounter32;
import com.calvilin.snmpagent.AXLSnmpIPAddress;
import com.calvilin.snmpagent.AXLSnmpInt32;
import com.calvilin.snmpagent.AXLSnmpObjectId;
import com.calvilin.snmpagent.AXLSnmpOctetString;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Final holder for one server's statistics. Other classes update the public counter fields, and
 * the entries returned by getAuthNAS, getAcctNAS and getDynAuthNAS, directly; this class publishes
 * and reports them.
 */
public final class SNMPStats {
	public static final String enterpriseAgent = "";
	public static final String enterpriseAgentTrap = "";
	/**
	 * SNMP agent link. It is null for an instance built with the no-argument constructor, and the
	 * null checks in sendTrap, close and the table builders rely on that.
	 */
	private SNMPAgentConnection agentConnection;
	/**
	 * System group helper, replaced on every reset(). It is built from agentConnection, so reset()
	 * must run after the connection is assigned.
	 */
	private SNMPSys snmpSys;
	
	/**
	 * Config-reset states. setRadiusAuthServConfigReset and setradiusAccServConfigReset accept
	 * only the value of RESET_RESET, and getRadiusAuthServConfigReset reads that value back as
	 * RESET_OTHER.
	 */
	public static final int RESET_OTHER = 1;
	public static final int RESET_RESET = 2;
	public static final int RESET_INITIALIZING = 3;
	public static final int RESET_RUNNING = 4;

	/**
	 * Each ...Oid array is the object identifier under which the neighbouring field is registered
	 * with the agent, together with this object and a value type tag, in the full constructor.
	 */
	final int[] radiusAuthServIdentOid = new int[] {  };
	/**
	 * Identification bytes, encoded once at construction with the platform default charset and
	 * registered with type tag 4, the tag used for every byte-array identifier here.
	 */
	public final byte[] radiusAuthServIdent = StringDecoder.toString("").getBytes();
	final int[] radiusAccServIdentOid = new int[] {  };
	public final byte[] radiusAccServIdent = StringDecoder.toString("").getBytes();
	final int[] radiusAuthServUpTimeOid = new int[] {  };
	/**
	 * Uptime in hundredths of a second. It is current only right after calcUpTime(), and it is 0
	 * while the auth timers are cleared.
	 */
	public long radiusAuthServUpTime;
	final int[] radiusAccServUpTimeOid = new int[] {  };
	public long radiusAccServUpTime;
	final int[] radiusAuthServResetTimeOid = new int[] {  };
	/**
	 * Hundredths of a second since the last committed auth config reset, or since startAuthTimers
	 * when none happened. Like the uptime, it is current only after calcUpTime().
	 */
	public long radiusAuthServResetTime;
	final int[] radiusAccServResetTimeOid = new int[] {  };
	public long radiusAccServResetTime;
	final int[] radiusAuthServConfigResetOid = new int[] {  };
	/**
	 * Starts at 1, the value of RESET_OTHER. A committed SNMP set stores the written value here.
	 */
	public long radiusAuthServConfigReset = 1L;
	final int[] radiusAccServConfigResetOid = new int[] {  };
	public long radiusAccServConfigReset = 1L;
	final int[] radiusAuthServTotalAccessRequestsOid = new int[] {  };
	/**
	 * Server-wide counters follow. They are public fields incremented by callers, and most are
	 * volatile so that a read from another thread sees the latest written value.
	 */
	public long radiusAuthServTotalAccessRequests;
	final int[] radiusAccServTotalRequestsOid = new int[] {  };
	public volatile long radiusAccServTotalRequests;
	final int[] radiusAuthServTotalInvalidRequestsOid = new int[] {  };
	public volatile long radiusAuthServTotalInvalidRequests;
	final int[] radiusAccServTotalInvalidRequestsOid = new int[] {  };
	public volatile long radiusAccServTotalInvalidRequests;
	final int[] radiusAuthServTotalDupAccessRequestsOid = new int[] {  };
	public volatile long radiusAuthServTotalDupAccessRequests;
	final int[] radiusAccServTotalDupRequestsOid = new int[] {  };
	public volatile long radiusAccServTotalDupRequests;
	final int[] radiusAuthServTotalAccessAcceptsOid = new int[] {  };
	public volatile long radiusAuthServTotalAccessAccepts;
	final int[] radiusAccServTotalResponsesOid = new int[] {  };
	public volatile long radiusAccServTotalResponses;
	final int[] radiusAuthServTotalAccessRejectsOid = new int[] {  };
	public volatile long radiusAuthServTotalAccessRejects;
	int[] radiusAuthServTotalAccessChallengesOid = new int[] {  };
	public volatile long radiusAuthServTotalAccessChallenges;
	final int[] radiusAuthServTotalMalformedAccessRequestsOid = new int[] {  };
	public volatile long radiusAuthServTotalMalformedAccessRequests;
	final int[] radiusAccServTotalMalformedRequestsOid = new int[] {  };
	public volatile long radiusAccServTotalMalformedRequests;
	final int[] radiusAuthServTotalBadAuthenticatorsOid = new int[] {  };
	public volatile long radiusAuthServTotalBadAuthenticators;
	final int[] radiusAccServTotalBadAuthenticatorsOid = new int[] {  };
	public volatile long radiusAccServTotalBadAuthenticators;
	final int[] radiusAuthServTotalPacketsDroppedOid = new int[] {  };
	public volatile long radiusAuthServTotalPacketsDropped;
	final int[] radiusAccServTotalPacketsDroppedOid = new int[] {  };
	public volatile long radiusAccServTotalPacketsDropped;
	final int[] radiusAccServTotalNoRecordsOid = new int[] {  };
	public volatile long radiusAccServTotalNoRecords;
	final int[] radiusAuthServTotalUnknownTypesOid = new int[] {  };
	public volatile long radiusAuthServTotalUnknownTypes;
	final int[] radiusAccServTotalUnknownTypesOid = new int[] {  };
	public volatile long radiusAccServTotalUnknownTypes;
	/**
	 * Base OIDs of the client tables. The Entry OID is the prefix from which rebuildSnmpTables
	 * builds every cell OID.
	 */
	final int[] authClientTableOid = new int[] {  };
	final int[] authClientEntryOid = new int[] {  };
	final int[] accClientTableOid = new int[] {  };
	final int[] accClientEntryOid = new int[] {  };
	/**
	 * One-element column numbers appended after the entry OID. A cell OID is entry OID + column +
	 * row index, so column 4 of row 2 is entry.4.2.
	 */
	final int[] authEntryColumn1 = new int[] { 1 };
	final int[] authEntryColumn2 = new int[] { 2 };
	final int[] authEntryColumn3 = new int[] { 3 };
	final int[] authEntryColumn4 = new int[] { 4 };
	final int[] authEntryColumn5 = new int[] { 5 };
	final int[] authEntryColumn6 = new int[] { 6 };
	final int[] authEntryColumn7 = new int[] { 7 };
	final int[] authEntryColumn8 = new int[] { 8 };
	final int[] authEntryColumn9 = new int[] { 9 };
	final int[] authEntryColumn10 = new int[] { 10 };
	final int[] authEntryColumn11 = new int[] { 11 };
	final int[] authEntryColumn12 = new int[] { 12 };
	final int[] accEntryColumn1 = new int[] { 1 };
	final int[] accEntryColumn2 = new int[] { 2 };
	final int[] accEntryColumn3 = new int[] { 3 };
	final int[] accEntryColumn4 = new int[] { 4 };
	final int[] accEntryColumn5 = new int[] { 5 };
	final int[] accEntryColumn6 = new int[] { 6 };
	final int[] accEntryColumn7 = new int[] { 7 };
	final int[] accEntryColumn8 = new int[] { 8 };
	final int[] accEntryColumn9 = new int[] { 9 };
	final int[] accEntryColumn10 = new int[] { 10 };
	final int[] accEntryColumn11 = new int[] { 11 };
	/**
	 * Dynamic-authorization server scalars, registered the same way as the auth and accounting
	 * ones.
	 */
	final int[] radiusDynAuthServerDisconInvalidClientAddressesOid = new int[] {  };
	public long radiusDynAuthServerDisconInvalidClientAddresses;
	final int[] radiusDynAuthServerCoAInvalidClientAddressesOid = new int[] {  };
	public long radiusDynAuthServerCoAInvalidClientAddresses;
	final int[] radiusDynAuthServerIdentifierOid = new int[] {  };
	/**
	 * Not final, unlike the other identifiers, because setRadiusDynAuthServerIdentifier replaces
	 * the array.
	 */
	public byte[] radiusDynAuthServerIdentifier = StringDecoder.toString("").getBytes();
	final int[] dynAuthClientTableOid = new int[] {  };
	final int[] dynAuthClientEntryOid = new int[] {  };
	/**
	 * Columns for the dynamic-authorization table. rebuildSnmpTables fills column 1 with the row
	 * index, column 2 with the constant 1, and columns 3 to 27 from the row's entry.
	 */
	final int[] dynAuthEntryColumn1 = new int[] { 1 };
	final int[] dynAuthEntryColumn2 = new int[] { 2 };
	final int[] dynAuthEntryColumn3 = new int[] { 3 };
	final int[] dynAuthEntryColumn4 = new int[] { 4 };
	final int[] dynAuthEntryColumn5 = new int[] { 5 };
	final int[] dynAuthEntryColumn6 = new int[] { 6 };
	final int[] dynAuthEntryColumn7 = new int[] { 7 };
	final int[] dynAuthEntryColumn8 = new int[] { 8 };
	final int[] dynAuthEntryColumn9 = new int[] { 9 };
	final int[] dynAuthEntryColumn10 = new int[] { 10 };
	final int[] dynAuthEntryColumn11 = new int[] { 11 };
	final int[] dynAuthEntryColumn12 = new int[] { 12 };
	final int[] dynAuthEntryColumn13 = new int[] { 13 };
	final int[] dynAuthEntryColumn14 = new int[] { 14 };
	final int[] dynAuthEntryColumn15 = new int[] { 15 };
	final int[] dynAuthEntryColumn16 = new int[] { 16 };
	final int[] dynAuthEntryColumn17 = new int[] { 17 };
	final int[] dynAuthEntryColumn18 = new int[] { 18 };
	final int[] dynAuthEntryColumn19 = new int[] { 19 };
	final int[] dynAuthEntryColumn20 = new int[] { 20 };
	final int[] dynAuthEntryColumn21 = new int[] { 21 };
	final int[] dynAuthEntryColumn22 = new int[] { 22 };
	final int[] dynAuthEntryColumn23 = new int[] { 23 };
	final int[] dynAuthEntryColumn24 = new int[] { 24 };
	final int[] dynAuthEntryColumn25 = new int[] { 25 };
	final int[] dynAuthEntryColumn26 = new int[] { 26 };
	final int[] dynAuthEntryColumn27 = new int[] { 27 };

	/**
	 * Earliest time, in epoch ms, at which buildRadiusClientTable may rebuild again. It starts one
	 * second after construction, so a call in the first second does nothing.
	 */
	private long nextRebuildTime = System.currentTimeMillis() + 1000L;

	/**
	 * Start timestamps in epoch ms, with 0 meaning the timers are not running. They are set by the
	 * start...Timers methods and cleared by the clear...Timers methods and by reset().
	 */
	private long radiusAuthStartTime;
	private long radiusAccStartTime;
	/**
	 * Reset bases start equal to the start time and move to the current time on a committed config
	 * reset. The reset time then restarts from zero while the uptime keeps counting.
	 */
	private long radiusAccResetBase;
	private long radiusAuthResetBase;
	/**
	 * Per-NAS entries keyed by NAS, wrapped by Collections.synchronizedMap in reset(). Iteration
	 * must hold the map's own lock, which is why every loop over keySet sits in a synchronized
	 * block on the map. reset() replaces the maps rather than clearing them, so entries fetched
	 * earlier drop out of every later rebuild and report.
	 */
	private Map authClients;
	private Map accClients;
	private Map dynAuthClients;

	/**
	 * Fallback entries returned for a NAS with no map entry. They are never put into a map, so
	 * whatever is counted on them is shared by all unknown NASes and appears in no table or
	 * report.
	 */
	private RadiusAuthClientEntry defaultAuthEntry = new RadiusAuthClientEntry();
	private RadiusAccClientEntry defaultAccEntry = new RadiusAccClientEntry();
	private RadiusDynAuthClientEntry defaultDynAuthEntry = new RadiusDynAuthClientEntry();

	/**
	 * Offline instance with no agent connection. reset() sets the timers and maps and builds the
	 * system helper with a null connection.
	 */
	SNMPStats() {
		reset();
	}

	/**
	 * Opens the agent connection, then resets state, then registers every scalar by OID. reset()
	 * must come after the connection exists because it builds SNMPSys from it.
	 */
	SNMPStats(ServerConfig serverConfig, String snmpSysDescription, String snmpSysContact, 
			  String snmpSysName, int snmpPort, InetAddress trapAddress, int trapPort)
		throws RADIUSServerException 
	{
		try {
			this.agentConnection = new SNMPAgentConnection(snmpSysDescription, snmpSysContact, snmpSysName,
				StringDecoder.toString(""), StringDecoder.toString(""), 
				snmpPort, trapAddress, trapPort);
		} catch (IOException e) {
			// An IOException while opening is rethrown carrying only its message, and no
			// registration happens.
			throw new RADIUSServerException(e.getMessage());
		}

		reset();
		// The two slots after the first string are null for plain counters. The uptime and
		// reset-time registrations fill the first slot and the config-reset registrations fill the
		// second. The trailing byte is the value type tag: 4 for byte-array identifiers, 67 for
		// the up and reset times, 2 for config reset and 65 for counters.
		this.agentConnection.add(this, this.radiusAuthServIdentOid, StringDecoder.toString(""),
			null, null, (byte) 4);
		this.agentConnection.add(this, this.radiusAuthServUpTimeOid, StringDecoder.toString(""),
			StringDecoder.toString(""), null,
			(byte) 67);
		this.agentConnection.add(this, this.radiusAuthServResetTimeOid, StringDecoder.toString(""),
			StringDecoder.toString(""), null,
			(byte) 67);
		this.agentConnection.add(this, this.radiusAuthServConfigResetOid, StringDecoder.toString(""),
			null, StringDecoder.toString(""),
			(byte) 2);
		// From here on the auth counters are all registered with tag 65 and both extra slots null.
		this.agentConnection.add(this, this.radiusAuthServTotalAccessRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalInvalidRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalDupAccessRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalAccessAcceptsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalAccessRejectsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalAccessChallengesOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalMalformedAccessRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalBadAuthenticatorsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalPacketsDroppedOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAuthServTotalUnknownTypesOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		// The accounting scalars mirror the auth group, with total requests, responses and
		// no-records taking the place of the access-specific counters.
		this.agentConnection.add(this, this.radiusAccServIdentOid, StringDecoder.toString(""),
			null, null, (byte) 4);
		this.agentConnection.add(this, this.radiusAccServUpTimeOid, StringDecoder.toString(""),
			StringDecoder.toString(""), null,
			(byte) 67);
		this.agentConnection.add(this, this.radiusAccServResetTimeOid, StringDecoder.toString(""),
			StringDecoder.toString(""), null,
			(byte) 67);
		this.agentConnection.add(this, this.radiusAccServConfigResetOid, StringDecoder.toString(""),
			null, StringDecoder.toString(""),
			(byte) 2);
		this.agentConnection.add(this, this.radiusAccServTotalRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalInvalidRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalDupRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalResponsesOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalMalformedRequestsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalBadAuthenticatorsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalPacketsDroppedOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalNoRecordsOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusAccServTotalUnknownTypesOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		// The tables are registered empty here; rows are added only by rebuildSnmpTables.
		this.agentConnection.addTable(this, this.authClientTableOid, StringDecoder.toString(""), null);
		this.agentConnection.addTable(this, this.accClientTableOid, StringDecoder.toString(""), null);
		this.agentConnection.add(this, this.radiusDynAuthServerDisconInvalidClientAddressesOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusDynAuthServerCoAInvalidClientAddressesOid, StringDecoder.toString(""),
			null, null, (byte) 65);
		this.agentConnection.add(this, this.radiusDynAuthServerIdentifierOid, StringDecoder.toString(""),
			null, null, (byte) 4);
		this.agentConnection.addTable(this, this.dynAuthClientTableOid, StringDecoder.toString(""), null);
	}

	/**
	 * Does nothing without an agent connection; otherwise it sends a v2 trap carrying the message
	 * through the agent.
	 */
	public void sendTrap(String message) {
		if (this.agentConnection == null) { return; }

		this.agentConnection.sendV2Trap(StringDecoder.toString(""), message);
	}

	/**
	 * Returns to the startup state: timers stopped, reset times zeroed, a fresh system helper and
	 * three new empty client maps. The public scalar counters are not touched. rebuildSnmpTables
	 * is not called, so rows already handed to the agent stay there until the next rebuild.
	 */
	public void reset() {
		clearAuthTimers();
		clearAccTimers();

		this.snmpSys = new SNMPSys(this.agentConnection, StringDecoder.toString(""));
		this.snmpSys.resetStartTime();
		this.snmpSys.addSNMP();

		// Cleared directly because calcUpTime() may not run again before the next read. With the
		// bases now 0 it would also yield 0.
		this.radiusAuthServResetTime = 0L;
		this.radiusAccServResetTime = 0L;

		// synchronizedMap serializes single get, put and remove calls; walking the key set still
		// needs the synchronized blocks in the loops.
		this.authClients = Collections.synchronizedMap(new HashMap());
		this.accClients = Collections.synchronizedMap(new HashMap());

		this.dynAuthClients = Collections.synchronizedMap(new HashMap());
	}

	/**
	 * Same null guard as sendTrap; sends the cold-start notification.
	 */
	public void sendColdStartTrap(String message) {
		if (this.agentConnection == null) { return; }

		this.agentConnection.sendV2ColdStart(StringDecoder.toString(""), message);
	}

	/**
	 * Closes the agent link and zeroes sysUpTime. Without a connection nothing happens, including
	 * the sysUpTime reset.
	 */
	public void close() {
		if (this.agentConnection == null) { return; }

		this.agentConnection.close();
		this.snmpSys.sysUpTime = 0L;
	}

	/**
	 * Forwarded to the system helper, which exists even without an agent connection.
	 */
	public void setSysParameters(String contact, String name, String location) {
		this.snmpSys.setSysParameters(contact, name, location);
	}

	/**
	 * Needs the agent connection. There is no null check here, so calling this on an instance from
	 * the no-argument constructor throws NullPointerException.
	 */
	public void setSNMPManagers(InetAddress[] managers) {
		this.agentConnection.setSNMPManagers(managers);
	}

	/**
	 * Marks the auth service as started now. Uptime and reset time both count from this moment
	 * until a config reset moves the base.
	 */
	final void startAuthTimers() {
		this.radiusAuthStartTime = System.currentTimeMillis();
		this.radiusAuthResetBase = this.radiusAuthStartTime;
	}

	final void startAccTimers() {
		this.radiusAccStartTime = System.currentTimeMillis();
		this.radiusAccResetBase = this.radiusAccStartTime;
	}

	/**
	 * Zero is the stopped marker that makes calcUpTime report 0 for both auth times.
	 */
	final void clearAuthTimers() {
		this.radiusAuthStartTime = 0L;
		this.radiusAuthResetBase = 0L;
	}

	final void clearAccTimers() {
		this.radiusAccStartTime = 0L;
		this.radiusAccResetBase = 0L;
	}

	/**
	 * Converts the four timestamps into time values in hundredths of a second as (now - start) /
	 * 10, with ms inputs. For example, if auth started 12,345 ms ago and was reset 4,000 ms ago,
	 * radiusAuthServUpTime is 1234 and radiusAuthServResetTime is 400. Each value is 0 while its
	 * timestamp is 0. Callers must run this before reading the up or reset fields.
	 */
	public void calcUpTime() {
		long curTime = System.currentTimeMillis();
		if ((this.radiusAccStartTime == 0L)) {
			this.radiusAccServUpTime = 0L;
		} else {
			this.radiusAccServUpTime = ((curTime - this.radiusAccStartTime) / 10L);
		}
		if ((this.radiusAuthStartTime == 0L)) {
			this.radiusAuthServUpTime = 0L;
		} else {
			this.radiusAuthServUpTime = ((curTime - this.radiusAuthStartTime) / 10L);
		}

		if ((this.radiusAuthResetBase == 0L)) {
			this.radiusAuthServResetTime = 0L;
		} else {
			this.radiusAuthServResetTime = ((curTime - this.radiusAuthResetBase) / 10L);
		}
		if ((this.radiusAccResetBase == 0L)) {
			this.radiusAccServResetTime = 0L;
		} else {
			this.radiusAccServResetTime = ((curTime - this.radiusAccResetBase) / 10L);
		}
	}

	/**
	 * Returns the NAS's own map entry, so callers increment that object in place. An unknown NAS
	 * gets the shared default entry, never null.
	 */
	public RadiusAuthClientEntry getAuthNAS(NAS nas) {
		RadiusAuthClientEntry entry = (RadiusAuthClientEntry)this.authClients.get(nas);

		return entry == null ? this.defaultAuthEntry : entry;
	}

	/**
	 * Same fallback rule as getAuthNAS, using the shared accounting default.
	 */
	public RadiusAccClientEntry getAcctNAS(NAS nas) {
		RadiusAccClientEntry entry = (RadiusAccClientEntry)this.accClients.get(nas);

		return entry == null ? this.defaultAccEntry : entry;
	}

	/**
	 * Same fallback rule, returning defaultDynAuthEntry when the NAS has no row.
	 */
	public RadiusDynAuthClientEntry getDynAuthNAS(NAS nas) {
		RadiusDynAuthClientEntry entry = (RadiusDynAuthClientEntry)this.dynAuthClients.get(nas);

		return entry == null ? this.defaultDynAuthEntry : entry;
	}

	/**
	 * Creates a fresh zeroed entry from the NAS address and identifier. A NAS equal to an existing
	 * key replaces that entry, so its counters restart at zero. The tables are rebuilt at once,
	 * bypassing the one-second limit of buildRadiusClientTable.
	 */
	final void addAuthClient(NAS nas) {
		RadiusAuthClientEntry entry =
			new RadiusAuthClientEntry(nas.NASAddress, nas.NASIdentifier);
		this.authClients.put(nas, entry);
		rebuildSnmpTables();
	}

	/**
	 * Removing an absent NAS leaves the map unchanged but still rebuilds all three tables.
	 */
	final void removeAuthClient(NAS nas) {
		this.authClients.remove(nas);
		rebuildSnmpTables();
	}

	/**
	 * Same replace-and-rebuild behaviour as addAuthClient, applied to the accounting map.
	 */
	final void addAccClient(NAS nas) {
		RadiusAccClientEntry entry =
			new RadiusAccClientEntry(nas.NASAddress, nas.NASIdentifier);
		this.accClients.put(nas, entry);
		rebuildSnmpTables();
	}

	final void removeAccClient(NAS nas) {
		this.accClients.remove(nas);
		rebuildSnmpTables();
	}

	/**
	 * Periodic refresh entry point. It returns without work when there is no agent, or when less
	 * than a second has passed since the previous rebuild here. The next allowed time is taken
	 * after the rebuild, so a slow rebuild pushes the next one further out: a rebuild finishing at
	 * t=5,300 ms blocks calls until t=6,300 ms.
	 */
	public void buildRadiusClientTable() {
		if ((this.agentConnection == null)) { return; }

		// rebuild the tables at most once per second
		if (System.currentTimeMillis() < this.nextRebuildTime) { return; }

		rebuildSnmpTables();

		this.nextRebuildTime = (System.currentTimeMillis() + 1000L);
	}

	/**
	 * Republishes all three client tables from the maps. Each table is removed from the agent,
	 * then every entry adds one value per column under entry OID + column + row. Row numbers start
	 * at 1 and follow the map's iteration order, so after an add or remove a NAS may land on a
	 * different row. Values are passed as primitives into new SNMP value objects, so they are
	 * snapshots and later increments appear only after the next rebuild.
	 */
	private final void rebuildSnmpTables() {
		// Single reusable row-index slot, overwritten before each row's cells are built.
		int[] columnIndexArray = new int[1];

		if ((this.agentConnection == null)) { return; }

		AXLSnmpObjectId authEntryOid = new AXLSnmpObjectId(this.authClientEntryOid);
		this.agentConnection.removeTable(authEntryOid);

		int authEntryIdx = 1;
		// Holding the map's lock for the whole loop keeps add and remove calls on other threads
		// from changing the map mid-iteration, which could otherwise raise
		// ConcurrentModificationException.
		synchronized (this.authClients) {
			Set keys = this.authClients.keySet();

			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				Object nas = nasIter.next();

				SNMPStats.RadiusAuthClientEntry pClient = 
					(RadiusAuthClientEntry)this.authClients.get(nas);

				columnIndexArray[0] = authEntryIdx;

				AXLSnmpObjectId curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn1);
				curOid.append(columnIndexArray);
				// Column 1 repeats the row number itself as an Int32.
				this.agentConnection.add(this, curOid, new AXLSnmpInt32(authEntryIdx));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn2);
				curOid.append(columnIndexArray);
				// nasAddress holds raw address bytes: 4 for an IPv4 NAS, 16 for an IPv6 NAS.
				this.agentConnection.add(this, curOid, new AXLSnmpIPAddress(pClient.nasAddress));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn3);
				curOid.append(columnIndexArray);
				// Identifier bytes use the platform default charset. A null identifier stored in
				// the entry would throw NullPointerException here.
				this.agentConnection.add(this, curOid, new AXLSnmpOctetString(pClient.nasIdentifier.getBytes()));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn4);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.accessRequests));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn5);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.dupAccessRequests));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn6);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.accessAccepts));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn7);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.accessRejects));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn8);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.accessChallenges));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn9);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.malformedAccessRequests));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn10);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.badAuthenticators));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn11);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.packetsDropped));

				curOid = new AXLSnmpObjectId(authEntryOid);
				curOid.append(this.authEntryColumn12);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.unknownTypes));

				// Advanced only after all columns are added, so every cell of a row shares one
				// index.
				authEntryIdx++;
			}
		}

		// The accounting table is rebuilt the same way, numbered from 1 again. Columns 1 to 3 hold
		// index, address and identifier, and columns 4 to 11 hold the counters.
		AXLSnmpObjectId accEntryOid = new AXLSnmpObjectId(this.accClientEntryOid);
		this.agentConnection.removeTable(accEntryOid);

		int accEntryIdx = 1;
		synchronized (this.accClients) {
			Set keys = this.accClients.keySet();

			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				Object nas = nasIter.next();

				RadiusAccClientEntry pClient = 
					(RadiusAccClientEntry)this.accClients.get(nas);
				columnIndexArray[0] = accEntryIdx;

				AXLSnmpObjectId curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn1);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpInt32(accEntryIdx));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn2);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpIPAddress(pClient.nasAddress));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn3);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpOctetString(pClient.nasIdentifier.getBytes()));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn4);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.packetsDropped));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append("");
				curOid.append(this.accEntryColumn5);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.requests));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn6);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.dupRequests));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn7);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.responses));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn8);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.badAuthenticators));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn9);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.malformedRequests));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn10);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.noRecords));

				curOid = new AXLSnmpObjectId(accEntryOid);
				curOid.append(this.accEntryColumn11);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.unknownTypes));

				accEntryIdx++;
			}
		}

		// The dynamic-authorization table has no identifier column; the address sits in column 3,
		// after the constant column 2.
		AXLSnmpObjectId dynAuthEntryOid = new AXLSnmpObjectId(this.dynAuthClientEntryOid);
		this.agentConnection.removeTable(dynAuthEntryOid);

		int dynAuthEntryIdx = 1;
		synchronized (this.dynAuthClients) {
			Set keys = this.dynAuthClients.keySet();

			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				Object nas = nasIter.next();

				RadiusDynAuthClientEntry pClient = 
					(RadiusDynAuthClientEntry)this.dynAuthClients.get(nas);
				columnIndexArray[0] = dynAuthEntryIdx;

				AXLSnmpObjectId curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn1);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpInt32(dynAuthEntryIdx));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn2);
				curOid.append(columnIndexArray);
				// Written as a constant 1, not read from the entry's rowStatus.
				this.agentConnection.add(this, curOid, new AXLSnmpInt32(1));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn3);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpIPAddress(pClient.nasAddress));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn4);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn5);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconAuthOnlyRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn6);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.dupDisconRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn7);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconAcks));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn8);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconNaks));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn9);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconNakAuthOnlyRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn10);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconNakSessNoContext));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn11);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconSessionsRemoved));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn12);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.malformedDisconRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn13);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconBadAuthenticators));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn14);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.disconPacketsDropped));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn15);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn16);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaAuthOnlyRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn17);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.dupCoaRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn18);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaAcks));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn19);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaNaks));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn20);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaNakAuthOnlyRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn21);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaNakSessNoContext));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn22);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaSessionsChanged));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn23);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.malformedCoaRequests));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn24);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaBadAuthenticators));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn25);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.coaPacketsDropped));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn26);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.unknownTypes));

				curOid = new AXLSnmpObjectId(dynAuthEntryOid);
				curOid.append(this.dynAuthEntryColumn27);
				curOid.append(columnIndexArray);
				this.agentConnection.add(this, curOid, new AXLSnmpCounter32(pClient.counterDiscontinuity));

				dynAuthEntryIdx++;
			}
		}
	}

	/**
	 * Reports a stored 2 as 1, so a reader never sees the reset request as a lasting state. Any
	 * other value is returned as stored.
	 */
	public long getRadiusAuthServConfigReset() {
		if (this.radiusAuthServConfigReset == 2L) {
			return 1L;
		}

		return this.radiusAuthServConfigReset;
	}

	 /**
	  * Two-phase SNMP set. With commit false it only validates: it returns 7 when the data is not
	  * an AXLSnmpInt32, 10 when the integer is not 2, and 0 otherwise. With commit true it stores
	  * the value and restarts the auth reset base at now. The commit branch casts without
	  * checking, so it relies on the same data having passed the check phase.
	  */
	 public int setRadiusAuthServConfigReset(AXLSnmpObjectId oid, Object data, boolean commit) {
		if (!commit) {
			if (!(data instanceof AXLSnmpInt32)) {
				return 7;
			}

			// The cast requires getValue() to hold an Integer; any other type throws
			// ClassCastException before the value check.
			int value = ((Integer)((AXLSnmpInt32)data).getValue()).intValue();

			if (value != 2) {
				return 10;
			}

			return 0;
		}

		this.radiusAuthServConfigReset = ((Integer)((AXLSnmpInt32)data).getValue()).intValue();

		// Moving only the reset base restarts radiusAuthServResetTime from 0 on the next
		// calcUpTime while the uptime continues. For example, a reset 500 s after start, read 30 s
		// later, gives an uptime of 53000 and a reset time of 3000 hundredths.
		this.radiusAuthResetBase = System.currentTimeMillis();

		return 0;
	 }

	/**
	 * Accounting counterpart of setRadiusAuthServConfigReset, with the same codes and checks; a
	 * commit moves radiusAccResetBase instead.
	 */
	public int setradiusAccServConfigReset(AXLSnmpObjectId oid, Object data, boolean commit) {
		if (!commit) {
			if (!(data instanceof AXLSnmpInt32)) {
			    return 7;
			}

			int value = ((Integer)((AXLSnmpInt32)data).getValue()).intValue();

			if (value != 2) {
			     return 10;
			}

			return 0;
		}

		this.radiusAccServConfigReset = ((Integer)((AXLSnmpInt32)data).getValue()).intValue();

		this.radiusAccResetBase = System.currentTimeMillis();

		return 0;
	}

	/**
	 * A null identifier becomes an empty array; otherwise the text is encoded with the platform
	 * default charset. Always returns 0.
	 */
	public int setRadiusDynAuthServerIdentifier(String ident) {
		if (ident == null) {
			this.radiusDynAuthServerIdentifier = new byte[0];
		} else {
			this.radiusDynAuthServerIdentifier = ident.getBytes();
		}

		return 0;
	}

	/**
	 * Decodes with the platform default charset, matching how the setter encoded it.
	 */
	public String getRadiusDynAuthServerIdentifier() {
		return new String(this.radiusDynAuthServerIdentifier);
	}

	/**
	 * Human-readable report. It first refreshes the time fields and republishes the SNMP tables,
	 * so each call also rebuilds the tables outside buildRadiusClientTable's one-second limit.
	 */
	public String toString() {
		calcUpTime();
		rebuildSnmpTables();

		// Uptime is turned back into milliseconds for formatUpTime by multiplying by 10, so it is
		// accurate only to 10 ms: 1234 hundredths become 12,340 ms.
		String rslt = StringDecoder.toString("") + 
			new String(this.radiusAuthServIdent) + "\n" + StringDecoder.toString("") + this.radiusAuthStartTime + StringDecoder.toString("") + formatUpTime(this.radiusAuthServUpTime * 10L) + "\n" + StringDecoder.toString("") + this.radiusAuthServResetTime + StringDecoder.toString("") + this.radiusAuthServConfigReset + "\n" + StringDecoder.toString("") + this.radiusAuthServTotalAccessRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalInvalidRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalDupAccessRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalAccessAccepts + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalAccessRejects + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalAccessChallenges + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalMalformedAccessRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalBadAuthenticators + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalPacketsDropped + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalUnknownTypes + "\n";

		// Text rows are numbered from 0, unlike the SNMP rows, which start at 1. They show the NAS
		// key's NAS_Address and NASIdentifier rather than the entry's copies.
		int idx = 0;
		synchronized (this.authClients) {
			Set keys = this.authClients.keySet();

			SNMPStats.RadiusAuthClientEntry pClient = null;
			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				NAS nas = (NAS)nasIter.next();

				pClient = (RadiusAuthClientEntry)this.authClients.get(nas);
				rslt = rslt + StringDecoder.toString("") + idx++ + StringDecoder.toString("") + nas.NAS_Address + StringDecoder.toString("") + nas.NASIdentifier + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.accessRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.dupAccessRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.accessAccepts + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.accessRejects + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.accessChallenges + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.malformedAccessRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.badAuthenticators + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.packetsDropped + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.unknownTypes + "\n";
			}
		}

		// The accounting section repeats the auth layout with the accounting totals and formatted
		// uptime.
		rslt = rslt + StringDecoder.toString("") + 
			new String(this.radiusAccServIdent) + "\n" + StringDecoder.toString("") + this.radiusAccStartTime + StringDecoder.toString("") + formatUpTime(this.radiusAccServUpTime * 10L) + "\n" + StringDecoder.toString("") + this.radiusAccServResetTime + StringDecoder.toString("") + this.radiusAccServConfigReset + "\n" + StringDecoder.toString("") + this.radiusAccServTotalRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalInvalidRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalDupRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalMalformedRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalBadAuthenticators + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalPacketsDropped + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalNoRecords + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalUnknownTypes + "\n";

		// idx restarts at 0 for the accounting rows.
		idx = 0;
		synchronized (this.accClients) {
			Set keys = this.accClients.keySet();

			SNMPStats.RadiusAccClientEntry pClient = null;
			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				NAS nas = (NAS)nasIter.next();

				pClient = (RadiusAccClientEntry)this.accClients.get(nas);
				rslt = rslt + StringDecoder.toString("") + idx++ + StringDecoder.toString("") + nas.NAS_Address + StringDecoder.toString("") + nas.NASIdentifier + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.packetsDropped + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.requests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.dupRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.responses + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.badAuthenticators + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.malformedRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.noRecords + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.unknownTypes + "\n";
			}
		}

		rslt = rslt + StringDecoder.toString("") + 
			this.radiusDynAuthServerDisconInvalidClientAddresses + "\n" + StringDecoder.toString("") + 
			this.radiusDynAuthServerCoAInvalidClientAddresses + "\n" + StringDecoder.toString("") + 
			new String(this.radiusDynAuthServerIdentifier) + "\n";

		// the dynamic authorization rows continue the accounting row count
		synchronized (this.dynAuthClients) {
			Set keys = this.dynAuthClients.keySet();

			SNMPStats.RadiusDynAuthClientEntry pClient = null;
			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				NAS nas = (NAS)nasIter.next();

				pClient = (RadiusDynAuthClientEntry)this.dynAuthClients.get(nas);
				// The row status prints one of two fixed texts, chosen by whether rowStatus equals
				// 1.
				rslt = rslt + StringDecoder.toString("") + idx++ + StringDecoder.toString("") + nas.NAS_Address + StringDecoder.toString("") + nas.NASIdentifier + StringDecoder.toString("") + 
					StringDecoder.toString("") + (pClient.rowStatus == 1 ? StringDecoder.toString("") : StringDecoder.toString("")) + "\n" + StringDecoder.toString("") + 
					pClient.disconRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconAuthOnlyRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.dupDisconRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconAcks + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconNaks + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconNakAuthOnlyRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconNakSessNoContext + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconSessionsRemoved + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.malformedDisconRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconBadAuthenticators + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.disconPacketsDropped + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaAuthOnlyRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.dupCoaRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaAcks + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaNaks + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaNakAuthOnlyRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaNakSessNoContext + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaSessionsChanged + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.malformedCoaRequests + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaBadAuthenticators + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.coaPacketsDropped + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.unknownTypes + StringDecoder.toString("") + 
					StringDecoder.toString("") + pClient.counterDiscontinuity + "\n";
			}
		}

		return rslt;
	}

	/**
	 * Line-per-value report of the same statistics. Like toString, it recalculates the times and
	 * rebuilds the SNMP tables first, but it prints uptime and reset time as raw hundredths,
	 * without formatting.
	 */
	public String toMIBnameString() {
		calcUpTime();
		rebuildSnmpTables();

		String rslt = StringDecoder.toString("") + 
			new String(this.radiusAuthServIdent) + "\n" + StringDecoder.toString("") + this.radiusAuthServUpTime + "\n" + StringDecoder.toString("") + this.radiusAuthServResetTime + "\n" + StringDecoder.toString("") + this.radiusAuthServConfigReset + "\n" + StringDecoder.toString("") + this.radiusAuthServTotalAccessRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalInvalidRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalDupAccessRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalAccessAccepts + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalAccessRejects + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalAccessChallenges + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalMalformedAccessRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalBadAuthenticators + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalPacketsDropped + "\n" + StringDecoder.toString("") + 
			this.radiusAuthServTotalUnknownTypes + "\n";

		int idx = 0;
		synchronized (this.authClients) {
			Set keys = this.authClients.keySet();

			SNMPStats.RadiusAuthClientEntry pClient = null;
			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				NAS nas = (NAS)nasIter.next();

				// Each NAS row starts with a header line carrying the key's address, identifier
				// and 0-based idx, followed by one line per counter.
				rslt = rslt + StringDecoder.toString("") + nas.NAS_Address + StringDecoder.toString("") + nas.NASIdentifier + StringDecoder.toString("") + idx + "\n";
				pClient = (RadiusAuthClientEntry)this.authClients.get(nas);
				rslt = rslt + StringDecoder.toString("") + pClient.accessRequests + "\n" + StringDecoder.toString("") + 
					pClient.dupAccessRequests + "\n" + StringDecoder.toString("") + 
					pClient.accessAccepts + "\n" + StringDecoder.toString("") + 
					pClient.accessRejects + "\n" + StringDecoder.toString("") + 
					pClient.accessChallenges + "\n" + StringDecoder.toString("") + 
					pClient.malformedAccessRequests + "\n" + StringDecoder.toString("") + 
					pClient.badAuthenticators + "\n" + StringDecoder.toString("") + 
					pClient.packetsDropped + "\n" + StringDecoder.toString("") + 
					pClient.unknownTypes + "\n";

				idx++;
			}

		}

		rslt = rslt + StringDecoder.toString("") + 
			new String(this.radiusAccServIdent) + "\n" + StringDecoder.toString("") + this.radiusAccServUpTime + "\n" + StringDecoder.toString("") + this.radiusAccServResetTime + "\n" + StringDecoder.toString("") + this.radiusAccServConfigReset + "\n" + StringDecoder.toString("") + this.radiusAccServTotalRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalInvalidRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalDupRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalMalformedRequests + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalBadAuthenticators + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalPacketsDropped + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalNoRecords + "\n" + StringDecoder.toString("") + 
			this.radiusAccServTotalUnknownTypes + "\n";

		idx = 0;
		synchronized (this.accClients) {
			Set keys = this.accClients.keySet();

			SNMPStats.RadiusAccClientEntry pClient = null;
			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				NAS nas = (NAS)nasIter.next();

				rslt = rslt + StringDecoder.toString("") + nas.NAS_Address + StringDecoder.toString("") + nas.NASIdentifier + StringDecoder.toString("") + idx + "\n";
				pClient = (RadiusAccClientEntry)this.accClients.get(nas);
				rslt = rslt + StringDecoder.toString("") + pClient.packetsDropped + "\n" + StringDecoder.toString("") + 
					pClient.requests + "\n" + StringDecoder.toString("") + 
					pClient.dupRequests + "\n" + StringDecoder.toString("") + 
					pClient.responses + "\n" + StringDecoder.toString("") + 
					pClient.badAuthenticators + "\n" + StringDecoder.toString("") + 
					pClient.malformedRequests + "\n" + StringDecoder.toString("") + 
					pClient.noRecords + "\n" + StringDecoder.toString("") + 
					pClient.unknownTypes + "\n";

				idx++;
			}

		}

		rslt = rslt + StringDecoder.toString("") + 
			this.radiusDynAuthServerDisconInvalidClientAddresses + "\n" + StringDecoder.toString("") + 
			this.radiusDynAuthServerCoAInvalidClientAddresses + "\n" + StringDecoder.toString("") + 
			new String(this.radiusDynAuthServerIdentifier) + "\n";

		// Unlike toString, this report numbers the dynamic-authorization rows from 0 again.
		idx = 0;
		synchronized (this.dynAuthClients) {
			Set keys = this.dynAuthClients.keySet();

			SNMPStats.RadiusDynAuthClientEntry pClient = null;
			Iterator nasIter = keys.iterator();
			while (nasIter.hasNext())
			{
				NAS nas = (NAS)nasIter.next();

				rslt = rslt + StringDecoder.toString("") + nas.NAS_Address + StringDecoder.toString("") + nas.NASIdentifier + StringDecoder.toString("") + idx + "\n";
				pClient = (RadiusDynAuthClientEntry)this.dynAuthClients.get(nas);
				rslt = rslt + StringDecoder.toString("") + pClient.rowStatus + "\n" + StringDecoder.toString("") + 
					pClient.disconRequests + "\n" + StringDecoder.toString("") + 
					pClient.disconAuthOnlyRequests + "\n" + StringDecoder.toString("") + 
					pClient.dupDisconRequests + "\n" + StringDecoder.toString("") + 
					pClient.disconAcks + "\n" + StringDecoder.toString("") + 
					pClient.disconNaks + "\n" + StringDecoder.toString("") + 
					pClient.disconNakAuthOnlyRequests + "\n" + StringDecoder.toString("") + 
					pClient.disconNakSessNoContext + "\n" + StringDecoder.toString("") + 
					pClient.disconSessionsRemoved + "\n" + StringDecoder.toString("") + 
					pClient.malformedDisconRequests + "\n" + StringDecoder.toString("") + 
					pClient.disconBadAuthenticators + "\n" + StringDecoder.toString("") + 
					pClient.disconPacketsDropped + "\n" + StringDecoder.toString("") + 
					pClient.coaRequests + "\n" + StringDecoder.toString("") + 
					pClient.coaAuthOnlyRequests + "\n" + StringDecoder.toString("") + 
					pClient.dupCoaRequests + "\n" + StringDecoder.toString("") + 
					pClient.coaAcks + "\n" + StringDecoder.toString("") + 
					pClient.coaNaks + "\n" + StringDecoder.toString("") + 
					pClient.coaNakAuthOnlyRequests + "\n" + StringDecoder.toString("") + 
					pClient.coaNakSessNoContext + "\n" + StringDecoder.toString("") + 
					pClient.coaSessionsChanged + "\n" + StringDecoder.toString("") + 
					pClient.malformedCoaRequests + "\n" + StringDecoder.toString("") + 
					pClient.coaBadAuthenticators + "\n" + StringDecoder.toString("") + 
					pClient.coaPacketsDropped + "\n" + StringDecoder.toString("") + 
					pClient.unknownTypes + "\n" + StringDecoder.toString("") + 
					pClient.counterDiscontinuity + "\n";

				idx++;
			}
		}

		return rslt;
	}

	/**
	 * Splits a millisecond duration into millis, seconds, minutes, an hours field and whatever is
	 * left above it, skipping leading fields that are zero. For example, 3,723,045 ms gives millis
	 * 45, seconds 3, minutes 2, hours 1 and nothing above, so the hours, minutes, seconds and
	 * millis parts are appended in that order.
	 */
	static String formatUpTime(long upTime) {
		long millis = upTime % 1000L;
		long remaining = upTime / 1000L;
		long seconds = remaining % 60L;
		remaining /= 60L;
		long minutes = remaining % 60L;
		remaining /= 60L;
		// The hours field is taken modulo 60, and the count left after this third division is
		// printed ahead of it only when it is above zero.
		long hours = remaining % 60L;
		remaining /= 60L;

		String buf = "";

		if ((remaining > 0L))
		{
			buf = buf + remaining + StringDecoder.toString("");
		}

		// A nonzero coarser field forces every finer field to print, so 1 hour and 0 minutes still
		// shows the minutes field.
		if ((remaining > 0L) || (hours > 0L))
		{
			if (hours < 10L)
			{
				buf = buf + "";
			}

			buf = buf + hours + "";
		}

		if ((remaining > 0L) || (hours > 0L) || (minutes > 0L))
		{
			if (minutes < 10L)
			{
				buf = buf + "";
			}

			buf = buf + minutes + "";
		}

		// Seconds and millis always print. Values under 10, and millis under 100, go through extra
		// branches that append fixed text before the number.
		if (seconds < 10L)
		{
			buf = buf + "";
		}

		buf = buf + seconds + "";

		if (millis < 100L)
		{
			buf = buf + "";
		}

		if (millis < 10L)
		{
			buf = buf + "";
		}

		buf = buf + millis;

		return buf;
	}

	/**
	 * Per-NAS accounting counters; callers increment the volatile fields of the object returned by
	 * getAcctNAS.
	 */
	protected static class RadiusAccClientEntry
	{
		byte[] nasAddress;
		String nasIdentifier;
		volatile long packetsDropped;
		volatile long requests;
		volatile long dupRequests;
		volatile long responses;
		volatile long badAuthenticators;
		volatile long malformedRequests;
		volatile long noRecords;
		volatile long unknownTypes;

		/**
		 * Used for defaultAccEntry: 4 zero address bytes and an empty identifier.
		 */
		RadiusAccClientEntry()
		{
			this.nasAddress = new byte[4];
			this.nasIdentifier = "";
		}

		/**
		 * Takes the raw address bytes, so a null ia throws NullPointerException. A null ident is
		 * stored as is and fails later, when a table is rebuilt.
		 */
		RadiusAccClientEntry(InetAddress ia, String ident)
		{
			this.nasAddress = ia.getAddress();
			this.nasIdentifier = ident;
		}
	}

	/**
	 * Per-NAS dynamic-authorization counters. It carries no identifier, so reports take it from
	 * the NAS key. rowStatus starts at 1 and the address as 4 zero bytes.
	 */
	protected static class RadiusDynAuthClientEntry
	{
		int rowStatus;
		byte[] nasAddress;
		volatile long disconRequests;
		volatile long disconAuthOnlyRequests;
		volatile long dupDisconRequests;
		volatile long disconAcks;
		volatile long disconNaks;
		volatile long disconNakAuthOnlyRequests;
		volatile long disconNakSessNoContext;
		volatile long disconSessionsRemoved;
		volatile long malformedDisconRequests;
		volatile long disconBadAuthenticators;
		volatile long disconPacketsDropped;
		volatile long coaRequests;
		volatile long coaAuthOnlyRequests;
		volatile long dupCoaRequests;
		volatile long coaAcks;
		volatile long coaNaks;
		volatile long coaNakAuthOnlyRequests;
		volatile long coaNakSessNoContext;
		volatile long coaSessionsChanged;
		volatile long malformedCoaRequests;
		volatile long coaBadAuthenticators;
		volatile long coaPacketsDropped;
		volatile long unknownTypes;
		volatile long counterDiscontinuity;

		RadiusDynAuthClientEntry()
		{
			this.nasAddress = new byte[4];
			this.rowStatus = 1;
		}
	}

	/**
	 * Per-NAS authentication counters, built and read the same way as the accounting entry and
	 * returned by getAuthNAS.
	 */
	protected static class RadiusAuthClientEntry
	{
		byte[] nasAddress;
		String nasIdentifier;
		volatile long accessRequests;
		volatile long dupAccessRequests;
		volatile long accessAccepts;
		volatile long accessRejects;
		volatile long accessChallenges;
		volatile long malformedAccessRequests;
		volatile long badAuthenticators;
		volatile long packetsDropped;
		volatile long unknownTypes;

		RadiusAuthClientEntry()
		{
			this.nasAddress = new byte[4];
			this.nasIdentifier = "";
		}

		RadiusAuthClientEntry(InetAddress ia, String id)
		{
			this.nasAddress = ia.getAddress();
			this.nasIdentifier = id;
		}
	}
}
