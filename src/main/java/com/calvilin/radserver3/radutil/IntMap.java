/*
 * Maps int keys to objects using open addressing with double hashing over a prime-sized array,
 * where a key of -1 marks a free slot. Inserts go to the primary table until a probe finds no free
 * slot. A second table of the same size is then created and new keys go there. When that one fills
 * too, rehash() moves both into one primary table more than four times larger. insert() records in
 * activeTable which table its returned slot belongs to, and put() reads that flag right after the
 * call. The Object-based Map methods cast keys to Integer and delegate to the int overloads.
 */
package com.calvilin.radserver3.radutil;

import com.calvilin.radserver3.A;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class IntMap implements Map {
  private final static int PRIMARY_TABLE = 1; // bitmask
  private final static int SECONDARY_TABLE = 1 << 1; // bitmask
  // the value of a removed slot: its key is -1, but look-ups go on past it
  private final static Object REMOVED = new Object();

  /**
   * Requested size; the real table length is the next prime above it, so the default 50 gives 53.
   */
  int capacity;

  private int tableSize;
  /**
   * Fast path for lookups: set on initialize, cleared by each put and recomputed only by
   * isEmpty(), so removes alone leave it false.
   */
  private boolean empty;

  /**
   * Holds PRIMARY_TABLE or SECONDARY_TABLE; insert() sets it so put() knows which value array the
   * returned slot index refers to.
   */
  int activeTable = 0;
  private int[] primaryKeys;
  private int primarySize;
  private Object[] primaryValues;
  private int secondarySize;
  private int[] secondaryKeys;
  private Object[] secondaryValues;
  /**
   * Phase 0 inserts into the primary table, 1 allocates the secondary table, 2 inserts into it,
   * and 3 rehashes both into a larger primary; insert() advances the phase each time the current
   * table is full.
   */
  private int rehashPhase;

  public IntMap() {
    this(50);
  }

  public IntMap(int capacity) {
    this.capacity = capacity;
    initialize();
  }

  private final void initialize() {
    tableSize = nextPrime(capacity);
    primaryKeys = new int[tableSize];
    Arrays.fill(primaryKeys, -1); // -1 marks an empty slot
    primaryValues = new Object[tableSize];
    primarySize = 0;
    // Dropping the secondary table and resetting the phase makes the next lookup start from a
    // single primary table again.
    secondaryKeys = null;
    secondarySize = 0;
    rehashPhase = 0;
    activeTable = PRIMARY_TABLE;
    empty = true;
  }

  public Object put(Object key, Object value) {
    return put(((Integer) key).intValue(), value);
  }

  public Object put(int key, Object value) {
    Object oldVal = null;
    // insert() returns -1 when the key already exists; in that case the stored value is kept, not
    // replaced, and is returned.
    int index = insert(key); // switches mode
    if (index < 0) {
      return get(key);
    }
    // Must directly follow insert(), because activeTable tells which table the index belongs to.
    if ((activeTable & PRIMARY_TABLE) == PRIMARY_TABLE) {
      oldVal = primaryValues[index];
      primaryValues[index] = value;
    } else {
      oldVal = secondaryValues[index];
      secondaryValues[index] = value;
    }
    empty = false;
    return oldVal;
  }

  public Object get(Object key) {
    return get(((Integer) key).intValue());
  }

  public Object get(int key) {
    if (empty) {
      return null;
    }
    // The primary table is searched first; the secondary table only exists between a full primary
    // and the next rehash.
    int index = findIndex(key, primaryKeys, primaryValues);
    if (index < 0 && secondaryKeys != null) {// look in secondary
      int secondaryIndex = findIndex(key, secondaryKeys, secondaryValues);
      if (secondaryIndex >= 0) {
        return secondaryValues[secondaryIndex];
      } else {
        return null;
      }
    }
    if (index < 0) {
      return null;
    }
    return primaryValues[index];
  }

  /** Remove all elements.
  */
  public void clear() {
    if ((primaryKeys.length == capacity) && (secondaryKeys == null) && empty) {
      return;
    }
    // initialize() discards both tables and builds a fresh primary sized from capacity.
    initialize();
  }

  public void clear(int capacity) {
    if ((primaryKeys.length == capacity) && (secondaryKeys == null) && empty) {
      return;
    }
    // Later rehashes grow from this new capacity.
    this.capacity = capacity;
    initialize();
  }

  /** Not implemented; always returns false.
  */
  public boolean containsValue(Object value) {
    return false;
  }

  public boolean containsKey(Object key) {
    return containsKey(((Integer) key).intValue());
  }

  public boolean containsKey(int key) {
    if (empty) {
      return false;
    }
    int index = findIndex(key, primaryKeys, primaryValues);
    if (index < 0 && secondaryKeys != null) {// look in secondary
      index = findIndex(key, secondaryKeys, secondaryValues);
      activeTable = SECONDARY_TABLE;
    }
    // activeTable ends as PRIMARY_TABLE whichever table was searched; the answer depends only on
    // index.
    activeTable = PRIMARY_TABLE;
    if (index >= 0) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isEmpty() {
    // Recomputes the cached flag from both table counts, so it also resets empty after removes.
    empty = (primarySize + secondarySize) == 0;
    return empty;
  }

  public Set keySet() {
    HashSet set = new HashSet();
    if (empty) {
      return set;
    }
    // Keys are copied as Integer objects into a new set, so changes to the set do not reach the
    // map.
    Iterator iter = keyIterator();
    while (iter.hasNext()) {
      set.add(iter.next());
    }
    return set;
  }

  public Set entrySet() {
    HashSet set = new HashSet();
    if (empty) {
      return set;
    }
    Iterator iter = keyIterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      // Each entry is an immutable snapshot, with its value looked up again by key.
      set.add(new AbstractMap.SimpleImmutableEntry(key, get(key)));
    }
    return set;
  }

  public void putAll(Map map) {
    Iterator iter = map.keySet().iterator();
    Object key = null;
    while (iter.hasNext()) {
      key = iter.next();
      // Goes through the Object overload, so every key of the source map must be an Integer.
      put(key, map.get(key));
    }
  }

  public Iterator keyIterator() {
    return new Iterator() {
      int index = 0;
      int count = 0;
      // Size is read once when the iterator is created, and count stops next() after that many
      // keys.
      int size = size();

      public boolean hasNext() {
        return count < size;
      }

      public Object next() {
        if (!hasNext()) {
          throw new NoSuchElementException(A.toString(""));
        }
        count++;
        // skip empty slots of the primary table
        while (index < getTableSize(IntMap.this) && getPrimaryKeys(IntMap.this)[index] == -1) {
          index++;
        }
        // A cursor at or past tableSize addresses the secondary table at index - tableSize, so one
        // cursor walks both tables in order.
        if (index < getTableSize(IntMap.this)) {
          return new Integer(getPrimaryKeys(IntMap.this)[index++]);
        }
        else if (getSecondaryKeys(IntMap.this) != null) {
          while (getSecondaryKeys(IntMap.this)[index - getTableSize(IntMap.this)] == -1) {
            index++;
          }
          return new Integer(getSecondaryKeys(IntMap.this)[index++ - getTableSize(IntMap.this)]);
        }
        else
          // should never get here!
        {
          throw new NoSuchElementException(A.toString(""));
        }
      }

      // Removal through the iterator does nothing.
      public void remove() {
      }
    };
  }

  public Collection values() {
    ArrayList list = new ArrayList();
    if (empty) {
      return list;
    }
    Iterator iter = keyIterator();
    while (iter.hasNext()) {
      list.add(get(iter.next()));
    }
    return list;
  }

  public Object remove(Object key) {
    return remove(((Integer) key).intValue());
  }

  public Object remove(int key) {
    if (empty) {
      return null;
    }
    Object oldVal = null;
    int index = findIndex(key, primaryKeys, primaryValues);
    if (index < 0 && secondaryKeys != null) {// look in secondary
      int secondaryIndex = findIndex(key, secondaryKeys, secondaryValues);
      if (secondaryIndex >= 0) {
        oldVal = secondaryValues[secondaryIndex];
        // A removed slot gets key -1 and the REMOVED value, so findIndex keeps probing past it to
        // keys placed further along the chain, while insert may reuse it.
        secondaryValues[secondaryIndex] = REMOVED;
        secondaryKeys[secondaryIndex] = -1;
        secondarySize--;
      }
    } else {
      if (index >= 0) {
        oldVal = primaryValues[index];
        primaryValues[index] = REMOVED;
        primaryKeys[index] = -1;
        primarySize--;
      }
    }
    return oldVal;
  }

  public int size() {
    return (primarySize + secondarySize);
  }

// =========================================================
// utility methods
// =========================================================

  private final int hashIndex(int key) {
    // Java's remainder keeps the sign of key, so negative results are folded to positive: key -7
    // with table size 53 gives 7.
    int hash = key % tableSize;
    if (hash < 0) {
      hash = Math.abs(hash);
    }
    return hash;
  }

  private final int probeStep(int key) {
    // Second hash: key 100 with size 53 gives 100 >> 3 = 12, and key 5 gives 0, bumped to 1. Since
    // tableSize is prime and the step lies between 1 and tableSize - 1, a probe visits every slot
    // before reaching end.
    int step = (key >> 3) % tableSize;
    if (step < 0) {
      step = Math.abs(step);
    } else if (step == 0) {
      step++;
    }
    return step;
  }

  /**
   * Returns the smallest prime strictly above num by trial division, taking the divisors
   * themselves from nextPrime. For 50 it tries 51 (divisible by 3), then 52, then accepts 53.
   * rejected is false while a divisor has been found.
   */
  private final int nextPrime(int num) {
    int check;
    boolean rejected = true;
    num += 1;
    do {
      rejected = true;
      for (check = 2; ; check = nextPrime(check)) {
        if (num % check == 0) {
          rejected = false;
          break;
        }
        if (check * check > num) {
          break;
        }
      }
      if (!rejected) {
        num++;
      }
    } while (!rejected);
    return num;
  }

  /** Find index of specified key value in specified table.
  */
  private final int findIndex(int key, int[] table, Object[] values) {
    int index = hashIndex(key);
    int step = probeStep(key);
    // end is the last slot of the probe cycle, tableSize - 1 steps after the start.
    int end = (index + ((tableSize - 1) * step)) % tableSize;
    // Stops at end, at a free slot not marked REMOVED, or at the key; slots holding REMOVED are
    // stepped over.
    for (; ( (index != end) && (table[index] != -1 || values[index] == REMOVED) && (table[index] != key));
         index = (index + step) % tableSize) {
    }
    if (table[index] == -1) {
      return -1;
    }
    if (table[index] == key) {
      return index;
    }
    return -1;
  }

  /** Find next available index for insertion into specified table.
  */
  private final int insert(int key) {
    int index = hashIndex(key);
    int step = probeStep(key);
    int end = (index + ((tableSize - 1) * step)) % tableSize;
    int myTable[] = null;
    Object myValues[] = null;
    // Phases 1 and 3 change the table layout and then call insert() again to place the key in the
    // new layout.
    switch (rehashPhase) {
      case 0:
        myTable = primaryKeys;
        myValues = primaryValues;
        activeTable = PRIMARY_TABLE;
        break;
      case 1:
        secondaryKeys = new int[tableSize];
        Arrays.fill(secondaryKeys, -1);
        secondaryValues = new Object[tableSize];
        secondarySize = 0;
        activeTable = SECONDARY_TABLE;
        rehashPhase++;
        return insert(key);
      case 2:
        // In phase 2 the key may still be in the primary table, so that table is checked before
        // adding to the secondary.
        if (findIndex(key, primaryKeys, primaryValues) >= 0) { // already exists
          return -1;
        }
        myTable = secondaryKeys;
        myValues = secondaryValues;
        activeTable = SECONDARY_TABLE;
        break;
      case 3:
        // The phase is reset before rehash() because rehash re-inserts through insert(), which
        // must target the new primary table.
        rehashPhase = 0;
        rehash();
        activeTable = PRIMARY_TABLE;
        return insert(key);
      default:
        myTable = primaryKeys;
        System.out.println(A.toString(""));
        System.exit(0);
        break;
    }
    if (findIndex(key, myTable, myValues) >= 0) { // already exists
      return -1;
    }
    // Unlike findIndex, this stops at any slot with key -1, so removed slots are reused.
    for (; ( (index != end) && (myTable[index] != -1)); index = (index + step) % tableSize) {
    }
    if (myTable[index] == -1) { // found an empty or removed slot
      myTable[index] = key;
      myValues[index] = null;
      if (activeTable == PRIMARY_TABLE) {
        primarySize++; // bump the size
      } else {
        secondarySize++; // bump the size
      }
      return index;
    } else { // table full
      // No free slot in the whole probe cycle, so move to the next phase: from 0 this creates the
      // secondary table, and from 2 it triggers a rehash.
      rehashPhase++;
      return insert(key);
    }
  }

  /** Grow the primary table, move the entries of both tables into it and
  return to the first phase.
  **/
  private final int[] rehash() {
    int[] primary = primaryKeys;
    Object[] primaryObj = primaryValues;
    int[] secondary = secondaryKeys;
    Object[] secondaryObj = secondaryValues;
    int oldSize = tableSize;
    // Size 53 grows to nextPrime(212) = 223. The old tables hold at most 2 × 53 keys, so every
    // re-insert finds a free slot and none changes the phase.
    tableSize = nextPrime(oldSize << 2);
    primaryKeys = new int[tableSize];
    Arrays.fill(primaryKeys, -1);
    primaryValues = new Object[tableSize];
    primarySize = 0;
    secondarySize = 0;
    int newIndex = -1;
    for (int i = 0; i < oldSize; i++) {
      // empty slots are not carried over
      if (primary[i] != -1) {
        newIndex = insert(primary[i]);
        primaryValues[newIndex] = primaryObj[i];
      }
      // The secondary table has the same length as the old primary, so one loop index covers both.
      if (secondary[i] != -1) {
        newIndex = insert(secondary[i]);
        primaryValues[newIndex] = secondaryObj[i];
      }
    }
    secondaryKeys = null;
    secondaryValues = null;
    primary = null;
    primaryObj = null;
    secondary = null;
    secondaryObj = null;
    return primaryKeys;
  }

  public String toString() {
    int secondSize = tableSize;
    if (secondaryKeys != null) {
      // The reported capacity doubles while a secondary table exists.
      secondSize = (tableSize << 1);
    }
    StringBuffer buff =
        new StringBuffer(A.toString("") +
                         size() + A.toString("") +
                         secondSize + "\n");
    for (int i = 0; i < primaryKeys.length; i++) {
      if (primaryKeys[i] == -1) {
        buff.append(i + A.toString("") + A.toString(""));
      } else {
        buff.append(i + A.toString("") + primaryKeys[i] + A.toString("") + primaryValues[i]);
      }
      buff.append('\n');
    }
    if (secondaryKeys != null) {
      buff.append(A.toString(""));
      int offset = primaryKeys.length + 1;
      for (int i = 0; i < secondaryKeys.length; i++) {
        if (secondaryKeys[i] == -1) {
          buff.append(i + offset + A.toString("") + A.toString(""));
        } else {
          buff.append(i + A.toString("") + secondaryKeys[i] + A.toString("") + secondaryValues[i]);
        }
        buff.append('\n');
      }
    }
    return buff.toString();
  }

  public static void main(String[] argv) {
    try {
      new IntMap().selfTest();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /* Self test routine. */
  private final void selfTest() throws Exception {
    // Inserts keys -200 to -101, all sharing one value array, and prints any put that returned a
    // previous value; it then counts keys that containsKey does not find.
    byte[] value = new byte[0];
    int maxKey = 2000;
    for (int i = ( -200); i < -100; i++) {
      if (put(i, value) != null) {
        System.out.println(A.toString("") + i + A.toString(""));
      }
    }
    System.out.println(A.toString("") + containsKey(9));
    System.out.println(A.toString("") + containsKey(1000000));
    int ctr = 0;
    for (int i = ( -200); i < -100; i++) {
      if (!containsKey(i)) {
        System.out.println(A.toString("") + i);
        ctr++;
      }
    }
    System.out.println(A.toString("") + ctr);
  }

  /**
   * These static accessors read the live fields on each call, so the iterator sees tables replaced
   * by a later rehash.
   */
  static int getTableSize(IntMap obj) {
    return obj.tableSize;
  }

  static int[] getPrimaryKeys(IntMap obj) {
    return obj.primaryKeys;
  }

  static int[] getSecondaryKeys(IntMap obj) {
    return obj.secondaryKeys;
  }

}
