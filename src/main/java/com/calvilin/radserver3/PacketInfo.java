package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 *  PacketInfo provides an interface for examining and manipulating RADIUS 
 *  request and response attributes from within a plugin module.
 *
 */
public class PacketInfo 
{
    public static final byte AUTH_STATE_OBJECT = 1;
    public static final int AUTH_LENGTH = 16;

    /** session data & out parameters */    
	protected RADIUSSession session;
	protected ServerConfig config;
    protected int responseType;
    protected Object extra;
    protected AttributeList responseAttributes;
    
    protected PacketInfo()
    {
        
    }
    
    /**
     *  Creates the packet information for the given session and server
     *  configuration.
     */    
    protected PacketInfo(RADIUSSession session, ServerConfig config)
    {
        this.config = config;
        this.session = session;        
    }
                
   /**
    * 	getSecret
    *
    *  Returns the per-client RADIUS secret configured for the server
    *
    *  @return RADIUS shared secret for the current client
    */
   public final byte[] getSecret()
   {
     return session.nas.getSecret();
   }


   /**
    *  getNAS
    *
    *  Returns Network Access Server (NAS) object for the current client
    *
    *  @return the current NAS object
    */
   public final NAS getNAS()
   {
     return session.nas;
   }
    
   /**
    *   getUserPassword
    *
    *   Returns the raw (encrypted) text of the User-Password attribute, or NULL
    *   if no User-Password attribute is in the incoming request.
    *
    *   @return byte array containing raw User-Password
    */ 
   public final byte[] getUserPassword()
   {
    	return session.requestAttributes.getBinaryAttribute(2);
   }

    
   /** 
    *  getPasswordBytes()
    *
    *  Returns the data stored in the first of the following to be found:
    *  the User-Password attribute (2), attribute 60 (CHAP-Challenge), or
    *  a copy of the request Authenticator.
    *
    *  @return a byte array containing the "password"
    */ 
   final byte[] getPasswordBytes()
   {
        byte[] pwdtxt;
        AttributeList al = getRequestAttributeList();
        pwdtxt = al.getBinaryAttribute(2);
        if (pwdtxt==null)
        {
            pwdtxt = al.getBinaryAttribute(60);
            if (pwdtxt==null) 
            {
                pwdtxt = new byte[AUTH_LENGTH];
                System.arraycopy(getAuthenticator(), 0, pwdtxt, 0, AUTH_LENGTH);
            }
        }
        return pwdtxt;
   }

   /** 
    *  getDecodedUserPassword()
    *
    *  Returns the decoded text of the User-Password attribute, or NULL
    *  if there is no User-Password attribute in the incoming request or
    *  its length is not a multiple of 16.
    *
    *  @return a byte array containing the decoded User-Password
    */ 
   public final byte[] getDecodedUserPassword()
   {
    	byte[] rawtxt = 
    	session.requestAttributes.getBinaryAttribute(2);
    	
    	if (rawtxt == null) return null;
    	
    	// do some valid password length checking
    	int passLen = rawtxt.length;
    	if (passLen%16 != 0) return null;
    	
    	return decode(rawtxt);	   	    	
   }

   /**
    *  getDatagram()
    *
    *  Returns the original UDP packet from the client.  This can be useful
    *  for retrieving the IP address and port from which the packet came.
    *
    *  @return the DatagramPacket received from the client
    */
   public final DatagramPacket getDatagram()
   {      
	  return session.packet;	   
   }


   /**
    *  getPacketID()
    *
    *  Returns the identifier for this RADIUS request.  This value is set by
    *  the client.
    *
    *  @return the packet ID
    */
   public final int getPacketID()
   {
     return session.identifier;
   }


   /**
    *  getRequestType()
    *
    *  Returns the incoming RADIUS packet "code".  This is the same as the 
    *  incoming packet type id since RADIUS packet type and packet code 
    *  are the same thing.
    */
   public final int getRequestType()
   {
	 return session.packetType.getCode();
   }

   /**
    *  getRequestTypeName()
    *
    *  Returns the name of the incoming RADIUS packet "code".  
    *  This is the same as the incoming packet type id since 
    *  RADIUS packet type and packet code are the same thing.
    */
   public final String getRequestTypeName()
   {
     return session.packetType.getTypeName();
   }

   /**
    *  getResponseType()
    *
    *  Returns the "code" of the corresponding server response packet.
    *
    *  Note: For incoming RADIUS request packet types, see getRequestType().
    *
    *  @return RADIUS packet type for the outgoing response packet
    */
   public final int getResponseType()
   {
     return responseType;
   }

 
   /**
    *  getResponseTypeName()
    *
    *  Returns the "name" of the corresponding server response packet type.
    *
    *  Note: For incoming RADIUS request packet types, see getRequestType().
    *  @return name of the RADIUS packet type for the outgoing response packet
    */
   public final String getResponseTypeName()
   {
     return getPacketTypeName(responseType);
   }

