/*
 * Supplies random bytes and integers from one static entropy pool, so start must run before any
 * draw or add, because every path dereferences that pool. Bytes come from a Mersenne generator
 * seeded from SecureRandom and reseeded either from a digest of added entropy or from the key kept
 * by the previous draw. Each output block is a digest of generator bytes, chained to the block
 * before it. nextByte hands out a 128-byte buffer from its end backward and refills it when empty,
 * and nextInt packs four of those bytes.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.misc.ByteIterator;
import com.calvilin.misc.Mersenne;
import com.calvilin.radserver3.StringDecoder;
import com.calvilin.radserver3.RADIUSException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Pseudorandom number generator built on a Mersenne twister that is seeded
 * from SecureRandom and from an entropy pool, with its output passed
 * through a message digest.
 */
public final class RadRand {
	
	/**
     *  Version string:
     */
    public static String Secure = StringDecoder.toString("");

	/**
	 * The internal entropy object
	 */
	private static EntropyPool   pool;
	private static SecureRandom  secureRandom;
	
    private static int counter = 0;
	private static byte buffer[];
	private static int bufferIndex = -1;
	
	/**
	 * Keeps the low 8 bits of nextInt, giving 0..255, but still consumes four buffered bytes.
	 */
	public static int nextUnsignedByte() {
		return nextInt() & 0x000000FF;
	}
	/**
	 * Fills the caller's array straight from the pool, bypassing the nextByte buffer, and returns
	 * that same array.
	 */
	public static byte[] nextBytes(byte[] b) {
		EntropyPool.generateFrom(pool, b);
		return b;
	}
	/**
	 * Generates exactly len bytes into a temporary, so only b[offset..offset+len) changes;
	 * arraycopy throws if that range falls outside b.
	 */
	public static byte[] nextBytes(byte[] b, int offset, int len) {
		byte[] tmp = new byte[len];
		EntropyPool.generateFrom(pool, tmp);
		System.arraycopy(tmp, 0, b, offset, len);
		Arrays.fill(tmp, (byte) 0);
		return b;
	}
	
	public static String getVersion() {
		return Secure;
	}
    
    public static void start() throws RADIUSException
    {
         if (pool != null)
             return;
         pool      = new EntropyPool();
    }
	
	/**
	 * Big-endian packing: the shift by 24 discards the first byte's sign extension, and the 0xff
	 * masks stop the other bytes smearing sign bits. For example, bytes 0x01, 0x80, 0x00, 0xFF
	 * give 0x018000FF.
	 */
	public static int nextInt() {
		byte[] t = new byte[4];
		t[0] = nextByte();		
		t[1] = nextByte();		
		t[2] = nextByte();		
		t[3] = nextByte();		
		return ((((int) t[0]) << 24) | (((int) t[1] & 0x0ff) << 16)
				| (((int) t[2] & 0x0ff) << 8) | (((int) t[3] & 0x0ff)));
	}

