/*
 * Holds an octet string as bytes. The String forms encode and decode with the platform default
 * charset, and the byte-array constructor keeps the caller's array without copying it.
 */
package com.calvilin.snmpagent;

public class AXLSnmpOctetString implements AXLSnmpSyntax
{
	byte [] value = new byte [0];

	public AXLSnmpOctetString(String os)
	{
		value = os.getBytes();
	}
	public AXLSnmpOctetString(byte [] os)
	{
		value = os;
	}
	public String getString()
	{
		return new String(value);
	}
	public Object getValue()
	{
		return value;
	}
	public int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_STRING;
	}
}
