/*
 * Declares the operations of an SNMP agent: choosing managers, closing, sending v2 cold start,
 * warm start and trap notifications, and registering scalar objects or tables by id array or
 * AXLSnmpObjectId. SNMPAgent and SNMPAgentConnection both implement it.
 */
package com.calvilin.snmpagent;

import java.net.InetAddress;

public interface SnmpAgentConnector
{
	public void setSNMPManagers(InetAddress[] managers);
	public void close();
	public void sendV2ColdStart(String community, String ipaddr);
	public void sendV2WarmStart(String community, String ipaddr);
	public void sendV2Trap(String community, String ipaddr);
	public void add
	(
		Object callback,
		int ids[],
		String tag,
		String description,
		String type,
		byte protection
	);
	public void add(Object callback, AXLSnmpObjectId ids, AXLSnmpSyntax syntax);
	public void add(Object callback, int ids[], AXLSnmpSyntax syntax);
	public void addTable
	(
		Object callback,
		int ids[],
		String tag,
		String description
	);
	public void removeTable(AXLSnmpObjectId ids);
}
