package com.calvilin.radserver3.dmcoaserver;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ServerConfig;
import com.calvilin.radserver3.NAS;
import com.calvilin.radserver3.NASList;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * A simple card table used to identify the NAS between a DMCOA or CoA request and
 * the NAS object which originally sent the request.
 **/
public final class DMCOARouter implements Observer {
	/** A hash map of IPv6 address sets where the key is the owning NAS. */
	private HashMap ipv6Map = new HashMap();
	
	/** A hash map of NAS identifier sets where the key is the owning NAS. */
	private HashMap identifierMap = new HashMap();

	/** A hash map of IPv4 address sets where the key is the owning NAS. */	
	private HashMap ipv4Map = new HashMap();
	
	/** Lock object for access to the address maps. */
	private Object lock = new Object();


	/**
	 * Create a new instance of the identifier card table. As a side effect,
	 * the card table registers itself as an observer to the NAS list to track
	 * NAS list changes.
	 * @param config A reference to the server config instance.
	 **/
	public DMCOARouter(ServerConfig config) {
		config.addClientNASListObsever(this);
	}
	

	/**
	 * Retrieve the NAS instance which sent the inital request corresponding to
	 * the CoA or DM . If no NAS instance owns this node information
	 * then <code>null</code> is returned.
	 * @param attributes An attribute list.
	 * @return The corresponding nas instance, else <code>null</code>.
	**/
	public NAS find(AttributeList attributes) {
		// Use the contained information to locate the owning NAS object.
		return findNAS(attributes.getStringAttribute(32), 
				       attributes.getIPAttribute(4), 
				       attributes.getIPAttribute(95));
	}

	/**
	 * Add an authentication request node to the router. This method binds the
	 * DMCOA and CoA messages with the specific initial request which is responsible.
	 * @param attributes The attributes which are to be mapped. 
	 * @param nas The NAS the mapping is associated with.
	 **/
	public void add(AttributeList attributes, NAS nas) {
		// Create a local reference to passed parameters for
		// easy reference.
		String identifierString = attributes.getStringAttribute(32);
		InetAddress nasIPv4      = attributes.getIPAttribute(4);
		InetAddress nasIPv6      = attributes.getIPAttribute(95);

		// Register the identifying data with the NAS.
		synchronized(lock) {
			addToIndex(ipv4Map, nas, nasIPv4);
			addToIndex(ipv6Map, nas, nasIPv6);
			addToIndex(identifierMap, nas, identifierString);
		}
	}
	

	/**
	 * Locate the NAS responsible for a particular DMCOA  or CoA.
	 * @param identifier The identifier of the NAS.
	 * @param ipv4 The IPv4 address of the NAS.
	 * @param ipv6 The IPv6 address of the NAS.
	 * @return The NAS responsible for the incoming request.
	 **/
	private final NAS findNAS(String identifier, 
										 InetAddress ipv4,
										 InetAddress ipv6) {

		// Collect the owners found for each piece of identifying data.
		NAS[] nas = new NAS[3];
		int   count;

		// Now loop through the data looking for a match. If each of the ip address
		// and identifier do not match then we have an error condition.
		synchronized(lock) {
			count = 0;
			nas[count] = findOwner(identifierMap, identifier);
			if (nas[count] != null) count++;
			nas[count] = findOwner(ipv4Map, ipv4);
			if (nas[count] != null) count++;
			nas[count] = findOwner(ipv6Map, ipv6);
			if (nas[count] != null) count++;
		}
		
		// Now, if any of the above values are non-null and none of the non-null
		// values are not equal we call this the NAS owner.
		for (int i = 1; i < count; i++) {
			if (nas[i-1].equals(nas[i]) == false) {
				return null;
			}
		}

		// This makes the NAS responsible for the request. Note that if no objects had
		// an owner then count will be zero making the return value of this method
		// <code>null</code>.
		return (count == 0) ? null : nas[0];
	} 


	/**
	 * Add datum to one of the router indexes.
	 * @param map The map to which the logic is applied.
	 * @param owner The owner of the data being added.
	 * @param key The key to add to the specified map.
	**/
	private final void addToIndex(Map map, Object owner, Object key) {
		// Do nothing if either value is null.
		if ((owner == null) || (key == null)) return;
		
		// Attempt to retrieve the hash set associated with the specified
		// owner. If it is found then we use it, else we create
		// a new hash set and add it to the map.
		Object obj = map.get(owner);
		if (obj == null) { 		
			HashSet set = new HashSet();
			set.add(key);
			map.put(owner, set);
		}
		else {
			HashSet set = (HashSet)obj;
			if (set.contains(key)) return;
			set.add(key);
		}
	}


