package com.calvilin.radserver3;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A ProxyTarget defines an external RADIUS server host to which RADIUS
 * requests are proxied for authentication and accounting servicing.
 */
public final class ProxyTarget
{
  /**
  * The name by which the RADIUS server is identified, also sometimes known
  * as the <i>realm</i>.
  */
  public String targetName;

 /**
  * The InetAddress of the the remote RADIUS server host.
  */
  public InetAddress targetAddr;

 /**
  * The UDP port on the remote RADIUS server host that is used for the RADIUS
  * authentication service, usually port 1812.
  */
  public int authPort;

 /**
  * The UDP port on the remote RADIUS server host that is used for the RADIUS
  * accounting service, usually port 1813.
  */
  public int acctPort;

 /**
  * The UDP port on the remote RADIUS server host that is used for
  * Disconnect and CoA requests, usually port 3799.
  */
  public int dmcoaPort;

 /**
  * The shared secret between this host and the remote server.
  */
  public String secret;

  protected NAS nas;

  private String[] synonyms = new String[0];
  private boolean allowDisconnect, allowCoA;
  private int[] longVendorSpecificTags = new int[0];
  public ProxyTarget(){}
  public ProxyTarget( String targetName, String ipAddress, int authPort,
      int acctPort, String secret, boolean usePassword )
      throws RADIUSServerException
  {
    this.targetName = targetName;
    try
    {
      targetAddr = InetAddress.getByName( ipAddress );
    }
    catch( UnknownHostException e )
    {
      throw new RADIUSServerException(
          StringDecoder.toString( "" )
            + ipAddress
            + StringDecoder.toString( "" )
            + e.getMessage() );
    }
    this.authPort = authPort;
    this.acctPort = acctPort;
    this.secret = secret;
    initDefaults();
  }

  public ProxyTarget( String targetName, InetAddress ipAddress, int authPort,
      int acctPort, String secret, boolean usePassword )
  {
    this.targetName = targetName;
    targetAddr = ipAddress;
    this.authPort = authPort;
    this.acctPort = acctPort;
    this.secret = secret;
    initDefaults();
  }

  public ProxyTarget(
    String targetName,
    InetAddress ipAddress,
    int authPort,
    int acctPort,
    int dmcoaPort,
    String secret )
  {
    this.targetName = targetName;
    targetAddr = ipAddress;
    this.authPort = authPort;
    this.acctPort = acctPort;
    this.dmcoaPort = dmcoaPort;
    this.secret = secret;
    initDefaults();
  }

  public ProxyTarget( String targetName, InetAddress ipAddress, int authPort,
      int acctPort, String secret )
  {
    this.targetName = targetName;
    targetAddr = ipAddress;
    this.authPort = authPort;
    this.acctPort = acctPort;
    this.secret = secret;
    initDefaults();
  }

  public ProxyTarget( String targetName, InetAddress ipAddress, int authPort,
      int acctPort, String secret, String passwdConfig )
  {
    this.targetName = targetName;
    targetAddr = ipAddress;
    this.authPort = authPort;
    this.acctPort = acctPort;
    this.secret = secret;
    initDefaults();
  }

  private String verifyError = StringDecoder.toString( "" );

  private final void initDefaults()
  {
    if( authPort == 0 )
      authPort = RADIUSServer.AUTH_PORT;
    if( acctPort == 0 )
      acctPort = RADIUSServer.ACCT_PORT;
    if( dmcoaPort == 0 )
      dmcoaPort = RADIUSServer.DMCOA_PORT;
    nas = new NAS( targetAddr, targetName, secret );
    nas.enableCoARequests( false );
    nas.enableDMRequests( false );
  }

 /**
  * Set enablement of whether the client communications from this server
  * will allow acceptance of CoA-Initiates
  * @param enable <code>true</code> to enable CoA processing, <code>false</code>
  * otherwise.
  */
  public void enableCoARequests( boolean enable )
  {
    allowCoA = enable;
    nas.enableCoARequests( enable );
  }

  /**
  * Set enablement of whether the client communications from this server
  * will allow acceptance of Disconnect-Initiates
  * @param enable <code>true</code> to enable DM processing, <code>false</code>
  * otherwise.
  */
  public void enableDMRequests( boolean enable )
  {
    allowDisconnect = enable;
    nas.enableDMRequests( enable );
  }

  /**
  * See if a server will have CoA-Initiates processed
  */
  public boolean allowCoARequests()
  {
    return allowCoA;
  }

  /**
  * See if a server will have Disconnect-Initiates processed
  */
  public boolean allowDisconnectRequests()
  {
    return allowDisconnect;
  }

  /**
  * Retrieve the NAS that is carried internally for this target.
  * @return the NAS for this target
  */
  public NAS getNAS()
  {
    return nas;
  }

