/*
 * Defines the BER tag bytes that serve as syntax types for SNMP values: universal tags for string,
 * integer and object id, and application tags for the SMI types.
 */
package com.calvilin.snmpagent;

public class AXLSnmpSMI
{
	// rules for syntax type
	// and object id attributes

	// implicit universal types
	public static final byte UNIVERSAL = (byte)((0x0000) >> 7);
	/**
	 * UNIVERSAL works out to 0, so these are the plain universal tags 4, 2 and 6.
	 */
	public static final byte OCTETSTRING = UNIVERSAL + 4;
	public static final byte INTEGER = UNIVERSAL + 2;
	public static final byte OBJECTID = UNIVERSAL + 6;


	// application specific types
	public static final byte APPLICATION = (byte)((0x0001) << 6);
	public static final byte SMI_STRING = OCTETSTRING;
	/**
	 * APPLICATION is 0x40, giving TimeTicks 0x43, Counter32 0x41 and SMI_APPSTRING 0x40, the tag
	 * the IP address value uses.
	 */
	public static final byte SMI_TIMETICKS = APPLICATION + 3;
	public static final byte SMI_COUNTER32 = APPLICATION + 1;
	public static final byte SMI_INTEGER = INTEGER;
	public static final byte SMI_APPSTRING = APPLICATION;
	public static final byte SMI_OBJECTID = OBJECTID;
}
