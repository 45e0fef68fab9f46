package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * The Realm object provides a mechanism for a server to obtain
 * the RADIUS parameters for a named realm.
 */
public final class Realm
{
  private ProxyTarget target;

  Realm( Hashtable radiusTargets, String realm ) throws RADIUSServerException
  {
    if( (target = (ProxyTarget) radiusTargets.get(realm)) == null )
      throw new RADIUSServerException( StringDecoder.toString( "" )+realm+StringDecoder.toString( "" ) );
  }

 /**
  * Return the name of the RADIUS server realm.
  */
  public String getName() { return target.targetName; }

 /**
  * Return InetAddress of the realm RADIUS server.
  */
  public InetAddress getAddress() { return target.targetAddr; }

 /**
  * Return the port on which the relm RADIUS authentication
  * service is available.
  */
  public int getAuthPort() { return target.authPort; }

 /**
  * Return the port on which the relm RADIUS accounting
  * service is available.
  */
  public int getAcctPort() { return target.acctPort; }

 /**
  * Return the secret used for RADIUS communication to the
  * relm server.
  */
  public String getSecret() { return target.secret; }

 /**
  * Return the String value for this class which is a ProxyTarget,
  * see ProxyTarget.toString.
  */
  public String toString()
  {
    return target.toString();
  }
}
