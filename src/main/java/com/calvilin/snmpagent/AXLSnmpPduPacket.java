/*
 * Error-status codes for SNMP responses, numbered as SNMPv2 defines them.
 */
package com.calvilin.snmpagent;

public class AXLSnmpPduPacket
{
	public static final int 	ErrNoError 			= 0;
	public static final int 	ErrNoAccess 		= 6;
	public static final int 	ErrWrongType 		= 7;
	public static final int 	ErrWrongValue 		= 10;
}