  /**
   * Check that the configuration of this ProxyTarget is complete.
   *
   * @return false if a configuration parameter of this
   *   ProxyTarget is invalid; the error is stored in verifyError
   *   and may be retrieved from getVerifyError().
   */
  public boolean verify()
  {
    if( targetName == null )
    {
      verifyError = StringDecoder.toString( "" );
      return false;
    }

    if( targetAddr == null )
    {
      verifyError = StringDecoder.toString( "" );
      return false;
    }

    if( authPort == 0 )
    {
      verifyError = StringDecoder.toString( "" );
      return false;
    }

    if( acctPort == 0 )
    {
      verifyError = StringDecoder.toString( "" );
      return false;
    }

    if( secret == null )
    {
      verifyError = StringDecoder.toString( "" );
      return false;
    }

    if( nas == null )
      nas = new NAS( targetAddr, secret );

    verifyError = StringDecoder.toString( "" );

    return true;
  }


 /**
  * Get the verify error when verify() returned false.
  *
  * @return the string describing the result of the last verify.
  */
  public String getVerifyError()
  {
    return verifyError;
  }

 /**
  * Set the synonym names for this proxy target.
  *
  * @param synToAdd the string[] of synonym names to add for this
  *   proxy server.  Any duplicates are uniq-d before adding.
  */
  public void setSynonyms( String[] synToAdd )
  {
    if( synToAdd == null )
    {
      synonyms = new String[0];
      return;
    }

    synchronized( this )
    {
      HashSet h = new HashSet();
      for( int i = 0; i < synToAdd.length; i++ )
        h.add( synToAdd[i] );

      synonyms = new String[h.size()];
      int i = 0;
      for( Iterator j = h.iterator(); j.hasNext(); i++ )
        synonyms[i] = (String) j.next();

      Arrays.sort( synonyms );
    }
  }


 /**
  * Get the list of synonyms for this proxy target.
  *
  * @return the String[] of synonyms for this target.
  */
  public String[] getSynonyms()
  {
    synchronized( this )
    {
      return synonyms;
    }
  }


 /**
  * Determine if this ProxyTarget contains the given synonym name.
  *
  * @param name the realm name to check for.
  * @return <code>true</code> if this ProxyTarget is referenced by
  *   the name given, <code>false</code> otherwise.
  */
  public boolean containsSynonym( String name )
  {
    synchronized( this )
    {
      return (Arrays.binarySearch( synonyms, name ) >= 0 );
    }
  }


 /**
  * Get the name for this proxy target, which is the realm name to
  * which this proxy server is responsible.
  *
  * @return the realm name for this proxy target.
  */
  public String getName()
  {
    return targetName;
  }

  /**
  * Add a vendor/tag id that may carry long vendor-specific attributes.
  * @param id the vendor/tag id to add.
  */
  public synchronized void addLongVendorSpecificTags( int id )
  {
    int[] oldTags = longVendorSpecificTags;
    longVendorSpecificTags = new int[oldTags.length+1];
    System.arraycopy( oldTags, 0, longVendorSpecificTags, 0,
      oldTags.length );
    longVendorSpecificTags[oldTags.length] = id;
    nas.addLongVendorSpecificTags( id );
  }

 /**
  * Determine if the given vendor/tag id was added as one that may
  * carry long vendor-specific attributes.
  *
  * @param id the vendor/tag id to test.
  * @return <code>true</code> if the id was added.
  */
  public boolean hasLongVendorSpecificTags( int id )
  {
    for( int i = 0; i < longVendorSpecificTags.length; i++ )
      if( longVendorSpecificTags[i] == id )
        return true;
    return false;
  }


 /**
  * Return a string that contains all of the data related to this
  * ProxyTarget.
  *
  * @return a String representation of this ProxyTarget.
  */
  public synchronized String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( StringDecoder.toString( "" ) ).append( targetName )
        .append( StringDecoder.toString( "" ) ).append(
            targetAddr.getHostAddress() ).append(
            StringDecoder.toString( "" ) ).append( authPort )
        .append( StringDecoder.toString( "" ) ).append(
            acctPort ).append(
            StringDecoder.toString( "" ) ).append( allowDisconnect)
        .append( StringDecoder.toString( "" ) ).append( allowCoA );

    if( synonyms != null && synonyms.length > 0 )
    {
      sb.append( StringDecoder.toString( "" ) );
      for( int i = 0; i < synonyms.length; i++ )
        if( synonyms[i].length() == 0 )
          sb.append( StringDecoder.toString( "" ) );
        else
          sb.append( synonyms[i] ).append(
              StringDecoder.toString( "" ) );
      sb.setLength( sb.length() - 2 );
    }
    return sb.toString();
  }
}
