package com.calvilin.radserver3;

import com.calvilin.misc.ByteIterator;
import com.calvilin.radserver3.radutil.HMAC_MD5;
import com.calvilin.radserver3.radutil.MD5Digest;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.spec.SecretKeySpec;

/**
 * Utilities for retrieving proxy packet information and issuing
 * RADIUS packet responses.
 *
 */
public final class ProxyInfo extends PacketInfo
{
  protected String transparentProxy = null;
  protected PendingRequest roundTripTiming = null;

  protected ProxyInfo() { super(); }
  protected ProxyInfo( RADIUSSession session, ServerConfig config )
  { super( session, config ); }

 /**
  * Get all servers to which this server may proxy a request to.
  */
  public String[] getProxyTargetList()
  {
    ArrayList targetList = new ArrayList();
    for( Iterator i = config.proxyTargets.keySet().iterator(); i.hasNext(); )
      targetList.add( i.next() );
    Object[] objects = targetList.toArray();
    String[] strings = new String[objects.length];
    System.arraycopy( objects, 0, strings, 0, objects.length );
    return strings;
  }


 /**
  * Get all client NAS servers known to this server.
  */
  public NAS[] getNASList()
  {
    return config.getClientList();
  }


 /**
  * Get all proxied NAS servers known to this server.
  */
  public NAS[] getProxyNASList()
  {
    return config.getProxyServerList();
  }


 /**
  * Specify a transparent proxy target to be used in the selection of
  * a proxy server.
  * @param proxyTarget the name of the proxy target to be used instead
  *   of the one that would normally be selected.
  */
  public void setTransparentProxy( String proxyTarget )
  {
    transparentProxy = proxyTarget;
  }


 /**
  * Get the proxy state object.
  *
  * @return the proxy state object, or <code>null</code> if none was set.
  */
  public Object getProxyStateObject()
  {
    return extra;
  }


 /**
  * Set the proxy state object.
  *
  * @param obj the proxy state object to pass.
  */
  public void setProxyStateObject( Object obj )
  {
    extra = obj;
  }

 /**
  * Get the name of the selected proxy server which supplied the
  * response packet.
  *
  * @return the name of the proxy target that responded, or
  *   <code>null</code> if none was found.
  */
  public String getRespondingServerName()
  {
    String proxyTarget = null;
    if( session.pendingRequest != null )
    {
      ProxyTarget target =
        (ProxyTarget) config.proxyTargets.get( session.pendingRequest.getTargetName() );
      if( target != null )
        proxyTarget = target.targetName;
    }
    return proxyTarget;
  }


 /**
  * Enable/disable round trip timing of request packet sent to proxy
  * server and response received back.
  *
  * @param enable <code>true</code> to enable timing, <code>false</code>
  *   to disable.
  */
  public void setRoundTripTiming( boolean enable )
  {
    config.roundTripTiming = enable;
  }


 /**
  * Returns how long it took to send a proxy request and receive a
  * response.
  *
  * @return the elapsed time, or 0 when no timing is available.
  * @see #setRoundTripTiming
  */
  public long getRoundTripTiming()
  {
    return (roundTripTiming!=null)?roundTripTiming.getRoundTripTime():0;
  }


 /**
  * Returns the string version of how long it took to send a
  * proxy request and receive a response.
  *
  * @return the elapsed time as a string, or an empty string when no
  *   timing is available.
  * @see #setRoundTripTiming
  */
  public String getRoundTripTimingString()
  {
    return (roundTripTiming!=null)?roundTripTiming.getRoundTripTimeString():"";
  }

 /**
  * Send a response back to the requesting client.
  * @param packetType the type of packet to send
  * @param toAttributes an AttributeList of attributes to add to this
  *   response packet.
  * @throws RADIUSServerException if the response was not issued.
  */
  public void sendClientResponse( int packetType,
    AttributeList toAttributes ) throws RADIUSServerException
  {
    InetAddress destAddr = getSourceAddress();
    int destPort = getSourcePort();
    byte[] secret = getSecret();
    int msgAuthIdx = -1;

    // 80 is the Message-Authenticator attribute
    if( toAttributes.exists( 80 ) )
    {
      toAttributes.delete( 80 );
      toAttributes.addAttribute( 80, new byte[16] );
      msgAuthIdx = toAttributes.findPosition( 80 );
    }
    byte[] bytes = toAttributes.createRadiusAttributeBlock();
    getAuthenticator();

    // 20 byte RADIUS header followed by the attributes
    byte[] response = new byte[20 + bytes.length];
    ByteIterator writer = new ByteIterator( response, false );

    writer.writeByte( (byte) packetType );
    writer.writeByte( (byte) getMessageID() );
    writer.writeShort( (short) (response.length) );
    writer.write( getAuthenticator() );
    writer.write( bytes );

    if( msgAuthIdx >= 0 )
    {
      HMAC_MD5 hmac = HMAC_MD5.get();
      SecretKeySpec k =
        new SecretKeySpec( secret, StringDecoder.toString( "" ) );
      try { hmac.init( k ); }
      catch( InvalidKeyException ike )
      { throw new RADIUSServerException( StringDecoder.toString( "" )+ike.getMessage() ); }

      byte[] radAuth = hmac.doFinal( response );

      // skip the header and the attribute's type and length bytes
      System.arraycopy( radAuth, 0, response,
        20+msgAuthIdx + 2, 16 );
    }

    // Now that we've built the authenticator, create the
    // auth response with digest, destination address and port, and send it

    MessageDigest radMD5 = MD5Digest.get();
    radMD5.update( response );
    radMD5.update( secret );

    // reset write iterator to offset 4, authenticator offset, and
    // write the digest
    writer.seek( 4 );
    writer.write( radMD5.digest() );

    try
    {
      DatagramSocket socket = new DatagramSocket( );

      DatagramPacket p = new DatagramPacket( new byte[response.length],
        response.length, destAddr, destPort );
      p.setData( response );
      try { socket.send( p ); }
      finally { socket.close(); }
    }
    catch( SocketException se )
    { throw new RADIUSServerException( se.getMessage() ); }
    catch( IOException ioe )
    { throw new RADIUSServerException( ioe.getMessage() ); }
  }

 /**
  * The ProxyChallengeException is thrown when a Challenge response
  * is received from a proxy server.
  */
  public static class ProxyChallengeException extends AccessRejectException
  {
    public ProxyChallengeException( String message )
    {
      super( message );
    }

    public String toString()
    {
      return StringDecoder.toString( "" )+super.getMessage();
    }
  }

 /**
  * The ProxyRejectException is thrown when a Reject response
  * is received from a proxy server.
  */
  public static class ProxyRejectException extends AccessRejectException
  {
    public ProxyRejectException( String message )
    {
      super( message );
    }

    public String toString()
    {
      return StringDecoder.toString( "" )+super.getMessage();
    }
  }
}