	/**
	 * Find the NAS whose set in the specified map contains the key.
	 * @param map The map to search.
	 * @param key The key object to look for.
	 * @return The owning NAS, else <code>null</code>.
	 **/
	private final NAS findOwner(Map map, Object key) {
		// A null key can not have an owner.
		if (key == null) return null;

		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			NAS nas = (NAS)it.next();
			HashSet set = (HashSet)map.get(nas);
			if (set.contains(key)) return nas;
		}
		return null;
	}

	
	/**
	 * Describes the contents of the router maps.
	 **/
	public String toString() {
		// Create the string which will be returned.
		StringBuffer buffer = new StringBuffer(StringDecoder.toString(""));

		// Synchronize the following code so that the output has integrity.
		synchronized(lock) {
			// Display the address map.
			if (ipv4Map.size() > 0) {
				buffer.append(StringDecoder.toString(""))
						.append(describeMap(ipv4Map));
			}

			//  Display the IPv6 address map.
			if (ipv6Map.size() > 0) {
				buffer.append(StringDecoder.toString(""))
						.append(describeMap(ipv6Map));
			}
			
			//  Display the identifier map.
			if (identifierMap.size() > 0) {
				buffer.append(StringDecoder.toString(""))
						.append(describeMap(identifierMap));
			}
		}
		
		// Now add the footer an return.
		buffer.append(StringDecoder.toString("")).append('\n');
		return buffer.toString();
	}


	/**
	 * Reports the contents of the specified hash map.
	 * @param hashMap The map to display.
	 * @return The contents of the map a string.
	**/
	private final String describeMap(HashMap hashMap) {
		// Return value.
		StringBuffer buffer = new StringBuffer("\n");
		
		// Iterate through each entry and print.
		Iterator it = hashMap.keySet().iterator();
		while (it.hasNext()) {
			NAS nas = (NAS)it.next();
			HashSet set = (HashSet)hashMap.get(nas);
			buffer.append("\t").append(nas.NASAddress.getHostAddress()).append('\n');
			Iterator i = set.iterator();
			while (i.hasNext()) {
				Object obj = i.next();
				if (obj instanceof InetAddress) {
					buffer.append(StringDecoder.toString(""))
							.append(((InetAddress)obj).getHostAddress())
							.append('\n');
				}
				else {
					buffer.append(StringDecoder.toString(""))
							.append(obj)
							.append('\n');
				}
			}
		}
	
		// Return the report information.
		return buffer.toString();
	}


	/**
	 * Called when the NAS list changes. If an element is removed from the NAS list
	 * which applies to this instance then all respective elements of this instance
	 * are removed. If the list is updated, only the NAS instances present in the
	 * update are kept.
	 * @param o The NAS list map.
	 * @param arg The NASChanges instance.
	**/
	public void update(Observable o, Object arg) {
		// Arguments instance.
		NASList.Changes changes = (NASList.Changes)arg;
		
		// Process list changes according to the change type.
		switch (changes.getType()) {
			// Clear the mappings.
			case NASList.CLEARED:
				synchronized(lock) {
					ipv4Map.clear();
					ipv6Map.clear();
					identifierMap.clear();
				}
				break;
			
			// Remove all items from the map corresponding to the remove items in
			// the NAS list.
			case NASList.REMOVED:
				// The changed NAS objects.
				NAS[] nas = changes.getList();
				for (int i = 0; i < nas.length; i++) {
					synchronized(lock) {
						ipv4Map.remove(nas[i]);
						ipv6Map.remove(nas[i]);
						identifierMap.remove(nas[i]);
					}
				}
				break;


			// The list was updated. In this case we keep only the NAS instances
			// which are present in the update.
			case NASList.REPLACED:
				retainKnown(changes);
				break;
		}
	}


	/**
	 * Retain only the known NAS objects components of the card table.
	 * @param changes The changes instance which forces this purge.
	**/
	private final void retainKnown(NASList.Changes changes) {
		// The maps which will be retained.
		HashMap v4 = new HashMap();
		HashMap id = new HashMap();
		HashMap v6 = new HashMap();
		
		// Before we do anything we try to identify maps and elements
		// of those maps which need to be persisted. So, loop through
		// the change list first.
		NAS[] nas = changes.getList();
		synchronized(lock) {
			for (int i = 0; i < nas.length; i++) {
				if (ipv4Map.containsKey(nas[i])) v4.put(nas[i], ipv4Map.get(nas[i]));
				if (identifierMap.containsKey(nas[i])) id.put(nas[i], identifierMap.get(nas[i]));
				if (ipv6Map.containsKey(nas[i])) v6.put(nas[i], ipv6Map.get(nas[i]));
			}
			ipv4Map.clear();
			ipv4Map.putAll(v4);
			identifierMap.clear();
			identifierMap.putAll(id);
			ipv6Map.clear();
			ipv6Map.putAll(v6);
		}
	}
}
