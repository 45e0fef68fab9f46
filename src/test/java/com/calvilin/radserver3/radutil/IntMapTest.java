/*
 * Checks IntMap, a map keyed by int. It covers growth from a small initial capacity, negative
 * keys, repeated puts, removal, entrySet contents, and lookups after many removals along its probe
 * chains. The last test mirrors every put and remove in a HashSet and compares the two at the end.
 */
package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntMapTest {

   @Test
   public void keepsEveryKeyThroughOverflowAndRehash() {
      // A capacity of 3 forces many rehashes as 600 keys go in; the multiples of 7 include
      // negatives and zero.
      IntMap map = new IntMap(3);
      for (int i = -300; i < 300; i++) {
         map.put(i * 7, Integer.valueOf(i));
      }
      assertEquals(600, map.size());
      for (int i = -300; i < 300; i++) {
         assertEquals(Integer.valueOf(i), map.get(i * 7));
      }
      assertNull(map.get(5));
      assertFalse(map.containsKey(1000000));
   }

   @Test
   public void repeatedKeyIsStoredOnceAndRemoved() {
      IntMap map = new IntMap();
      map.put(42, "a");
      // Putting the same key again leaves the size at 1.
      map.put(42, "a");
      assertEquals(1, map.size());
      assertEquals("a", map.remove(42));
      assertFalse(map.containsKey(42));
      assertEquals(0, map.size());
   }

   @Test
   public void entrySetHoldsAnEntryForEachKey() {
      IntMap map = new IntMap();
      map.put(1, "a");
      map.put(2, "a");
      assertEquals(2, map.entrySet().size());
      // Entries compare equal to a standard Map.Entry with the boxed key and the same value.
      assertTrue(map.entrySet().contains(new java.util.AbstractMap.SimpleEntry<Integer, String>(2, "a")));
   }

   @Test(timeout = 10000)
   public void findsEveryKeyLeftAfterRemovesInItsProbeChain() {
      // keys count up from a negative start, as PersistentSession's do; older ones are removed
      IntMap map = new IntMap();
      java.util.Set<Integer> live = new java.util.HashSet<Integer>();
      for (int key = -5000; key < -4000; key++) {
         map.put(key, Integer.valueOf(key));
         live.add(key);
         // old lies 0 to 105 below key, 7 times its low four bits, so removals reach back by
         // varied distances. For key -4992 the low bits are 0, so old is the key just put, and
         // because -4992 % 3 == 0 it is removed at once.
         int old = key - 7 * (key & 15);
         if (key % 3 == 0) {
            // live.remove reports whether old was present, so the expected value is null for a key
            // never put or already removed.
            assertEquals(live.remove(old) ? Integer.valueOf(old) : null, map.remove(old));
         } else if (live.contains(old)) { // a repeated put keeps the value, in either table
            assertTrue(map.containsKey(old));
            assertEquals(Integer.valueOf(old), map.put(old, "again"));
         }
      }
      // Equal sizes mean no removed key lingers and no key is counted twice.
      assertEquals(live.size(), map.size());
      for (int key = -5000; key < -4000; key++) {
         assertEquals(live.contains(key), map.containsKey(key));
         assertEquals(live.contains(key) ? Integer.valueOf(key) : null, map.get(key));
      }
   }
}
