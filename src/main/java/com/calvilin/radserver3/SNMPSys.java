package com.calvilin.radserver3;

/**
 * The SnmpSys package is a utility supporting SNMP parameters
 * on a running RADIUS server.
 */
public final class SNMPSys
{
  final int[] snmpOidList1 = { };
  public final byte[] sysDescr =
    (StringDecoder.toString( "" )).getBytes();

  final int[] snmpOidList2 = { };
  final int[] snmpOidList3 = { };
  public long sysUpTime = 0;

  final int[] snmpOidList4 = { };
  public byte[] sysContact = new byte[0];

  final int[] snmpOidList5 = { };
  public byte[] sysName = new byte[0];

  final int[] snmpOidList6 = { };
  public byte[] sysLocation = new byte[0];

  final int[] snmpOidList7 = { };
  public final long sysServices = 72;

  private long startTime;
  private String community;

  public SNMPSys( Object ob, String community )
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
    sysUpTime = (long) ((System.currentTimeMillis() - startTime) / 10);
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
