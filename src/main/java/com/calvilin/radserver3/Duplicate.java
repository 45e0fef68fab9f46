package com.calvilin.radserver3;

/**
 * <code>Duplicate</code> maintains a list of unique request authenticators that RADIUS uses to identify duplicate packets.
 * Its goal is to minimize lock contention, so it utilizes an internal array of HashAuthenticators that are
 * 'rotated' every second.  Because of this rotation, it is necessary to maintain a TTL (time to live) to ensure
 * data will persist in the dictionary for the necessary length of time.
 */
public class Duplicate implements Runnable {
   /**
    * Sync point
    */
   private Object lock = new Object();
   
   /**
    * The authenticators
    */
   private HashAuthenticator[] authenticators;
   
   /**
    * The cursor
    */
   private int cursor;
   
   /**
    * The time to live
    */
   private int ttl;
   
   /**
    * The thread
    */
   private Thread thread;
   
   /*
    * The size of the internal array
    */
   private int size;
   
   private boolean stopRequested = false;
   
   private boolean closed = false;
   
   private String name;
   
   /**
    * The constructor for this class.
    *
    * @param name    the name for the thread
    */
   public Duplicate(String name) {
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
      
      // This can never be 0 or negative
      if (seconds <= 0) {
         seconds = 5;
      }
      
      // Save the ttl
      ttl = seconds;
      
      // And compute the actual size
      int newSize = (ttl * 1000) / 1000;
      
      synchronized (lock) {
         if (newSize > size) {
            HashAuthenticator[] array = new HashAuthenticator[newSize];
            
            if (size > 0) {
               System.arraycopy(authenticators, 0, array, 0, size);
            }
            
            // Fill in the empty ones at the end
            for (int i = size; i < newSize; ++i) {
               array[i] = new HashAuthenticator();
            }
            
            authenticators = array;
         } else {
            for (int i = newSize; i < size; ++i) {
               authenticators[i] = new HashAuthenticator();
            }
         }
         
         size = newSize;
         cursor = 0;
      }
   }
   
   /**
    * Determines if an authenticator exists in the dictionary
    *
    * @param key     the authenticator
    *
    * @return        true if the authenticator exists
    */
   public boolean exists(byte[] key) {
      if (closed) {
         return false;
      }
      
      for (int i = 0; i < size; ++i) {
         if (authenticators[i] == null) {
            continue;
         }
         
         synchronized (authenticators[i]) {
            HashAuthenticator map = authenticators[i];
            
            if (map == null) {
               continue;
            }
            
            if (map.contains(key)) {
               return true;
            }
         }
      }
      
      // read the cursor once: the rotation thread may move it on meanwhile
      int current = cursor;
      
      synchronized (authenticators[current]) {
         HashAuthenticator map = authenticators[current];
         
         if (map == null) {
            map = new HashAuthenticator();
            authenticators[current] = map;
         }
         
         map.add(key);
      }
      
      return false;
   }
   
   /**
    * Removes an authenticator from the dictionary
    *
    * @param key     the authenticator to remove
    *
    * @return true if the authenticator was actually removed
    */
   public synchronized boolean remove(byte[] key) {
      if (closed) {
         return false;
      }
      
      for (int i = 0; i < size; ++i) {
         if (authenticators[i] == null) {
            continue;
         }
         
         synchronized (authenticators[i]) {
            HashAuthenticator map = authenticators[i];
            
            if (map == null) {
               continue;
            }
            
            if (map.remove(key)) {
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
      
      for (int i = 0; i < this.size; ++i) {
         authenticators[i].clear();
         authenticators[i] = null;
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
      } catch (Throwable tx) {
         stopRequested = true;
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
      
      synchronized (authenticators[next]) {
         authenticators[next].clear();
         cursor = next;
      }
   }
}
