package com.calvilin.radserver3;

import java.net.InetAddress;

/**
 * The NASInfo class defines the information view of NASs provided
 * to various callbacks as part of their operation.  It contains
 * methods useful to the NAS maintenance operations, such as adding
 * and removing NAS clients while processing callbacks.
 *
 * @see NASCallBack
 * @see RADIUSSession
 */
public final class NASInfo extends PacketInfo {

    protected NASInfo() {
    }
    protected NASInfo(RADIUSSession session, ServerConfig config) {
        super( session, config);
    }

    /**
     * Add a NAS entry to the server.
     *
     * @see NASCallBack#unknownNAS
     * @see NAS
     */
    public void addNAS( NAS nas) throws RADIUSServerException {
        config.server.addNAS( nas);
    }

    /**
     * Remove a given NAS entry from the server.
     */
    public void removeNAS( NAS nas) throws RADIUSServerException {
        config.server.removeNAS( nas);
    }

    /**
     * Fetch list of current NAS
     */
    public NAS[] getNASList() {
        return config.clientNASList.getNASArray();
    }

    /**
     * Returns true if an IP address is in the network given by its network address.
     * Each non-zero byte of the network address must equal the corresponding byte
     * of the address; zero bytes match anything.  For example, 10.1.2.255 is in
     * 10.1.2.0 and 10.1.2.2 is not in 10.2.3.0.
     *
     * @param addr The address to check
     * @param netMaskNetwork the network address, where bytes not in the netmask should be zero.
     */
    public boolean isInNetwork( InetAddress addr, InetAddress netMaskNetwork) {
        if ( addr == null || netMaskNetwork == null) {
            return false;
        }
        byte[]  octects = addr.getAddress();
        byte[]  mask = netMaskNetwork.getAddress();
        if ( mask.length != octects.length) {
            return false;
        }
        for ( int i = 0; i < mask.length; ++i) {
            if ( mask[ i] == 0) {
                continue;
            }
            if ( mask[ i] != octects[i]) {
                return false;
            }
        }
        return true;
    }
}
