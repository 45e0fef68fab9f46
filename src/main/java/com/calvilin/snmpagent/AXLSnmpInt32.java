/*
 * Wraps an int, returned boxed as an Integer and tagged with the SMI integer syntax.
 */
package com.calvilin.snmpagent;

public class AXLSnmpInt32 implements AXLSnmpSyntax
{
	int value;

	public AXLSnmpInt32(int i)
	{
		value = i;
	}

	public Object getValue()
	{
		return new Integer(value);
	}

	public int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_INTEGER;
	}
}
