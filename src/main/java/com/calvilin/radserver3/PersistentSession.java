package com.calvilin.radserver3;

import com.calvilin.radserver3.radutil.IntMap;
import com.calvilin.radserver3.radutil.RadRand;

import java.util.Collections;
import java.util.Map;

/**
 *	 PersistentSession maintains objects for a limited period of time (the TTL).
 *   Objects are retrievable by a unique integer identifier.
 *
 *   Internally, objects are maintained within pools, one pool per second of
 *   TTL.  New objects go into the current pool; a maintenance thread advances
 *   to the next pool every second and clears it.
 */
public final class PersistentSession implements Runnable
{
    SignalValue lock = new SignalValue();

    // counter to prevent multiple objects stored under same identifier
    private int keyCounter;    
    
    // map variables used to maintain the actual objects
    private IntMap[] pools;
    private Map[] syncPools;
    
    private int currentPool, poolCount;
    private int ttl;
    
    private boolean closed = false;
    private boolean closing = false;
    private String  name;
    private Thread  thread;
    
    /**
     * Constructs a new PersistentSession object
     */
    public PersistentSession(String name)
    {
        this.name = name;

        // always start with a default of 30 seconds
        setTTL(30);
        
        keyCounter = RadRand.nextInt();
    }


    /**
     * Starts the maintenance thread for the map
     */
    public void startThread()
    {
        thread = new Thread(this, StringDecoder.toString("") + name);
        thread.start();
    }


    /**
     * Sets the length in seconds for which objects are maintained
     * in the map.  This method can be called for a running session;
     * the pools are resized immediately.
     */
    public void setTTL(int interval)
    {
    	// this must already be closed
    	if (closed) return;
    	
        if (interval <= 0) interval = 1;
        this.ttl = interval;
        
        int delay = 1000;
        int newpoolcount = (ttl*1000)/delay;

        synchronized (lock) 
        {
            if (newpoolcount > poolCount)
            {
                // recreate all the pools
                IntMap[] newpools = new IntMap[newpoolcount];
                Map[]   newsyncpools = new Map[newpoolcount];

                // copy all the old pools                
                if (poolCount > 0)
                {
                    System.arraycopy(pools, 0, newpools, 0, poolCount);
                    System.arraycopy(syncPools, 0, newsyncpools, 0, poolCount);
                }
            
                // add any new pools that we need                
                for (int i=poolCount; i<newpoolcount; i++) 
                {
                	newpools[i] = new IntMap();
                	newsyncpools[i] = Collections.synchronizedMap(newpools[i]);
                }
                
                syncPools = newsyncpools;
                pools = newpools;
            } 
            else // remove pools
            {
                // if new pool count is less than the old one, we need to clean up
                for (int i=newpoolcount; i<poolCount; i++) pools[i].clear();
            }

            // update the pool size
            poolCount 	 = newpoolcount;
            currentPool = 0;
        }
    }

    /**
     *  setSinglePool() 
     * 
     *  Currently has no effect.
     */
    public void setSinglePool()
    {

    } 

    public int size()
    {
        int i;
        int n = 0;
 
            for (i=0; i<poolCount; i++) n += pools[i].size();
        return n;
    }



    /**
     * Retrieves an object from the map. 
     * 
     * @param number   the key associated with the object.
     */
    public Object get(int number) throws RADIUSServerException
    {
    	// read the pools once: close() may drop them and setTTL() may
    	// grow them meanwhile
    	IntMap[] p = pools;
    	Map[] s = syncPools;
    	// we are closed
    	if (closed || p == null || s == null) 
    		throw new RADIUSServerException(StringDecoder.toString(""));
    	Object x = null;

            for (int n=0; n<poolCount && n<p.length; n++)
            {
                synchronized (s[n]) { x = p[n].get(number); }
                if (x != null) return x;
            }

        throw new RADIUSServerException(StringDecoder.toString("") + number + StringDecoder.toString(""));
    }


    /**
     * Stores an object into the map. 
     *
     * @param obj the object to store
     */
    public int put(Object obj)
    {
        return put(getKey(), obj);
    }


    /**
     * Stores an object into the map using a provided key
     *
     * @param id object identifier (key)
     * @param obj the object to store
     */
    public int put(int id, Object obj)
    {
    	// read the pools and the current pool once: close() may drop the
    	// pools and the maintenance thread may move on meanwhile
    	IntMap[] p = pools;
    	Map[] s = syncPools;
    	int c = currentPool;
    	if (closed || p == null || s == null) return -1;
    	
        synchronized (s[c])
        {
            p[c].put(id, obj);
        }
        
        return id;
    }


