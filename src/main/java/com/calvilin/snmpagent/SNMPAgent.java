/*
 * Implements SnmpAgentConnector with empty method bodies, so every call returns without effect.
 * Construction does nothing either, even though it declares IOException. The only logic is the
 * AXLSnmpObjectId overload of add, which takes the identifier array and hands it to the int[]
 * overload. trapEnable and showOidTable go beyond the interface and can be reached only through
 * this concrete type.
 */
package com.calvilin.snmpagent;

import java.io.IOException;
import java.net.InetAddress;

public class SNMPAgent implements SnmpAgentConnector
{
	static final public boolean VALUE_TEST = false;
	static final public boolean VALUE_SET = true;
	
	public SNMPAgent
	(
		String community_ro,
		String community_rw,
		String syscontact,
		String syslocation,
		int oid_rootnumber,
		java.net.InetAddress trapheader,
		int sysservices
	)
		throws IOException
	{}

	public void setSNMPManagers(java.net.InetAddress [] managers)
	{}

	public void close()
	{}

	public void trapEnable(boolean flag)
	{}

	public void sendV2ColdStart(String community, String ipaddr)
	{}

	public void sendV2WarmStart(String community, String ipaddr)
	{}

	public void sendV2Trap(String community, String ipaddr)
	{}

	public void add
	(
		Object callback,
		int [] ids,
		String tag,
		String description,
		String type,
		byte protection
	)
	{}

	public void add(Object callback, AXLSnmpObjectId ids, AXLSnmpSyntax syntax)
	{
		// getIdentifiers hands over the identifier's own array, so no copy is made on the way.
		add(callback, ids.getIdentifiers(), syntax);
	}

	public void add(Object callback, int[] ids, AXLSnmpSyntax syntax)
	{}

	public void addTable
	(
		Object callback,
		int [] ids,
		String tag,
		String description
	)
	{}

	public void removeTable(AXLSnmpObjectId ids)
	{}

	public void showOidTable()
	{}
}
