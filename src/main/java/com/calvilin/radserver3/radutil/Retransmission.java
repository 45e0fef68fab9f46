/*
 * Times retries of a request with doubling, capped and randomly jittered waits, a retry limit and
 * cancellation from another thread. Each pause spends one retry, advances the timeout through
 * getTimeout and waits on a shared lock. cancel clears running and notifies the lock, which wakes
 * a waiting pause early. reset makes the next timeout start again from the initial value.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.AttributeList;
import com.calvilin.radserver3.ClientReceiveException;
import com.calvilin.radserver3.RADIUSClient;

import java.net.InetAddress;
import java.util.Random;

public class Retransmission {

	/**
	 * Defaults in seconds, used when a constructor argument is zero.
	 */
	public static final int    MINIMUM_TIMEOUT = 2;
	public static final int    MAXIMUM_TIMEOUT = 16;
	public static final int    MAX_RETRIES     = 5;
	
	/**
	 * Monitor shared by cancel and pause, so notify wakes a waiting pause.
	 */
	private Boolean lock = new Boolean(true);
	Random          random;
	private boolean         running = true;
	
	private long   initialTimeout, maxTimeout;
	private double jitterFactor;
	private int    retriesLeft;
	private long   currentTimeout;


	// define the defaults:
	public Retransmission(int initialTimeout_s, int maxTimeout_s, int jitterPercent ,int maxRetries) 
	{
		random = new Random();
		if (initialTimeout_s == 0)
			this.initialTimeout = MINIMUM_TIMEOUT * 1000L;
		else
			this.initialTimeout = ((long) initialTimeout_s) * 1000L;
		if (maxTimeout_s == 0)
			this.maxTimeout = MAXIMUM_TIMEOUT * 1000L;
		else
			this.maxTimeout = ((long) maxTimeout_s) * 1000L;
		// A jitter percentage of zero or less becomes 20, i.e. a factor of 0.2; negative timeouts
		// or retries are kept as given.
		if (jitterPercent <= 0)
			jitterPercent = 20;
		jitterFactor = ((double) jitterPercent) / 100.0;
		if (maxRetries == 0)
		  retriesLeft = MAX_RETRIES;
		else
		  retriesLeft = maxRetries;
	}

	// call this to terminate the retransmit cycle
	
	final public void cancel()
	{
		synchronized(lock) {
			running = false;
			lock.notify();
		}
	}

	// call this to wait after failure, and the retransmit timeout.
	
	final public boolean pause() 
	{
		// Post-decrement: with 3 retries, three pauses may wait and the fourth returns false.
		if (retriesLeft-- == 0)
			return false;
		
		// The timeout advances before running is checked, so even a cancelled pause moves the
		// doubling on.
		getTimeout();
		synchronized(lock) {
			if (!running)
				return false;
			try {
				lock.wait(currentTimeout);
			} 
			catch (InterruptedException i) 
			{
				// interrupted: abort request.
				return false;
			}
		}
		return running;  // if false, an outsider canceled. abort request.
	}
	
	// reset after a success to start with initial timeout for next attempt, if necessary:
	
	public void reset() { currentTimeout = 0; }

	// calculate timeout value:

	public long getTimeout() {
		// The first call uses the initial timeout; later calls double the previous jittered value,
		// capped at the maximum before jitter. For example, 5000 jittered to 5600 next becomes
		// 11200 before jitter.
		if (currentTimeout <= 0)
			currentTimeout = initialTimeout;
		else 
		{
			currentTimeout *= 2l;
			if (currentTimeout > maxTimeout)
				currentTimeout = maxTimeout;
		}
		currentTimeout = jitter(currentTimeout);
		if (currentTimeout < 0)
			// try again
			getTimeout();
		return currentTimeout;
	}
	
	// randomness for retransmission: adds up to jitterFactor of the timeout,
	// only upwards at the initial timeout, either way after that.

	private final long jitter(long x) {

		double initialSign;
		// At or below the initial timeout the offset only adds; above it the sign is random. With
		// a factor of 0.2 and 10000 ms, the result lies between 8000 and 12000.
		if (currentTimeout <= initialTimeout)
			initialSign = 1;
		else
			initialSign = (random.nextInt(100) >= 50) ? -1 : 1;
	
		long y = ((long) (x * (random.nextDouble() * jitterFactor * initialSign)));
		return x + y;
	}	
	
	public static void main(String args[]) {
		try {
			Retransmission r = new Retransmission(5,25,20,2);
			r.authenticateWithRetry();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final void authenticateWithRetry() throws Exception {		
			// This run's own policy: 6 s initial, 20 s cap, 60% jitter, 3 retries.
			Retransmission r = new Retransmission(6,20,60,3);
	        RADIUSClient client = new RADIUSClient(InetAddress.getByName(StringDecoder.toString("")),0,Util.toUTF8(StringDecoder.toString("")), 6);
	        AttributeList attributes = new AttributeList();
	        attributes.addAttribute(4,InetAddress.getLocalHost());
	        try {
	            client.authenticate(StringDecoder.toString(""),StringDecoder.toString(""),attributes);
	            return;
	        } 
	        catch (ClientReceiveException e) 
	        {	
	        	// Only a receive failure leads to retries; each successful pause calls retry, and
	        	// any other exception goes up to main.
	        	while (r.pause()) 
	        	{
	        		// still waiting:
	        		try {
	        			System.out.println(StringDecoder.toString(""));
	        			client.retry();
	        			return;
	        		}
	        		catch (ClientReceiveException e2) {
	        			
	        		}  
	            }
	        }
	}
}
