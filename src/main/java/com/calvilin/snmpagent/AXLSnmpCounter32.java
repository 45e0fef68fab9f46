/*
 * Wraps a long counter, returned boxed as a new Long on each call and tagged Counter32.
 */
package com.calvilin.snmpagent;

public class AXLSnmpCounter32 implements AXLSnmpSyntax
{
	long value;

	public AXLSnmpCounter32(long i)
	{
		value = i;
	}
	public Object getValue()
	{
		return new Long(value);
	}
	public int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_COUNTER32;
	}
}
