package com.calvilin.radserver3;

import java.util.HashSet;
import java.util.Iterator;

/**
 *  PersistentState is used to maintain persistent session state for the EAP
 *  protocol as well as a few other authentication schemes.  Entries are added
 *  to the response state rather than replacing it.
 *
 */
public final class PersistentState 
{
    private HashSet stateObjects;
    private byte[] requestState, responseState;
    
    private PersistentSession session;
    private int lastStateKey;
            
    // predefined types
    public static final byte STATE_AUTHINFO     = 0x01;
    public static final byte STATE_EAP       	= 0x02;
    public static final byte STATE_TEST         = 0x03;
    public static final byte STATE_EAPTLS		= 0x04;
    public static final byte STATE_EAPFRAG      = 0x05;
    public static final byte STATE_LEAP         = 0x06;
    public static final byte STATE_EXTENDEDINFO = 0x07;
    public static final byte STATE_DMCOA        = 0x08;
    
    // size of each subattribute : type + int
    public static final int SA_LENGTH    		= 5;  
    
    public PersistentState(PersistentSession sess)
    {
        this.session = sess;
    }
    
    /**
     * decodeState() 
     * 
     * Decodes each typed entry in the request State attribute and loads the
     * objects stored under them.
     */
    public void decodeState(AttributeList alist)
    {
        if (requestState != null) return;
        
        Attribute[] stateAttributes = alist.getAttributeArray(24);
        
        // none to process...
        if (stateAttributes.length == 0) return;
        
        requestState = stateAttributes[0].getAttributeData();
        stateObjects = new HashSet();
     
        int size = requestState.length;
        if ((size%SA_LENGTH) != 0) return;
        
        // read through each subattribute
        byte type;
        for (int o=0; o<size; o+=SA_LENGTH)
        {            
        	// get type
            type = requestState[o+0];
            
            // read the 4-byte state integer
            int data = (requestState[o+1]<<24) | ((requestState[o+2]&0xFF)<<16) 
                    | ((requestState[o+3]&0xFF)<<8) | (requestState[o+4]&0xFF);
           
            try
            {     
                Object obj = session.get(data);
                stateObjects.add(new StateEntry(type, obj));
                
                // no longer needed - remove from store
                session.remove(data);
            }
            catch (RADIUSServerException e) { /* no object was found */ }            
        }
    }

    /** 
     * getStateAttribute() 
     * 
     * Creates and returns a new outgoing State attribute that 
     * can be included in a RADIUS response.
     */ 
    public Attribute getStateAttribute()
    {
        if (responseState == null) return null;
        return new Attribute(24, responseState);
    }
   
    /**
     *  addStateObject()
     * 
     *  Adds a new type/object pair to the list of state objects.
     *  
     */ 
    public void addStateObject(byte type, Object obj)
    {
        // save the state info in the session
        lastStateKey = session.put(obj);
        
        // save the correct portion in the response state attribute
        writeStateEntry(type, lastStateKey);
        
        if (stateObjects == null) stateObjects = new HashSet();
        stateObjects.add(new StateEntry(type, obj));
    }
    
    /*
     * writeStateEntry() 
     * 
     * Writes a state entry (state type + 4-byte integer key) at the start
     * of the outgoing response state attribute.  Space to contain the new
     * entry is reserved here as well.
     */
    private final void writeStateEntry(byte type, int data)
    {
        if (responseState != null)
        {
			int newSize = responseState.length + SA_LENGTH;
            byte[] temp = new byte[newSize];
            
			// copy the existing entries
            int oldSize = responseState.length;
            System.arraycopy(responseState, 0, temp, SA_LENGTH, oldSize);
            responseState = temp;
        } 
        else
        {
            responseState = new byte[SA_LENGTH]; 
        }
        
        // write out the type (zero index)
        responseState[0] = type;
        
        // write out the data
        responseState[1] = (byte)(data>>>24);
        responseState[2] = (byte)(data>>>16);
        responseState[3] = (byte)(data>>>8);
        responseState[4] = (byte)(data);
    }
    
    /**
     * getStateObject() 
     * 
     * Retrieves a type-specific object from the list of state objects.
     */ 
    public Object getStateObject(byte type)
    {        
        if (stateObjects == null) return null;
        
        StateEntry se;
        for (Iterator i = stateObjects.iterator(); i.hasNext(); )
        {
            se = (StateEntry)i.next();    
            if (se.type == type) return se.value;
        }
        return null;
    }

    /**
     * replaceStateObject() 
     * 
     * Replaces the object stored under the last state key with the
     * given object, and replaces the matching entry in the list of
     * state objects.
     */ 
    public void replaceStateObject(byte type, Object obj)
    {
        session.remove(lastStateKey);
        session.put(lastStateKey, obj);
        
        if (stateObjects == null) stateObjects = new HashSet();

        
        StateEntry se = new StateEntry(type, obj);        
        // entries are equal by value, so drop the old one by its type
        for (Iterator i = stateObjects.iterator(); i.hasNext(); )
            if (((StateEntry)i.next()).type == type) i.remove();
        stateObjects.add(se);
    }

    public void reset()
    {
    	requestState = null;
    	responseState = null;
        stateObjects = null;
    }

    static class StateEntry
    {
    	byte type;
    	Object value;
    	
        StateEntry(byte t, Object o)
        {
        	type = t;
        	value = o;
        }
        
        public int hashCode()
        {
            return value.hashCode();
        }    

        public boolean equals(Object obj)
        {
            if (hashCode() != obj.hashCode()) return false;
            
            StateEntry se = (StateEntry)obj;    
            
            return ((type == se.type) && (value.equals(se.value)));
       }         
    }
}
