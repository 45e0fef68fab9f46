package com.calvilin.radserver3;

import com.calvilin.misc.StackTrace;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/** 
 * Hash table that holds 16-byte authenticators. The elements are stored
 * in a primary hash table; when it is full an overflow table of the same
 * size is used, and when that is full as well both are rehashed into a
 * bigger table.<p>
 *
 * Uses double hashing to resolve collisions.
 */
public final class HashAuthenticator {

    // primary storage, and overflow storage used once the primary table is full
	private long [][] primaryTable;
	private long [][] overflowTable;

	private int tableLength;
	private int primarySize;
	private int overflowSize;

	int initialCapacity;

    // Keeps track of the state of reallocations, etc.
	 // 0 = no reallocations
	 // 1 = primary table full
    // 2 = overflow being filled for the first time
	 // 3 = overflow full
	
    private int rehashState;





	/** Construct a table for storing authenticators */
	public HashAuthenticator() {
		initialCapacity = 50;
		resetTable();
	}

	/** Construct a table for storing authenticators
	  * with an initial amount of space
	  *
	  * @param initialCapacity  The initial space in the hashtable */
	public HashAuthenticator(int initialCapacity) {
			this.initialCapacity = initialCapacity;
		resetTable();
	}





// reset this hash table
    private final synchronized void resetTable() {

		tableLength = nextPrime( initialCapacity);
		primaryTable = new long[tableLength][];
		primarySize = overflowSize = 0;
		overflowTable = null;
		rehashState = 0;
	}





// adds an object
// returns true if it was not already an element in the table
public boolean add( Object object) {

return insertEntry( toLongPair( object)) >= 0;
}





public synchronized void clear()
{
Arrays.fill( primaryTable, null);
overflowTable = null;
overflowSize = primarySize = rehashState = 0;
}





public void clear( int trim)
{
initialCapacity = trim;
resetTable();
}





public synchronized boolean contains( Object object)
{
int i;
long[] entry = toLongPair( object);
if ( (i = probeTable( entry, primaryTable, tableLength)) < 0
     && overflowTable != null)
    i = probeTable( entry, overflowTable, tableLength);

return i >= 0;
}





/**
 * Search both primary and overflow table for this entry.<br>
 * Returns the slot if found in the primary table. Otherwise, if an
 * overflow table exists, returns -2 minus the result of probing it
 * (so slot k there gives -2 - k), else -1.
 */
private final int findSlot( Object object)
{
int i;
long[] entry = toLongPair( object);
if ( (i = probeTable( entry, primaryTable, tableLength)) < 0
     && overflowTable != null)
    i = -2 - probeTable( entry, overflowTable, tableLength);

return i;
}





public synchronized boolean isEmpty()
{
return overflowSize + primarySize == 0;
}





public Iterator iterator()
{
return new Iterator()
	{
	/** an object already returned */
    private long[] returned = null;

    /** index of the next entry in the primary table, -1 once past it */
	private int nextIndex = 0;

    /** index of the next entry in the overflow table */
	private int nextOverflowIndex = 0;
	
	// the slot of the next entry not removed, without moving past it: the primary
	// slot, or primaryTable.length + 1 + the overflow slot; -1 if there is none
	private final int nextSlot()
	{
	if ( nextIndex >= 0)
		{
        int length = primaryTable.length;

        // find the next non null entry that is not marked as removed
		while (nextIndex < length && (primaryTable[nextIndex] == null || primaryTable[nextIndex][0] == -1L))
			nextIndex++;
		if ( nextIndex < length)
			return nextIndex;
		nextIndex = -1;
		}
			
	if ( overflowTable == null )
		return -1;
	while (nextOverflowIndex < overflowTable.length && (overflowTable[nextOverflowIndex] == null || overflowTable[nextOverflowIndex][0] == -1L))
		nextOverflowIndex++;
	return nextOverflowIndex < overflowTable.length ? nextOverflowIndex + primaryTable.length + 1 : -1;
	}

public boolean hasNext() { return nextSlot() >= 0;}

/**
 * Returns the next element in the table
 */
public Object next()
{
int index;

		if ( ( index = nextSlot()) >= 0 && index < primaryTable.length)
			return returned = primaryTable[nextIndex++];
		else if (0 > index) return null;

		index -= 1 + primaryTable.length;
		nextOverflowIndex = index + 1;
		return returned = overflowTable[index];
	}




public void remove()
{
if ( returned == null )
  throw new IllegalStateException();

// Find the table entry
int i;
if ( (i = findSlot( toByteArray( returned))) == -1) return;

// Mark the table entry as removed
if ( i >= 0)
  primaryTable[i] = new long[]{-1,-1};
else
  overflowTable[-2 - i] = new long[]{-1,-1};
primarySize--;
}	// remove

};	// anonymous Iterator definition
}	// iterator





public synchronized boolean remove( Object object)
{
// Find the table entry
int i;
if ( (i = findSlot( object)) == -1) return false;

// Mark the table entry as removed
if ( i >= 0)
  primaryTable[i][0] = -1L;
else
  overflowTable[-2 - i][0] = -1L;
primarySize--;

return true; 
}	// remove





public synchronized int size() { return primarySize + overflowSize;}

public boolean containsAll( Collection c)
{
for ( Iterator i = c.iterator(); i.hasNext();)
	if ( !contains( i.next())) return false;
return true;
}





public boolean addAll( Collection c)
{
boolean changed = false;

for ( Iterator i = c.iterator(); i.hasNext();)
	if ( add( i.next())) changed = true;

return changed;
}

public boolean removeAll( Collection c)
{
return false;
}

public boolean retainAll( Collection c)
{
return false;
}

public synchronized Object[] toArray()
{
// Iterate over the table and convert each entry to a byte[16]
Object[] result = new Object[size()];
int i = 0;

for ( Iterator it = iterator(); it.hasNext();)
	 result[i++] = toByteArray( (long[])it.next());

return result;
}

public Object[] toArray( Object[] a)
{
Object[] result = toArray();
byte[][] b = new byte[result.length][];
System.arraycopy( result, 0, b, 0, result.length);
return b;
}

/** transform the long pair used for internal storage into byte[16] */
private final byte[] toByteArray( long[] longs)
{
long high,low;
byte[] b = new byte[16];

high = longs[0];
b[0] = (byte)(high >>> 56);
b[1] = (byte)(high >>> 48);
b[2] = (byte)(high >>> 40);
b[3] = (byte)(high >>> 32);
b[4] = (byte)(high >>> 24);
b[5] = (byte)(high >>> 16);
b[6] = (byte)(high >>> 8);
b[7] = (byte)(high);

low = longs[1];
b[8] = (byte)(low >>> 56);
b[9] = (byte)(low >>> 48);
b[10] = (byte)(low >>> 40);
b[11] = (byte)(low >>> 32);
b[12] = (byte)(low >>> 24);
b[13] = (byte)(low >>> 16);
b[14] = (byte)(low >>> 8);
b[15] = (byte)(low);

return b;
}





/**
 * Performs the primary hash function to calculate initial table entry
 *		@param 	element		Element to search for. Will assume element.length == 2
 *		@return	index in the table
 *  */
private final int primaryHash( long[] element)
{
int h;
long high = element[0];
long low = element[1] + 2425032481L;
long mixed = high ^ low;

  h = (int) (mixed >> 32 ^ mixed);

// calculate it modulo the tableLength

if ((h = h % tableLength) < 0)
	{
	h = Math.abs( h);
	}

return h;
}





private final int secondaryHash( long[] element)
{
int h;
long high = element[0];
long low = element[1] + 2425032483L;
long mixed = high ^ low;

  h = (int) (mixed >>> 35 ^ mixed);

// calculate it modulo the tableLength

if ( (h = h % tableLength) < 0)
	h = Math.abs( h);
else if ( h == 0)
	// a zero increment would never advance the probe
	h++;

return h;
}





/**
 * Calculates the next prime number strictly higher than the argument. Does so by
 * trial division, calling itself to get the divisors.
 *
 * @param	aNumber		number to calculate the next prime number for
 */
private final int nextPrime( int aNumber)
{
int next = aNumber + 1;

while ( true)
	for ( int i = 2;; i = nextPrime( i))
		{
		if ( next % i == 0)
  		{
  		next++;
  		break;
  		}

		if ( i*i > next) return next;
	  }
}



/** 
 * Transforms the object into a long[2]
 *
 * @param	object		a byte[16] object to be transposed into a long[]
 * @return	the object
 */
private final long[] toLongPair( Object object)
{
byte[] bytes = (byte[])object;
long high,low;

high = (0xFF & (long)bytes[0]) << 56 |
     (0xFF & (long)bytes[1]) << 48 |
     (0xFF & (long)bytes[2]) << 40 |
     (0xFF & (long)bytes[3]) << 32 |
     (0xFF & (long)bytes[4]) << 24 |
     (0xFF & (long)bytes[5]) << 16 |
     (0xFF & (long)bytes[6]) << 8  |
     (0xFF & (long)bytes[7]);

low = (0xFF & (long)bytes[8 ]) << 56 |
     (0xFF & (long)bytes[9 ]) << 48 |
     (0xFF & (long)bytes[10]) << 40 |
     (0xFF & (long)bytes[11]) << 32 |
     (0xFF & (long)bytes[12]) << 24 |
     (0xFF & (long)bytes[13]) << 16 |
     (0xFF & (long)bytes[14]) << 8  |
     (0xFF & (long)bytes[15]);

return new long[]{high,low};
}





/**
 * Probes for the index of a specific element and returns the index if found
 * or -1 when not.
 *
*		@param		element		element to calculate the hash table index
*		@param		aTable	  the table in which to search
*		@return		index in the table or -1 if not found
*/
private final int probeTable( long[] element, long[][] aTable, int aSize)
{
int hashValue = primaryHash( element);
int incrementValue = secondaryHash( element);

int lastEntry = (int) (( hashValue + ((aSize - 1) * (long) incrementValue)) % tableLength);

// probe until the element, an open entry or the last probe position is reached
while ( (hashValue != lastEntry &&
		  aTable[hashValue] != null) &&
		  (aTable[hashValue][0] != element[0] ||
			aTable[hashValue][1] != element[1]) )
	hashValue = (hashValue + incrementValue) % tableLength;

// If there is no entry, the table does not contain that element
if ( aTable[hashValue] == null) return -1;

// The element was found
else if ( aTable[hashValue][0] == element[0] && 
		      aTable[hashValue][1] == element[1])
	return hashValue;

// not found
return -1;
}





/**
 * Inserts the element into the table. If it is not added because
 * it is already an element the method will return -1. If
 * the table state is invalid, returns -2. 
 *		@param element information to store in the table.
 *		@return index of the element in the table, -1 if already present,
 *						-2 on an invalid table state
 */
private final synchronized int insertEntry( long[] element)
{
int hashValue = primaryHash( element);
int incrementValue = secondaryHash( element);

int lastEntry = (int) ((hashValue + ((tableLength - 1) * (long) incrementValue)) % tableLength);

long[][] table;

switch ( rehashState) {
	
	// Inserting into the primary table
	case 0:
		table = primaryTable;
		if ( table == null)
			System.out.println( A.toString(""));
		break;
	
	// The primary table is full: create the overflow table
	case 1:
		overflowTable = new long[tableLength][];
		overflowSize = primarySize;
		primarySize = 0;
		
		// Recursively call the insertion to handle the new table
		rehashState++;
		return insertEntry( element);

	// Inserting into the overflow table
	case 2:
		table = overflowTable;
		if ( table == null)
			System.out.println( A.toString(""));
		break;

	// The overflow table is full as well. Rehash.
	case 3:
		
		if ( rehash() == null)
			System.out.println( A.toString(""));
		return insertEntry( element);

	default:
		// Invalid state
		table = primaryTable;
		System.out.println( A.toString(""));
		return -2;
	}

if (table == null)  {
	System.out.println( A.toString(""));
	System.out.println( new StackTrace().getStackTrace());
}

// probe until the element, an open entry or the last probe position is reached
while ( (hashValue != lastEntry &&
		  table[hashValue] != null) &&
		  (table[hashValue][0] != element[0] ||
			table[hashValue][1] != element[1]) )
	hashValue = (hashValue + incrementValue) % tableLength;

// If there is no entry, allocate a table entry
if ( table[hashValue] == null) {
	table[hashValue] = element;
	primarySize++;
	return hashValue;
	}
	
// The element is already present
else if ( table[hashValue][0] == element[0] && 
		      table[hashValue][1] == element[1]) 
	return -1;

// Table is full, advance to the next state
else {
     
      rehashState++;
      return insertEntry( element);
	   }
}





/**
 * Returns a new table, rehashes the entries from the old tables. Could be expensive.
 * @return	the new table
 */
private final long[][] rehash()
{
int oldSize = tableLength;
long[][] oldTable = primaryTable;
long [][] oldOverflowTable = overflowTable;

// Allocate a new table using a prime from the existing table length
int rehashValue = tableLength << 1;
tableLength = nextPrime( rehashValue);

primaryTable = new long[tableLength][];
rehashState = overflowSize = primarySize = 0;

// Fill the new table with the elements from the old table
for ( int i = 0; i < oldSize; i++)
	{
	if ( oldTable[i] != null && oldTable[i][0] != -1L) insertEntry( oldTable[i]);
	if ( oldOverflowTable[i] != null && oldOverflowTable[i][0] != -1L) insertEntry( oldOverflowTable[i]);
	}

// Release the overflow table
overflowTable = null;
return primaryTable;
}





public String toString() {
int overflowStart;

StringBuffer sb = new StringBuffer( A.toString(""));

sb.append( size()).                                  // Print out the current size
	 append( A.toString("")).
	 append( (overflowTable == null ?                   // Print out the total table capacity
	 					tableLength : (tableLength << 1)));  
sb.append( '\n');                                    // Finish with a new line

for ( int i = 0; i < primaryTable.length; i++) {                             // Print out the hash table contents
	if ( primaryTable[i] == null) sb.append( i).append( A.toString("")).append( A.toString(""));// empty rows
	else sb.append( i).append( A.toString("")).append(formatEntry( primaryTable[i]));
	sb.append( '\n');                                  // Finish with a new line
	}                                                  // Continue through all table entries

if ( overflowTable != null)
	{
		sb.append( A.toString(""));
		overflowStart = primaryTable.length+1;
		for ( int i = 0; i < overflowTable.length; i++)
			{
			if ( overflowTable[i] == null) sb.append( i+overflowStart).append( A.toString("")).append( A.toString(""));// empty rows
			else sb.append( i+overflowStart).append( A.toString("")).append(formatEntry( overflowTable[i]));
			sb.append( '\n');                                  // Finish with a new line
			}                                                  // Continue through all table entries
	}

return sb.toString();
}

private final String formatEntry( long[] e)
{
StringBuffer sb = new StringBuffer();
int i;
String hex;

hex  = Long.toHexString(e[0]);
for ( i = 16; i > hex.length(); i--) sb.append( "");
sb.append( hex);

hex = Long.toHexString(e[1]);
for ( i = 16; i > hex.length(); i--) sb.append( "");
sb.append( hex);

return sb.toString();
}

}
