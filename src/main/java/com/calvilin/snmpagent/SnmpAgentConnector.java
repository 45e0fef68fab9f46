package com.calvilin.snmpagent;

import java.net.InetAddress;

public interface SnmpAgentConnector
{
	public void setSNMPManagers(InetAddress[] array);
	public void close();
	public void sendV2ColdStart(String name, String ipaddr);
	public void sendV2WarmStart(String name, String ipaddr);
	public void sendV2Trap(String name, String ipaddr);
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