	synchronized public static byte nextByte()
	{
		// Index -1 means empty, and the field's initial -1 forces a fill on the first call; the
		// 128-byte buffer is allocated once and refilled in place.
		if (bufferIndex < 0) 
		{
			if (buffer == null)
				buffer = new byte[128];
			EntropyPool.generateFrom(pool, buffer);
			bufferIndex = buffer.length - 1;
		}
		// Reads index 127 down to 0; after index 0 is read the index becomes -1, so the next call
		// refills.
		return buffer[bufferIndex--];
	}
	public static int nextInt(int n) {
		if (n <= 0)
			throw new IllegalArgumentException(StringDecoder.toString(""));
		// n & -n isolates the lowest set bit and equals n only for powers of two; the top bits of
		// the 31-bit value are then taken, e.g. n=8 and 0x7FFFFFFF give 7.
		if ((n & -n) == n) // i.e., n is a power of 2
			return (int) ((n * (long) nextNonNegativeInt()) >> 31);
		for (;;) {
			int bits = nextNonNegativeInt();
			int val = bits % n;
			// bits - val starts the n-wide bucket holding bits, and adding n-1 overflows negative
			// when that bucket passes Integer.MAX_VALUE; such incomplete buckets would favour
			// small results, so another value is drawn.
			if (bits - val + (n - 1) >= 0) {
				return val;
			}
		}
	}
	private static int nextNonNegativeInt() {
		return nextInt() & 0x7FFFFFFF;
	}
	synchronized public static void add(byte[] b) {
		pool.add(b);
	}
	synchronized public static void add(long l) {
		byte[] tmp = new byte[4];
		byte[] b = ByteIterator.toBytes(l);
		// Only the first four bytes of the array from ByteIterator.toBytes are mixed in.
		System.arraycopy(b, 0, tmp, 0, 4);
		pool.add(tmp);
		Arrays.fill(b, (byte) 0);
		Arrays.fill(tmp, (byte) 0);
	}
	synchronized public static void add(int i) {
		byte[] b = ByteIterator.toBytes(i);
		pool.add(b);
		Arrays.fill(b, (byte) 0);
	}
	private static final class EntropyPool {

		private MessageDigest  digest;
		private int            digestLength;
		private Mersenne       generator;
		private long           lastTime;
		private MessageDigest  poolDigest;
		private byte[]         pool;
		private int            poolLength;
		private int            totalBytes;
		private boolean        ready;
		private byte[]         key;
		private MessageDigest  outputDigest;

		/**
		 * Reuses the shared SecureRandom if one was set, otherwise creates it, and seeds the
		 * generator with 48 bytes. If the first digest set is unavailable, a second set is tried,
		 * and only if that also fails is a RADIUSException thrown.
		 */
		EntropyPool() throws RADIUSException {
			if (getSecureRandom() == null) 
				setSecureRandom(new SecureRandom());
			generator = new Mersenne(getSecureRandom().generateSeed(48));
			try 
				{ 
					digest 		= MessageDigest.getInstance(StringDecoder.toString("")); 
					poolDigest  = MessageDigest.getInstance(StringDecoder.toString(""));
					outputDigest = MessageDigest.getInstance(StringDecoder.toString(""));
				} 
			catch (NoSuchAlgorithmException e) 
				{ 
					try 
						{ 	
							digest = MessageDigest.getInstance(StringDecoder.toString(""));
							poolDigest  = MessageDigest.getInstance(StringDecoder.toString(""));
							outputDigest = MessageDigest.getInstance(StringDecoder.toString(""));
						}
					catch (NoSuchAlgorithmException error) 
						{
							throw new RADIUSException(StringDecoder.toString(""));
						}
				}
			pool       = new byte[256];
			poolLength = 0;
			ready = false;
			digestLength = digest.getDigestLength();
		}
		
		/**
		 * When ready, staged bytes go into poolDigest (the whole 256-byte array) and its digest
		 * becomes the seed, clearing ready; otherwise the previous key is reused. With neither,
		 * the generator keeps its SecureRandom seed.
		 */
		private final void reseed() 
		{
				byte[] seed = null;
			if (isReady()) 
			{
				if (poolLength > 0) 
					{
						poolDigest.update(pool);
						poolLength = 0;
					}
				ready = false;
				seed = poolDigest.digest();
			} 
			else 	// re-seed
			{   	
				if (key != null) 
				{			
					seed = new byte[digestLength];
					System.arraycopy(key, 0, seed, 0, digestLength);
				} 
				else 
					return;  // we insist on at least one input string term to start with.					
			}	
			lastTime = System.currentTimeMillis();
			byte[] currentTime = ByteIterator.toBytes(lastTime);
			byte[] buf = new byte[digestLength + 4];
			System.arraycopy(seed, 0, buf, 0, digestLength);
			System.arraycopy(currentTime, 0, buf, digestLength, 4);
			generator.setSeed(toIntArray(seed));
		}
		