   /**
    *  getPacketTypeName()
    *
    *  Returns the "name" of the specified RADIUS packet type
    */
   public final String getPacketTypeName(int ptype)
   {
     PacketType p = new PacketType();
     return p.getName(ptype);
   }


   /**
    *  cmp()
    *
    *  A fast method for comparing the equality of two byte[] arrays.  The returned
    *  result is "true" if the contents of the two arrays match, and "false"
    *  otherwise.
    *
    *  @return true if the byte array contents are equivalent
    */
   public final boolean cmp(byte[] a, byte[] b)
   {
     return Util.cmp(a,b);
   }

   /**
    *  getUserName()
    *
    *  Returns the User-Name from the current request.  This is the
    *  exact same string that is provided by the RADIUS Client.
    *
    *  @return User-Name string, possibly containing prefix & realm
    */
   public final String  getUserName()
   {
     return session.userName;
   }

   /**
    *  getPrefix()
    *
    *  Returns the user realm prefix portion of the User-Name string from the
    *  current request.  For example, if the User-Name attribute has been set
    *  to "FLA/user@realm.example", then this method will return the string "FLA".
    *  If no prefix is found before the realm, an empty string is returned.
    *
    *  @return User-Name string prefix or an empty string
    */
   public final String getPrefix()
   {
     String prefix;

     // if user name is null return empty
     if (session.userName==null) return "";

     // find the prefix index
     int pstart = session.userName.indexOf(config.getPrefixCharacter());

     // if prefix index not found return empty
     if (pstart <= 0) return "";

     // if realm index is less than prefix return empty
     int rstart = session.userName.indexOf(config.getProxyCharacter());
     if ((rstart >= 0) && (pstart > rstart)) return "";

     // return the prefix string (substring before prefix symbol)
     prefix = session.userName.substring(0, pstart);
     return prefix;
   }

   /**
    *  getName()
    *
    *  Returns the user name portion of the User-Name string from the
    *  current request.  If no prefix or realm is found, this method will
    *  simply return the entire User-Name string.
    *
    *  @return User-Name string
    */
   public final String getName()
   {
     int i;
     String name = session.userName;

     // if user name is null return empty
     if (name==null || name.length()==0) return "";

     // trim off the realm portion
     i = session.userName.indexOf(config.getProxyCharacter());
     if (i >= 0) name = name.substring(0, i);

     // trim off the prefix portion
     i = name.indexOf(config.getPrefixCharacter());
     if (i < 0) return name;

     // return the remaining string
     name = name.substring(i+1);
     return name;
   }


   /**
    *  getRealm()
    *
    *  Returns the realm portion of the User-Name string from the current
    *  request, i.e. the part after the proxy character.  For example, if the
    *  User-Name attribute has been set to "FLA/user@realm.example", then this
    *  method will return the string "realm.example".
    *
    *  @return User-Name realm (if any)
    */
   public final String getRealm()
   {
     int i;
     String realm;

     // if user name is null return empty
     if (session.userName==null) return "";

     // find the realm index
     i  = session.userName.indexOf(config.getProxyCharacter());

     // if realm not found return empty
     if (i < 0) return "";

     // return the realm string (substring after realm symbol)
     realm = session.userName.substring(i+1);
     return realm;
   }




   /**
    *  getAuthenticator()
    *
    *  Returns the raw 16-byte Authenticator contained in the RADIUS request
    *  packet.
    *
    *  @return byte[] containing the original request Authenticator
    */
   public final byte[] getAuthenticator()
   {
     return session.requestAuthenticator;
   }

   /**
    *  getRequestAttributeList()
    *
    *  Returns the entire list of incoming request attributes.
    *
    *  @return AttributeList containing the request attribute list
    */
   public final AttributeList getRequestAttributeList()
   {
        return session.requestAttributes;
   }
   

 
   /**
    *  getRequestAttributes()
    *
    *  Returns the raw array of all RADIUS attributes contained
    *  in the incoming RADIUS request.  It's probably easier to use
    *  getRequestAttributeList().
    */
   public final Attribute[] getRequestAttributes()
   {
     return session.requestAttributes.getAttributes();
   }

    /**
     *  setResponseAttributes()
     *
     *  Replaces the entire list of outgoing response attributes.
     *
     */
    public final void setResponseAttributes(AttributeList attrs)
    {
        responseAttributes = attrs;
    }

