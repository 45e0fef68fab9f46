package com.calvilin.radserver3;

/**
 * This class defines a data type to store the statistics
 * for a running RADIUS server.
 */
public final class RADIUSStats
{
  /**
   * The total number of access-requests received by the server.
   */
  public int totalAccess;

  /**
   * The total number of access-requests dropped by the server.
   */
  public int totalDropped;

  /**
   * The total number of malformed packets received by the server.
   */
  public int malformed;

  /**
   * The total number of access-requests accepted.
   */
  public int totalSucceeded;

  /**
   * The total number of access-requests rejected.
   */
  public int totalFailed;

  /**
   * The total number of authentication requests proxied.
   */
  public int totalProxyAccess;

  /**
   * The total number of proxy requests responded to.
   */
  public int totalProxyResponse;

  /**
   * The highest number of packets in the receive queue since
   * the server began execution.
   */
  public int highWaterPackets;
}