		/**
		 * Makes (out.length + digestLength) / digestLength blocks: the first becomes the next key,
		 * the others fill out, and one last digest supplies the remainder. With digestLength 20
		 * and 45 bytes out, that is 3 blocks: the key, then 40 bytes, then a final 5.
		 */
		private final synchronized void generate(byte[] out) {
			reseed();
			if (key == null) 
			{
				key = new byte[digestLength];
			}
			int   bytes = out.length + digestLength;
			int   blocks = bytes / digestLength;
			int   remainder = bytes % digestLength;
			int   result = 0;
			byte[] current      = new byte[digestLength * 6];
			byte[] earlier      = new byte[0];
			outputDigest.reset();
			for (int i = 0; i < blocks; i++) 
			{
				generator.nextBytes(current);
				// From the second block on, the previous digest is fed in before the generator
				// bytes, so each block depends on all earlier blocks.
				if (earlier.length > 0)
					outputDigest.update(earlier);
				Arrays.fill(earlier, (byte) 0);
				earlier = outputDigest.digest(current);     // digest is automatically applied to current
				if (i == 0) 
				{
					System.arraycopy(earlier, 0, key, 0, digestLength);
				}
				else 
				{
					System.arraycopy(earlier, 0, out, result, digestLength);
					result += digestLength;
				}
				outputDigest.reset();
			} 

			generator.nextBytes(current);
			outputDigest.update(earlier);
			Arrays.fill(earlier, (byte) 0);
			earlier = outputDigest.digest(current);
			System.arraycopy(earlier, 0, out, result, remainder);
			Arrays.fill(earlier, (byte) 0);
			
			Arrays.fill(current, (byte) 0);
		}
		
	
		/**
		 * Packs big-endian ints; bytes beyond a multiple of four are ignored.
		 */
		private final int[] toIntArray(byte[] b) 
		{               
		int[] result = new int [b.length/4];
		int offset = 0;
		for (int i=0; i<result.length; i++, offset += 4)        {
			result[i] = ((((int) b[0 + offset]) << 24) | 
						(((int) b[1 + offset] & 0x0ff) << 16) |
						(((int) b[2 + offset] & 0x0ff) << 8) | 
						(((int) b[3 + offset] & 0x0ff)       ));
		}
		return result;  
		};
		
		/**
		 * Stages each input with a one-byte length prefix (lengths above 255 keep only the low 8
		 * bits). Reaching 256 flushes the staged bytes and the input into poolDigest and sets
		 * ready. Otherwise ready is set once 32 unprefixed bytes have ever been added, e.g. after
		 * eight ints. totalBytes is never reset, so later appends set ready again at once.
		 */
		public synchronized void add(byte b[]) {
			int len = b.length;
			byte[] tmp = new byte[len + 1];
			System.arraycopy(b, 0, tmp, 1, len);
			tmp[0] = (byte) len;
			totalBytes += len;
			if (poolLength + len >= 256) 
			{
				if (poolLength > 0)
					poolDigest.update(pool, 0, poolLength);
				poolDigest.update(tmp);
				poolLength = 0;
				ready = true;
			} 
			else 
			{
				System.arraycopy(tmp, 0, pool, poolLength, len + 1);
				poolLength += len + 1;
				ready = (totalBytes >= 32); //minimum requirements for seeding buffer
			}
		}
		final boolean isReady() {
			return ready;
		}
		static void generateFrom(EntropyPool pool, byte[] b) {
			pool.generate(b);
		}
	} // EntropyPool

	static SecureRandom getSecureRandom()
	{
		return secureRandom;
	}
	
	/**
	 * The constructor creates a SecureRandom only when none is set, so an instance set here before
	 * start is the one used.
	 */
	static SecureRandom setSecureRandom (SecureRandom localSR) 
	{
		secureRandom = localSR;
		return localSR;
	}
	
} // RadRand