    /**
     *  appendResponseAttributes()
     *
     *  Adds the specified AttributeList to the current outgoing response.
     *  Any existing Attributes are preserved.
     *
     */
    public final AttributeList appendResponseAttributes(AttributeList attrs)
    {
       if (responseAttributes == null) responseAttributes = new AttributeList();
       responseAttributes.mergeAttributes(attrs);

       return responseAttributes;
    }
    
    /**
     *  getResponseAttributeList()
     *
     *  Returns the AttributeList that is associated with the
     *  current response.  To add, remove, or change a response
     *  attribute, use this method to get the current AttributeList
     *  object, then add, remove, or change attribute values.
     *
     *  @return AttributeList for the current response
     */
    public final AttributeList getResponseAttributeList()
    {
        return responseAttributes;
    }

  
    /**
     *  setResponseAttributes()
     *
     *  Replaces the outgoing response attributes with a new
     *  AttributeList built from the given attribute array.
     *
     *  @param attrs  array of response attributes
     */    
    public final void setResponseAttributes(Attribute[] attrs)
    {
        responseAttributes = new AttributeList(attrs);
    }




  /**
   *  decode()
   *
   *  Takes the provided byte array and decodes it using the
   *  RADIUS decryption algorithm, the current request authenticator,
   *  and the shared secret returned by getSecret().
   */
  public final byte[] decode(byte[] b)
  {
    // check the parameter
    if (b==null) return null;


    return RADIUSEncrypt.decrypt(b, session.nas.getSecret(), session.requestAuthenticator);
  }

  /**
   *  encode()
   *
   *  Takes the provided byte array and encodes it using the
   *  RADIUS encryption algorithm, the current request authenticator,
   *  and the shared secret returned by getSecret().
   */
  public final byte[] encode(byte[] b)
  {
    // check the parameter
    if (b==null) return null;
    
    return RADIUSEncrypt.encrypt(b, session.nas.getSecret(), session.requestAuthenticator);
  }


  /**
   *  trim()
   *
   *  Takes as input any byte array and returns a new array
   *  that is stripped of all the trailing nulls (0x00 values)
   *  added by RADIUS encryption routines.
   */
  public final byte[] trim(byte[] b)
  {   
    return RADIUSEncrypt.trim(b);
  }


 
   /**
    *  setResponseType()
    *
    *  Sets the RADIUS "code" for the corresponding server response packet.
    *
    *  Note: For incoming RADIUS request packet types, see getRequestType().
    *
    *  @param newType Response packet type code.
    */
   public final void setResponseType(int newType)
   {
     responseType = (newType & 0x00FF);
   }
   
  /**
   *  addProxyTarget
   *
   *  Dynamically adds a Proxy definition to the list of available authentication
   *  proxy targets.
   */
   public void addProxyTarget(ProxyTarget pt) throws RADIUSServerException
   {       
       config.server.addProxyTarget(pt);          
   }

  /**
   *  removeProxyTarget
   *
   *  Dynamically removes a Proxy definition from the list of available
   *  authentication proxy targets.
   *
   *  @param realm    Name of the realm to remove from the current list of targets
   */
   public void removeProxyTarget(String realm) throws RADIUSServerException
   {  
        config.server.removeProxyTarget(realm);    
   }


  /**
   *	getSourceAddress
   *
   *  Returns the source IP address for the current request.  This method provides an
   *  alternative to reading it from the packet returned by getDatagram().
   */
  public InetAddress getSourceAddress()
  {
	  
      return session.packet.getAddress();
  }  

  /**
   *	getServerName
   *
   *  Returns the name of the host server.
   */
  public String getServerName()
  {
      return config.serverInfo.targetName;
  }  

  /**
   *	getSourcePort
   *
   *  Returns the source port for the current request.  This method provides an
   *  alternative to reading it from the packet returned by getDatagram().
   */
  public int getSourcePort()
  {	  
      return session.packet.getPort();
  }  

  /**
   *	getMessageID
   *
   *  Returns the message identifier of the current request.
   */
  public int getMessageID()
  {
      return session.identifier;      
  }  


  /**
   *	getRADIUSServer
   *
   *  Returns the current RADIUS server object.
   */
  public RADIUSServer getRADIUSServer()
  {
      return config.server;      
  }
  
  /**
   *	sendV2Trap
   *
   *  Sends an SNMPv2 trap with the provided message as the trap string.
   */
  public void sendV2Trap(String mesg)
  {   
      config.server.sendSNMPTrap(mesg);
  }

  /**
   *  getMaximumPacketSize
   *
   *  Returns the maximum expected length of an incoming packet.
   */
  public int getMaximumPacketSize()
  {
      return config.maxPacketSize;
  }
  
