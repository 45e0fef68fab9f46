package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.Util;

import java.net.InetAddress;

/**
 * <p>
 * The <code> NAS </code> class stores a NAS client's address,
 * identifier and shared secret, together with whether DM and CoA
 * requests may be sent to it and which vendor-specific tags are to be
 * treated as longs.  Instances are kept in a <code> NASList </code>,
 * keyed by their address.
 *
 * @see NASList
 * @see NASCallBack
 */
public class NAS {

    /**
     * The IP address of the NAS client.  This is used
     * as the lookup key in the NAS list.
     */
    public InetAddress NASAddress;

    /**
     * A name associated with the NAS for identification purposes.
     *
     * @see #NASIdEnforced
     */
    public String NASIdentifier;

    /**
     * String representation of NAS Address.
     */
    public String NAS_Address;

    /**
     * The client's shared secret.
     */
    public String secret;
    /**
     * For secret UTF-8 encoding
     */
    private byte[] secretBytes;

    /**
     * Whether the NAS identifier is enforced for this client.
     */
    public boolean NASIdEnforced;

    /**
     * Vendor specific tags associated with the NAS which are
     * to be treated as longs.
     */
    private int[] vendorSpecificTags = new int[0];

    /**
     * Flags set for the support of the DM and CoA requests.
     */
    private boolean disconnectEnabled;
    private boolean coaEnabled;

    /**
     * The reference count for a NAS entry in the list.
     * Each add of the same address increments it, and the entry
     * is removed from the list once it has decremented to 0.
     */
    protected int refCount;

    public NAS() {
    }

    /**
     * Creates a fully initialized NAS client's information.
     */
    public NAS(InetAddress NASAddress, String NASIdentifier, String secret, boolean NASIdEnforced) {

        this.NASAddress = NASAddress;
        NAS_Address = this.NASAddress.getHostAddress();
        this.NASIdentifier = NASIdentifier;

        if (secret == null) {
            secret = "";
        }
        this.secret = secret;
        this.NASIdEnforced = NASIdEnforced;
        getSecret();
    }

    /**
     * Creates a NAS client's information.
     *
     * @param secret String as BLOB: character to UTF-8 byte conversion performed
     */
    public NAS(InetAddress NASAddress, String secret) {

        this.NASAddress = NASAddress;
        NAS_Address = this.NASAddress.getHostAddress();
        if (secret == null) {
            secret = "";
        }
        this.secret = secret;
        getSecret();
    }

    /**
     * Creates a NAS client's information.
     *
     * @param secret String as BLOB: character to UTF-8 byte conversion performed
     */
    public NAS(InetAddress NASAddress, String NASIdentifier, String secret) {

        this.NASAddress = NASAddress;
        NAS_Address = this.NASAddress.getHostAddress();
        if (secret == null) {
            secret = "";
        }
        this.secret = secret;

        this.NASIdentifier = NASIdentifier;
        getSecret();
    }

    /**
     * Sets request for CoA.
     */
    public void enableCoARequests(boolean enable) {
        coaEnabled = enable;
    }

    /**
     * Sets request for Disconnect.
     */
    public void enableDMRequests(boolean enable) {
        disconnectEnabled = enable;
    }

    /**
     * Returns whether or not CoA Requests can be sent to a client.
     */
    public boolean allowCoARequests() {
        return coaEnabled;
    }

    /**
     * Returns whether or not DM Requests can be sent to a client.
     */
    public boolean allowDisconnectRequests() {
        return disconnectEnabled;
    }

    /**
     * Add a vendor-specific tag which should be returned as a long
     */
    public synchronized void addLongVendorSpecificTags(int typeOffset) {
        int[] old = vendorSpecificTags;
        vendorSpecificTags = new int[old.length + 1];
        System.arraycopy(old, 0, vendorSpecificTags, 0, old.length);
        vendorSpecificTags[old.length] = typeOffset;
    }

    /**
     * Check if the vendor-specific tag is defined to be a long.
     */
    public boolean hasLongVendorSpecificTags(int typeOffset) {
        for (int i = 0; i < vendorSpecificTags.length; ++i) {
            if (vendorSpecificTags[i] == typeOffset) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accessor for identifier.
     */
    public String getIdentifier() {
        return NASIdentifier;
    }

    /**
     * Accessor for address.
     */
    public InetAddress getAddress() {
        return NASAddress;
    }

    /**
     * Accessor for secret.
     */
    public byte[] getSecret() {
        if (secretBytes == null) {
            if (secret == null)
              secret = "";
            secretBytes = Util.toUTF8(secret);
        }
        return secretBytes;
    }

    /**
     * Used to make sure all attributes are all valid -- i.e.
     * at least the IP address and secret are all valid.
     */
    public boolean verify() throws RADIUSServerException {
        if (NASAddress == null)
            throw new RADIUSServerException(StringDecoder.toString(""));

        if (secret == null)
            throw new RADIUSServerException(StringDecoder.toString(""));
        getSecret();
        if (NASIdentifier == null)
            NASIdentifier = StringDecoder.toString("");
        return true;
    }

    /**
     * Returns a string representation of this NAS client.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(StringDecoder.toString("")).append(NASAddress.getHostAddress());
        sb.append(StringDecoder.toString(""));
        if (NASIdentifier == null || NASIdentifier.equals("")) {
            sb.append(StringDecoder.toString(""));
        } else {
            sb.append(NASIdentifier);
        }
        sb.append(StringDecoder.toString(""));
        sb.append(StringDecoder.toString("")).
                append(getSecret().length).
                append(StringDecoder.toString("")).
                append(Integer.toHexString(hashCode())).
                append(StringDecoder.toString("")).append(disconnectEnabled).
                append(StringDecoder.toString("")).append(coaEnabled);
        return sb.toString();
    }

    /**
     * Compares this object to another object given the other's
     * shared secret has been assigned.
     */
    public boolean equals(Object obj) {

        if (hashCode() == obj.hashCode()) {
            NAS other;
            other = (NAS) obj;
            try {
                if (!other.verify()) {
                    return false;
                }
                if (!verify()) {
                    return false;
                }
            } catch (RADIUSServerException e) {
                return false;
            }
            return other.NASAddress.equals(NASAddress) && other.secret.equals(secret);
        } else {
            return false;
        }
    }

    /**
     * Returns a hashcode based on the IP address and the secret.
     */
    public int hashCode() {
        return NASAddress.hashCode() ^ secret.hashCode();
    }
}
