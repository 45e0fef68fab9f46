package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

/**
 * <p>
 * A thread safe table of <code> NAS </code> entries keyed by their
 * address.  Entries are reference counted: adding the same address again
 * increases the count, and the entry is removed once it has been removed
 * as many times as it was added.
 * <p>
 * Observers are notified of changes to the list with a
 * <code> Changes </code> object.
 *
 * @see NAS
 */
public final class NASList extends Observable {

    /**
     * Definitions for the kinds of mutations reported to
     * observers through <code> Changes </code>.
     *
     * @see Changes
     */
    public final static int CLEARED = 1;  // Report of NAS list cleared.
    public final static int ADDED = 2;    // Report of addition of NAS instance.
    public final static int REPLACED = 3; // Report of replacement of the NAS list.
    public final static int REMOVED = 4;  // Report of removal of NAS instance.

    /* NAS clients keyed by address. */
    private  Map nasTable = Collections.synchronizedMap( new HashMap());

    protected NASList() {
    }

    /**
     * Add a new NAS to the table.  Repeated attempts to add the same entry by
     * address will do nothing but increase the reference count, so a given NAS
     * will not get removed until remove is called as many times as add was called.
     *
     * @param entry the network access server entry to add
     */
    protected boolean add( final NAS entry) throws RADIUSServerException {
        return addWithNotify( entry, CLEARED);
    }

    /**
     * Alternate use of add; observers are only notified when
     * notifyState is 1, so batch operations can notify once.
     */
    private final synchronized boolean addWithNotify( final NAS entry,
                                   final int notifyState) throws RADIUSServerException {
        synchronized (nasTable) {
            NAS nas = (NAS) nasTable.get( entry.NASAddress);
            if (nas != null) {
                // When we get a request for an exisiting NAS entry, we assume
                // that the reference count needs to be increased for it.
                nas.refCount++;
                return true;
            }
        }
        entry.refCount = 1;
        if ( entry.getIdentifier() == null)
            entry.NASIdentifier = ""; // Insure not Null
        entry.verify(); // throws exception on errros
        nasTable.put( entry.NASAddress, entry);

        if ( notifyState == CLEARED) {
            new Changes( this, ADDED, new NAS[] {entry});
        }
        return true;
    }

    /**
     * Get an NAS List entry for an address
     *
     * @param addr The network address being sought
     */
    protected NAS getNAS( final InetAddress addr) {
        return (NAS) nasTable.get( addr);
    }

    /**
     * Remove a NAS instance from the list, by address.
     * This will do nothing but decrease the reference count of the
     * given entry, so that the NAS is not removed until it is
     * removed the same number of times as it was added (for
     * the address.
     * @param addr The network address of the NAS being sought
     */
    protected synchronized void removeByAddress( final InetAddress addr) {
        NAS nas = (NAS) nasTable.get( addr);
        if ( nas != null) {
            if ( --nas.refCount == 0) {
                nasTable.remove( addr);

                new Changes( this, REMOVED, new NAS[] {nas});
            }
        }
    }

    /**
     * Remove a NAS instance from the list.
     * @param entry the attribute value requiring removal.
     */
    protected synchronized void remove( NAS entry) {
        removeByAddress( entry.NASAddress);
    }

    /**
     * Lookup NAS in table by Hash value.
     *
     * @param hashCode of NAS client object.
     */
     protected synchronized  NAS getNASByHash( final int hashCode) {

        for (Iterator iter = nasTable.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            final NAS nas = (NAS) entry.getValue();
            if ( nas.hashCode() == hashCode) {
                return nas;
            }
        }
        return null;
     }

    /**
     * Clear the NAS list.
     */
    protected synchronized void clear() {
        nasTable.clear();
        new Changes( this, CLEARED, null);
    }

    /**
     * Return an array of the NAS entries, suitable for external
     * access to the list.
     *
     * @see Changes
     */
    protected synchronized NAS[] getNASArray() {
        ArrayList tmp = new ArrayList();
        for (Iterator iter = nasTable.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            tmp.add( entry.getValue());
        }
        NAS[] array = new NAS[ tmp.size()];
        Object[] unroll = tmp.toArray();
        for ( int i = 0; i < array.length; ++i) {
            array[ i] = (NAS) unroll[ i];
        }
        return array;
    }

    /**
     * Replaces the current list with the given entries.
     *
     * @param table the network access server entries to replace current list
     * @return an indication of success or failure.
     */
    protected synchronized boolean replaceAll( NAS[] table) throws RADIUSServerException {
        boolean status = true;

        for ( int i = 0; i < table.length; ++i) {
            table[i].verify(); // throws exception on errors
        }
        nasTable.clear();
        for ( int i = 0; i < table.length; ++i) {
            if ( !addWithNotify( table[i], ADDED)) {
                status = false;
            }
        }
        new Changes( this, REPLACED, table);
        return status;
    }

    /**
     * Print the state of the NAS table
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        synchronized ( nasTable) {
            sb.append(StringDecoder.toString(""));
            int i = 0;
            for (Iterator iter = nasTable.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();

                final NAS nas = (NAS) entry.getValue();
                sb.append(StringDecoder.toString("")).append( nas).append( '\n');
            }
            sb.append(nasTable.size()).append(StringDecoder.toString(""));
        }
        return sb.toString();
    }

    /**
     * Marks the list as changed for its observers.
     */
    static void markChanged( NASList list) {
        list.setChanged();
    }

    /**
     * Notification passed to the list's observers, holding the
     * kind of change and the NAS entries concerned.
     *
     * @see NASList
     */
    public static class Changes {

        /**
         * type identifies the kind of NASList update.
         */
        protected int type;

        /**
         * list holds the NAS entries concerned by the update.
         */
        protected NAS[] list;

        /** Internal construction */
        private Changes( final NASList owningList,
                         final int changeType, NAS[] nasClients) {
            type = changeType;
            if ( nasClients == null) {
                list = new NAS[0];
            } else {
                list = nasClients;
            }
            NASList.markChanged( owningList);
            owningList.notifyObservers( this);    // Send notice
        }

        /**
         * Return the change type
         */
        public int getType() { return type; }

        /**
         * Get the list of changes
         */
        public  NAS[] getList() { return list; }

    }
}
