package com.calvilin.misc;

import com.calvilin.radserver3.StringDecoder;

/**
 *
 * A better pseudorandom number generator.
 *
 * The Mersenne Twister (MT19937) for Java.
 */
public final class Mersenne {

    // Period parameters
    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = 0x9908b0df;   // constant vector a
    private static final int UPPER_MASK = 0x80000000; // most significant w-r bits
    private static final int LOWER_MASK = 0x7fffffff; // least significant r bits
  
    // Tempering parameters
    private static final int TEMPERING_MASK_B = 0x9d2c5680;
    private static final int TEMPERING_MASK_C = 0xefc60000;

    private int[] state;    // the array for the state vector
    private int index;      // next position in the state vector
    private int[] mag01;    // mag01[2]

    /**
     * Constructs and initializes a random number generator with a 
     * seed taken from the system clock.
     */
    public Mersenne() {
        setSeed(System.currentTimeMillis());
    }

    /**
     * Initializes a random number generator with an integer seed.
     * @param seed The seed value.
     */
    public Mersenne(int seed) {
       setSeed(seed);
    }

    /**
     * Initializes a random number generator with an
     * array of seed data.
     * @param seed An array to use as the basis for a seed.
     */
    public Mersenne(int[] seed) {
       setSeed(seed);
    }

    /**
     * Constructs and initializes a random number generator with a seed
     * taken from an array of bytes.
     * @param seed An array of bytes to use as the basis for a seed.
     */
    public Mersenne(byte[] seed) {
       setSeed(seed);
    }

    /**
     * Sets a new seed for the random number generator.
     */
    public synchronized void setSeed(long seed) {
        state = new int[N]; // the array for the state vector  
 
        // constant vector a
        mag01 = new int[2];                    
        mag01[0] = 0x0;     
        mag01[1] = MATRIX_A; 

        state[0] = (int) (seed & 0xffffffff);
        for (index = 1; index < N; index++) {
            state[index] = (1812433253 * (state[index-1] ^ (state[index-1] >>> 30)) 
                            + index);
            state[index] = state[index] & 0xffffffff;
        }
    }

    /**
     * Sets a new seed for the random number generator.
     */
    public synchronized void setSeed(byte[] seedData) {
    	int numberOfInts = seedData.length / 4;
    	int numberOfRest = seedData.length % 4;
    	
    	int[] intData = new int[numberOfInts + (numberOfRest > 0 ? 1 : 0)];
    	
    	int byteIndex = 0;
    	for (int i = 0; i < numberOfInts ;) {
    		intData[i++] = seedData[0 + byteIndex] << 24 |
    				(seedData[1 + byteIndex] & 0xFF) << 16 |
    				(seedData[2 + byteIndex] & 0xFF) << 8 |
    				seedData[3 + byteIndex] & 0xFF;
    		byteIndex += 4;
    	}
    	
    	int rest = 0;
    	switch (numberOfRest) {
			case 4: rest |= seedData[byteIndex++] << 24;
			case 3: rest |= (seedData[byteIndex++] & 0xFF) << 16;
			case 2: rest |= (seedData[byteIndex++] & 0xFF) << 8;
			case 1: rest |= seedData[byteIndex++] & 0xFF;
			default:
    	}
    	if (numberOfRest > 0) {
    		intData[numberOfInts] = rest;
    	}
    	
    	setSeed(intData);
    }

    /**
     * Sets the seed of the generator using an array of ints.
     */
    public synchronized void setSeed(int[] intData) {
      
        if (intData.length == 0)
          throw new IllegalArgumentException(StringDecoder.toString(""));
      
        initState(19650218); // initState the state
	    
		int i=1, j=0;
		int k = (N>intData.length ? N : intData.length);
		  
		for (; k!=0; k--) {
			state[i] = (state[i] ^ ((state[i-1] ^ (state[i-1] >>> 30)) * 1664525))
			  + intData[j] + j;			// non linear
			state[i] &= 0xffffffff;
			i++; j++;
			if (i>=N) { state[0] = state[N-1]; i=1; }
			if (j>=intData.length) j=0;
		}
		   
		for (k=N-1; k!=0; k--) {
			state[i] = (state[i] ^ ((state[i-1] ^ (state[i-1] >>> 30)) * 1566083941))
			  - i;			// non linear
			state[i] &= 0xffffffff;
			i++;
			if (i>=N) { state[0] = state[N-1]; i=1; }
		}
		   
		state[0] = 0x80000000;		// MSB is 1; assuring non-zero initial array
    } 

