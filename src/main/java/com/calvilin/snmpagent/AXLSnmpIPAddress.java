/*
 * Holds an IPv4 address as four bytes copied from the caller's array, tagged with the application
 * base type.
 */
package com.calvilin.snmpagent;

import com.calvilin.radserver3.StringDecoder;

import java.security.InvalidParameterException;

public class AXLSnmpIPAddress implements AXLSnmpSyntax
{
	byte [] address;

	public AXLSnmpIPAddress(byte[] ipaddr)
		throws InvalidParameterException
	{
		// Shorter arrays are rejected. Longer ones, such as a 16-byte array, keep only their first
		// four bytes.
		if(ipaddr.length < 4)
		{
			throw new InvalidParameterException
				(
					StringDecoder.toString("")
				);
		}
		address = new byte [4];
		address[0] = ipaddr[0];
		address[1] = ipaddr[1];
		address[2] = ipaddr[2];
		address[3] = ipaddr[3];
	}

	public Object getValue()
	{
		// Returns the internal four-byte copy itself, not a new one.
		return address;
	}

	public int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_APPSTRING;
	}
}