    /**
     * Removes an object from the map.
     *
     * @param id object identifier (key)
     */
    public void remove(int id)
    {
    	// read the pools once: close() may drop them and setTTL() may
    	// grow them meanwhile
    	IntMap[] p = pools;
    	Map[] s = syncPools;
    	if (closed || p == null || s == null) return;
    	
        for (int n=0; n<poolCount && n<p.length; n++) 
		synchronized (s[n]) { p[n].remove(id); }     
    }


    /**
     * Returns the next key in the set.
     */
    public synchronized int getKey()
    {
        return keyCounter++;
    }

    /**
     *   close()
     */
    public void close()
    {
        closing = true;
        closed = true;
        try
        {
            // the maintenance thread is there only if startThread() ran
            if (thread != null) thread.interrupt();
            if (thread != null) thread.join();
        }
        catch (InterruptedException e) {}

        pools = null;
        syncPools = null;

        poolCount = 0;
    }

    /**
     *   run()
     */
    public void run()
    {
      try 
      {	
        for(;;) 
        {
            // stop once the session is closing
            if (closing) 
            {
                closed = true;
                pools = null;
                syncPools = null;
                return;
            }
            
            synchronized (lock)
            {
                rotatePool();
            }
            Thread.sleep(1000L);
        }
      } 
      catch (InterruptedException e) 
      { 
      }
    }

    final void rotatePool()
    {
        if (poolCount <= 0) return;

        int pnum = (currentPool+1)%poolCount;

        // Synchronize on the next pool while it becomes current and is cleared
         
        synchronized (syncPools[pnum])
         {  
            currentPool = pnum;           
            pools[currentPool].clear();
        }
    }

    public String toString()
    {
        int total = 0;
        StringBuffer sb = new StringBuffer();

        sb.append(StringDecoder.toString("")+name+'\n');
        synchronized (lock)
        {
 	    	sb.append(StringDecoder.toString("")+poolCount+'\n');
            for (int n=0; n<poolCount; n++) 
            {
        	int size = pools[n].size();
                
        	total += size;
        	sb.append(StringDecoder.toString("") + n + StringDecoder.toString("") + size + "\n");
            }
            sb.append(StringDecoder.toString("") + total + "\n");
        }
        
        return sb.toString();
    }


    public static void main(String[] argv)
    {
        long startime = 0;
        long stoptime = 0;
        
        Runtime rt = Runtime.getRuntime();
   		   		             
        try
        {
            RadRand.start(); // as RADIUSServer does before its sessions
            PersistentSession sess = new PersistentSession(StringDecoder.toString(""));
            sess.startThread();
            sess.setTTL(2);
            Thread.sleep(200);
            
            startime = rt.totalMemory() - rt.freeMemory();
            sess.runStressTest(sess);
            System.gc();     
            System.out.println(StringDecoder.toString(""));
               Thread.sleep(5000);
            sess.close();
            stoptime = rt.totalMemory() - rt.freeMemory();
          }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        System.out.println(StringDecoder.toString("") + startime + StringDecoder.toString("") + stoptime + StringDecoder.toString("") + (stoptime - startime));
        System.exit(0);
    }

    private final void runStressTest(PersistentSession sess) throws Exception
    {
        int count = 1100;
        
        Integer sampleObj = new Integer(0);
        
        System.out.println(StringDecoder.toString(""));
        for (int n=0; n<count; n+=100)
        {
            for (int i=0; i<100; i++)
            {
                int key = sess.put(sampleObj);
                if ((key%3) == 0) sess.remove(key);
            }
            Thread.sleep(200);            
        }
            
        System.out.println(StringDecoder.toString(""));                
        for (int n=0; n<count; n+=100)
        {            
            for (int i=0; i<100; i++)
            {
                int key = n+i;
            
                sess.put(key, sampleObj);
                if ((i%3) == 0) sess.remove(key);
            }
            Thread.sleep(200);            
        }

        System.out.println(StringDecoder.toString(""));                
        for (int n=0; n<count; n+=100)
        {            
            for (int i=0; i<100; i++)
            {
                int key = n+i;
            
                sess.put(key, sampleObj);
                if ((i%3) == 0) sess.remove(key);
            }
            Thread.sleep(200);            
        }        
    }
}
