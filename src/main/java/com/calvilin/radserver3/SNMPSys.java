package com.calvilin.radserver3;

/**
 * The SnmpSys package is a utility supporting SNMP parameters
 * on a running RADIUS server.
 */
public final class SNMPSys
{
  final int[] sysDescrOid = { };
  public final byte[] sysDescr =
    (StringDecoder.toString( "" )).getBytes();

  final int[] sysObjectIDOid = { };
  final int[] sysUpTimeOid = { };
  public long sysUpTime = 0;

  final int[] sysContactOid = { };
  public byte[] sysContact = new byte[0];

  final int[] sysNameOid = { };
  public byte[] sysName = new byte[0];

  final int[] sysLocationOid = { };
  public byte[] sysLocation = new byte[0];

  final int[] sysServicesOid = { };
  public final long sysServices = 72;

  private long startTime;
  private String community;

  public SNMPSys( Object agentConnection, String community )
  {
    resetStartTime();
    this.community = community;
  } //constructor

 /**
  * Does nothing.
  */
  public void addSNMP()
  {
  }

 /**
  * Calculates new uptime.
  */
  public void calcUpTime()
  {
    sysUpTime = (System.currentTimeMillis() - startTime) / 10;
  }

 /**
  * Records the current time as the start time for the uptime.
  */
  final void resetStartTime()
  {
    this.startTime = System.currentTimeMillis();
  }

 /**
  * This method will set the contact, name and location system parameters.
  *
  * @param contact the system contact
  * @param name the SNMP system name to report
  * @param location the SNMP system location
  */
  public void setSysParameters( String contact, String name, String location )
  {
    if( contact != null )
      sysContact = contact.getBytes();
    if( name != null )
      sysName = name.getBytes();
    if( location != null )
      sysLocation = location.getBytes();
  }
}