    /**
     * Initializes the integer state array with an integer seed.
     * @param seed The seed, a 32-bit integer.
     */
    private final void initState(int seed) {
		state = new int[N]; // the array for the state vector  

		// constant vector a
		mag01 = new int[2];                    
		mag01[0] = 0x0;     
		mag01[1] = MATRIX_A; 

		state[0] = seed;
		for (index = 1; index < N; index++) {
			state[index] = 1812433253 * (state[index-1] ^ (state[index-1] >>> 30)) + index;
		}
    }

    /**
     * Generates an integer on the full range allowed by integers [-2147483648,2147483647].
     */
    public int nextInt() {
      
		int y;  
		if (index >= N) { // generate N words at one time
			int kk;
			for (kk=0;kk<N-M;kk++) {
				y = (state[kk]&UPPER_MASK)|(state[kk+1]&LOWER_MASK);
				state[kk] = state[kk+M] ^ (y >>> 1) ^ mag01[y & 0x1];
			}
			for (;kk<N-1;kk++) {
				y = (state[kk]&UPPER_MASK)|(state[kk+1]&LOWER_MASK);
				state[kk] = state[kk+(M-N)] ^ (y >>> 1) ^ mag01[y & 0x1];
			}
			y = (state[N-1]&UPPER_MASK)|(state[0]&LOWER_MASK);
			state[N-1] = state[M-1] ^ (y >>> 1) ^ mag01[y & 0x1];

			index = 0;
		}

		y = state[index++];
		y ^= y >>> 11;
		y ^= ((y << 7) & TEMPERING_MASK_B);
		y ^= ((y << 15) & TEMPERING_MASK_C);
		y ^= (y >>> 18);
		return y;
    }

    /**
     * Fills an array of bytes with pseudorandom integer data.
     * <br>Example:<br>
     * <code> Mersenne mt = new Mersenne(42);<br>
     * byte[] data = new byte[512];<br>
     * mt.nextBytes(data);</code>
     * @param byteArray The array of bytes to fill with integers.
     */
    public void nextBytes(byte[] byteArray) { 
		int numberOfInts = byteArray.length / 4;
		int numberOfRest = byteArray.length % 4;

		int byteIndex = 0;
		for (int i = 0; i < numberOfInts; i++) {
			int nextInt = nextInt();
			byteArray[byteIndex] = (byte)(nextInt >>> 24); 
			byteArray[byteIndex + 1] = (byte)(nextInt >>> 16); 
			byteArray[byteIndex + 2] = (byte)(nextInt >>> 8); 
			byteArray[byteIndex + 3] = (byte)nextInt; 
			byteIndex += 4;
		}
		
		if (numberOfRest > 0) {
			int nextInt = nextInt();
			switch (numberOfRest) {
				case 4: byteArray[byteIndex++] = (byte)(nextInt >>> 24); 
				case 3: byteArray[byteIndex++] = (byte)(nextInt >>> 16); 
				case 2: byteArray[byteIndex++] = (byte)(nextInt >>> 8); 
				case 1: byteArray[byteIndex++] = (byte)nextInt; 
			}
		}
    }

    public static void main(String[] argv) { 
		if (argv.length  != 1) {
			System.err.println(StringDecoder.toString(""));
			System.exit(1);
		}
	  
		int len = 0;
		try {
			len = Integer.parseInt(argv[0]);
		} catch (NumberFormatException e) {
			System.err.println(StringDecoder.toString(""));
			System.exit(1);
		}
	  
		Mersenne mt = new Mersenne();
		byte[] someData = new byte[len];
		for (int i=0; i < someData.length; i++) {
		mt.nextBytes(someData);
		}

		System.out.println(someData.length + " " + toHexString(someData));
    }

    public static String toHexString(byte[] byteArray){
        char hD[] = {'0','1','2','3','4','5','6','7','8',
                    '9','A','B','C','D','E','F'};
    
        StringBuffer HS = new StringBuffer();
    
        int tempByte;
        for (int i=0, len=byteArray.length; i<len; i++) {
            HS.append (hD[((tempByte = byteArray[i]) >>> 4) & 0x0f])
                .append (hD[tempByte & 0x0f]);
        } 
    
        return HS.toString();
    }
}