  /**
   *  getProxyStateAttributesLength()
   *
   *  Returns the sum of all the current proxy-state attributes
   *  attached to the incoming request packet, plus any pending
   *  proxy-state attribute.  This can be used to determine how
   *  much room is left for outgoing response attributes.  
   */
  public int getProxyStateAttributesLength()
  {
      int proxyAttrLen;
      AttributeList incoming = getRequestAttributeList();
      
      // gather up all the incoming proxy state attributes
      AttributeList proxyAttrs = incoming.getAttributeList(33);      
      proxyAttrLen = proxyAttrs.getSize();
      
      // also consider any pending proxy-state attribute
      if (session.proxyStateAttribute != null)
      {
          proxyAttrLen += session.proxyStateAttribute.getLength();          
      }      
      return proxyAttrLen;
  }
  
  
  /**
   *  getRealmList()
   */  
  public String[] getRealmList()
  {
      ArrayList list = new ArrayList();
      
      Enumeration enu = config.proxyTargets.keys();
      while(enu.hasMoreElements()) list.add (enu.nextElement());
      
      Object[] objs = list.toArray();
      String[] strs = new String[objs.length];
      
      System.arraycopy(objs, 0, strs, 0, objs.length);
      return strs;
  }  
  
  public Realm getRealmInfo(String realm) throws RADIUSServerException
  {
      return new Realm(config.proxyTargets, realm);
  }
  
  /**
   *  translateProxyId
   *
   *  Sets whether the server takes control of the Proxy-ID generation 
   *  for the current session.
   */
  public void translateProxyId(boolean use)
  {
      session.translateProxyId = use;      
  }
  
  public String getHostRealm()
  {
	  return config.serverInfo.targetName;
  }
  
  /**
   *  getModule();
   */
  public Object getModule(String name, Object param) throws RADIUSServerException
  {     
	return config.module.getInstance(name, param);
  }


  /**
   * 	fromAccountingPort
   * 
   * 	Returns 'true" if the current request was received
   *  on the accounting port.  Accounting port is
   *  normally set to IP port 1813.
   */
  public boolean fromAccountingPort()
  {
	  return session.packetType.isAccounting();
  }
  
  
  /**
   * 	fromAuthenticationPort
   * 
   * 	Returns 'true" if the current request was received
   * 	on the authentication port.  Authentication port is
   *    normally set to IP port 1812.
   */
  public boolean fromAuthenticationPort()
  {
      return session.packetType.isAuthentication();
  }

  /**
   * setStateObject
   *
   * Saves the provided object in the onboard state store under the
   * given state id.  The object can then be recalled with the same id.
   */
  public void setStateObject(byte id, Object stateObj)
  {    
      session.persistentState.addStateObject(id, stateObj);      
  }

  /**
   * getStateObject
   *
   * Retrieves a saved state object based on the corresponding state id.
   */
  public Object getStateObject(byte id)
  {
      session.persistentState.decodeState(session.requestAttributes);      
      return session.persistentState.getStateObject(id);
  }
  
  /**
   *   getProxyTargets()
   *
   *  Returns an array of all the configured proxy targets.  
   */  
   public ProxyTarget[] getProxyTargets()
   {
       ProxyTarget[] targets;
       
       ArrayList tlist = new ArrayList();
       for (Enumeration e = config.proxyTargets.elements(); 
           e.hasMoreElements(); ) tlist.add(e.nextElement());
       
       targets = (ProxyTarget[])tlist.toArray(new ProxyTarget[0]);
       return  targets;      
   }

   /**
    *   getProxyTargetByRealm()
    *
    *  Returns the proxy target whose name or any configured synonym 
    *  matches the provided realm.  This method, along with getProxyClient()
    *  provides the ability to dynamically construct and send a proxy request.
    */
   public ProxyTarget getProxyTargetByRealm(String realm)
   {
       if (realm == null)  realm = "";
       
       for (Iterator i = config.proxyTargets.entrySet().iterator(); i.hasNext(); )
       {
           Map.Entry m = (Map.Entry) i.next();
           ProxyTarget pt = (ProxyTarget)m.getValue();
           
           if (pt.targetName.equals(realm)) return pt;
           if (pt.containsSynonym(realm)) return pt;           
       }
       return null;
   }

   /**
    *   getProxyClient()
    *
    *   This method gathers ProxyClient information from the PacketInfo
    *   object and makes it accessible.  This is needed when a 
    *   plugin wishes to create its own proxy request.
    */  
   public ProxyClient getProxyClient(boolean response, int responsecode,
           AttributeList responseattrs, Object data)
   throws RADIUSServerException, AccessDropException
   { 
       ProxyClient pc = new ProxyClient(this);
       pc.configure(response, responsecode, responseattrs, data);
       
       return pc;       
   }   
}
