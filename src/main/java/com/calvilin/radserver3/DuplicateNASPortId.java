package com.calvilin.radserver3;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * <code>DuplicateNASPortId</code> keeps, per NAS address, a set of NAS port values in order to detect duplicates.
 * The first value is stored in the high-order bits of the Integer and the second value in the low byte.
 *
 * Its goal is to minimize lock contention, so it utilizes an internal array of HashMaps that are 'rotated' every
 * second.  Because of this rotation, it is necessary to maintain a TTL (time to live) to ensure data will persist
 * in the dictionary for the necessary length of time.
 */
public final class DuplicateNASPortId implements Runnable {
   /**
    * Sync point
    */
   SignalValue lock = new SignalValue();
   
   /**
    * The array of maps
    */
   HashMap[] maps;
   
   /**
    * The cursor
    */
   int cursor;
   
   /**
    * The time to live
    */
   int ttl;
   
   /**
    * The thread
    */
   Thread thread;
   
   /**
    * The size of the map array
    */
   int size;
   
   /**
    * Shutdown switch
    */
   boolean stopRequested = false;
   
   /**
    * Indicates if object has been shutdown.
    */
   boolean closed = false;
   
   /**
    * Holds the maps that can be synchronized against by the rotator.
    */
   Map[] syncMaps;
   
   /**
    * Number of entries added to each map
    */
   int[] counts;
   
   /**
    * Initial capacity
    */
   int initialCapacity = 10;
   
   /**
    * The name
    */
   private String name;
   
   /**
    * The constructor for this class.
    *
    * @param name    the name for the thread
    */
   public DuplicateNASPortId(String name) {
      this.name = name;
      
      setTTL(5);
   }
   
   /**
    * Starts the thread that rotates the internal queue
    */
   public void startThread() {
      thread = new Thread(this, StringCodec.toString("") + name);
      thread.start();
   }
   
   /**
    * Sets the TTL for the dictionary.  If the TTL is applied when there is data in the dictionary,
    * the current set is reapplied to the new structure
    *
    * @param seconds   the number of seconds that data should be stored
    */
   public void setTTL(int seconds) {
      if (closed) {
         return;
      }
      
      // This can never be 0 or less
      if (seconds <= 0) {
         seconds = 1;
      }
      
      // Save the ttl
      ttl = seconds;
      
      // And compute the actual size
      int newSize = (ttl * 1000) / 1000;
      
      synchronized (lock) {
         if (newSize > size) {
            HashMap[] newMaps = new HashMap[newSize];
            Map[] newSyncMaps = new Map[newSize];
            
            if (size > 0) {
               System.arraycopy(maps, 0, newMaps, 0, size);
               System.arraycopy(syncMaps, 0, newSyncMaps, 0, size);
            }
            
            // Fill in the empty ones at the end
            for (int i = size; i < newSize; ++i) {
               newMaps[i] = new HashMap();
               newSyncMaps[i] = Collections.synchronizedMap(newMaps[i]);
            }
            
            int[] newCounts = new int[newSize];
            
            if (size > 0) {
               System.arraycopy(counts, 0, newCounts, 0, size);
            }
            
            syncMaps = newSyncMaps;
            maps = newMaps;
            counts = newCounts;
         } else {
            for (int i = newSize; i < size; ++i) {
               maps[i].clear();
               counts[i] = 0;
            }
         }
         
         size = newSize;
         cursor = 0;
      }
   }
   
   /**
    * Determines if a NAS port value exists in the dictionary; adds it if not
    *
    * @param nas            the NAS
    * @param remotePort       the value stored in the high-order bits
    * @param identifier   the value stored in the low byte
    *
    * @return        true if the value exists
    */
   public synchronized boolean exists(NAS nas, int remotePort, int identifier) {
      if (closed) {
         return false;
      }
      
      final InetAddress address = nas.NASAddress;
      final Integer value = new Integer((remotePort << 8) | identifier);
      
      for (int i = 0; i < size; i++) {
         if (maps[i] == null) {
            continue;
         }
         
         synchronized (syncMaps[i]) {
            HashSet existing = (HashSet)maps[i].get(address);
            
            if (existing == null) {
               continue;
            }
            
            if (existing.contains(value)) {
               return true;
            }
         }
      }
      
      // read the cursor once: the rotation thread may move it on meanwhile
      int current = cursor;
      
      synchronized (syncMaps[current]) {
         HashSet nasport = (HashSet)maps[current].get(address);
         
         if (nasport == null) {
            nasport = new HashSet(initialCapacity);
            maps[current].put(address, nasport);
         }
         
         nasport.add(value);
         counts[current] += 1;
      }
      
      return false;
   }
   
   /**
    * Removes a NAS port value from the dictionary
    *
    * @param nas            the NAS
    * @param remotePort       the value stored in the high-order bits
    * @param identifier   the value stored in the low byte
    *
    * @return true if the value was actually removed
    */
   public synchronized boolean remove(NAS nas, int remotePort, int identifier) {
      if (closed) {
         return false;
      }
      
      InetAddress address = nas.NASAddress;
      Integer value = new Integer((remotePort << 8) | identifier);
      
      for (int i = 0; i < size; i++) {
         if (maps[i] == null) {
            continue;
         }
         
         synchronized (syncMaps[i]) {
            HashSet nasport = (HashSet)maps[i].get(address);
            
            if (nasport == null) {
               continue;
            }
            
            if (nasport.contains(value)) {
               nasport.remove(value);
               return true;
            }
         }
      }
      
      return false;
   }
   
   /**
    * Shuts down the dictionary.  You MUST call this when
    * you are done with an object of this type or you will
    * leak a thread until it is no longer referenced
    */
   public void close() {
      stopRequested = true;
      closed = true;
      
      try {
         // the rotation thread is there only if startThread() ran
         if (thread != null) thread.interrupt();
         if (thread != null) thread.join();
      } catch (InterruptedException iex) {
      }
      
      for (int i = 0; i < this.size; i++) {
         maps[i].clear();
         maps[i] = null;
         syncMaps[i] = null;
      }
      
      this.size = 0;
      
      thread = null;
      lock = null;
      name = null;
   }
   
   /**
    * Handles rotation
    */
   public void run() {
      try {
         while (true) {
            if (stopRequested) {
               closed = true;
               
               // close() clears the tables once this thread has ended
               break;
            }
            
            synchronized (lock) {
               rotate();
            }
            
            Thread.sleep(1000);
         }
      } catch (InterruptedException ix) {
      }
   }
   
   /**
    * Logic to rotate the internal array
    */
   final void rotate() {
      // That's too easy; better bail
      if (size <= 0) {
         return;
      }
      
      // Otherwise, get the next position
      // in the array
      int next = (cursor + 1) % size;
      
      synchronized (syncMaps[next]) {
         cursor = next;
         maps[cursor] = new HashMap();
         syncMaps[cursor] = Collections.synchronizedMap(maps[cursor]);
         
         // Size new sets from the average number of entries per map
         int total = 0;
         
         for (int i = 0; i < size; i++) {
            total += counts[i];
         }
         
         initialCapacity = (total / size);
         
         if (initialCapacity < 10) {
            initialCapacity = 10;
         }
         
         counts[cursor] = 0;
      }
   }
}
