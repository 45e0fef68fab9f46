/*
 * Common contract for SNMP values: the value as an object plus its SMI type tag.
 */
package com.calvilin.snmpagent;

public interface AXLSnmpSyntax
{
	Object 		getValue();
	int 		getSyntaxType();
}
