/*
 * Wraps an SNMPAgent behind the SnmpAgentConnector interface, so callers can set managers, send v2
 * cold start, warm start and trap notifications, and register objects and tables. The constructor
 * first loads a class whose name StringDecoder supplies, and builds the agent only when that load
 * succeeds. Each method then checks the agent field: when it is null the method returns quietly,
 * otherwise it forwards its arguments unchanged.
 */
package com.calvilin.radserver3.snmpagent;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.snmpagent.AXLSnmpObjectId;
import com.calvilin.snmpagent.AXLSnmpSyntax;
import com.calvilin.snmpagent.SNMPAgent;
import com.calvilin.snmpagent.SnmpAgentConnector;

import java.io.IOException;
import java.net.InetAddress;

public class SNMPAgentConnection implements SnmpAgentConnector
{
	static final public boolean VALUE_TEST = false;
	static final public boolean VALUE_SET = true;
	/**
	 * Assigned only in the constructor and never replaced, so a null value turns every connector
	 * call on this instance into a no-op for its whole life.
	 */
	private SNMPAgent agent;

	public SNMPAgentConnection
	(
		String community_ro,
		String community_rw,
		String community_trap,
		String syscontact,
		String syslocation,
		int oid_rootnumber,
		java.net.InetAddress trapheader,
		int sysservices
	)
		throws IOException
	{
		try
		{
			// Any exception from decoding or loading, not only a missing class, ends the
			// constructor early without throwing.
			Class.forName(StringDecoder.toString(""));
		}
		catch(Exception ex)
		{
			// ClassNotFoundException
			return;
		}
		// if the class lookup above fails, agent stays null and every method below does nothing
		agent = new SNMPAgent(community_ro, community_rw, syscontact, syslocation, oid_rootnumber, trapheader, sysservices);
	}

	public void setSNMPManagers(java.net.InetAddress[] managers)
	{
		if(agent == null)
		{
			return;
		}
		agent.setSNMPManagers(managers);
	}

	public void close()
	{
		if(agent == null)
		{
			return;
		}
		agent.close();
	}

	public void sendV2ColdStart(String community, String ipaddr)
	{
		if(agent == null)
		{
			return;
		}
		agent.sendV2ColdStart(community, ipaddr);
	}

	public void sendV2WarmStart(String community, String ipaddr)
	{
		if(agent == null)
		{
			return;
		}
		agent.sendV2WarmStart(community, ipaddr);
	}

	public void sendV2Trap(String community, String ipaddr)
	{
		if(agent == null)
		{
			return;
		}
		agent.sendV2Trap(community, ipaddr);
	}

	public void add
	(
		Object callback,
		int[] ids,
		String tag,
		String description,
		String type,
		byte protection
	)
	{
		if(agent == null)
		{
			return;
		}
		agent.add(callback, ids, tag, description, type, protection);
	}

	public void add(Object callback, AXLSnmpObjectId ids, AXLSnmpSyntax syntax)
	{
		// Unwraps the object id to its int array and reuses the int[] overload. Unlike the other
		// methods, this one reads ids before the agent null check, so a null ids throws even when
		// agent is null.
		add(callback, (int [])ids.getValue(), syntax);
	}

	public void add(Object callback, int[] ids, AXLSnmpSyntax syntax)
	{
		if(agent == null)
		{
			return;
		}
		agent.add(callback, ids, syntax);
	}

	public void addTable
	(
		Object callback,
		int[] ids,
		String tag,
		String description
	)
	{
		if(agent == null)
		{
			return;
		}
		agent.addTable(callback, ids, tag, description);
	}

	public void removeTable(AXLSnmpObjectId ids)
	{
		if(agent == null)
		{
			return;
		}
		agent.removeTable(ids);
	}
}
