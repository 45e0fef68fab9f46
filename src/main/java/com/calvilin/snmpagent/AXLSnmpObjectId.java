/*
 * Builds and holds an SNMP object identifier as an int array. Each append grows the array by
 * copying into a new one. Values come from another identifier, from an int array, or from a dotted
 * string that is split with a decoded separator and parsed part by part. count always equals the
 * array length.
 */
package com.calvilin.snmpagent;

import com.calvilin.radserver3.StringDecoder;

public class AXLSnmpObjectId implements AXLSnmpSyntax
{
	private int [] id;
	private int count;

	AXLSnmpObjectId()
	{
		id = new int [0];
		count = 0;
	}

	public AXLSnmpObjectId(AXLSnmpObjectId ids)
	{
		this();
		append((int [])ids.getValue());
	}

	public AXLSnmpObjectId(int[] ids)
	{
		this();
		append(ids);
	}

	public AXLSnmpObjectId(String dotted)
	{
		this();
		append(dotted);
	}

	/**
	 * Example: id [1,3] plus ids [6,1] gives a new array [1,3,6,1] and count 4; the previous array
	 * is left untouched.
	 */
	public void append(int[] ids)
	{
		int[] tmp = new int[count + ids.length];
		System.arraycopy(id, 0, tmp, 0, count);
		System.arraycopy(ids, 0, tmp, count, ids.length);
		count = tmp.length;
		id = tmp;
	}

	public void append(String dotted)
	{
		if(dotted.length() == 0)
		{
			return;
		}
		String [] parts = dotted.split(StringDecoder.toString(""));
		if(parts.length == 0)
		{
			return;
		}
		// Each parsed part goes through a one-element array, so parts "1", "3", "x", "6" leave
		// [1,3] behind.
		int [] next = new int[1];
		for(int i=0; i<parts.length; i++)
		{
			try
			{
				next[0] = Integer.parseInt(parts[i]);
				this.append(next);
			}
			catch(NumberFormatException nfe)
			{
				// stop at the first part that is not a number
				break;
			}
		}
	}

	public Object getValue()
	{
		// Returns the live array, so a caller that writes into it changes this identifier.
		return id;
	}

	public int [] getIdentifiers()
	{
		return (int [])getValue();
	}

	public int getLength()
	{
		return id.length;
	}

	public int getSyntaxType()
	{
		return AXLSnmpSMI.SMI_OBJECTID;
	}

	public String toString()
	{
		String s = StringDecoder.toString("");
		for(int i=0; i<count; i++)
		{
			s += "" + id[i] + "";
		}
		return s;
	}
}
