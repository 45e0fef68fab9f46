/*
 * Checks HashAuthenticator, a set of 16-octet authenticators compared by content. It covers growth
 * from a small capacity, duplicate adds, removal with exact counts and no loss of the entries left
 * behind, iteration with removal, and a table past 46,000 slots under a time limit.
 */
package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class HashAuthenticatorTest {

   @Test
   public void findsEveryAuthenticatorAfterOverflowAndRehash() {
      // A capacity of 5 with 300 keys forces the table to grow many times while every key must
      // still be found.
      HashAuthenticator table = new HashAuthenticator(5);
      Random random = new Random(1);
      byte[][] keys = new byte[300][16];
      for (byte[] key : keys) {
         random.nextBytes(key);
         // Random 16-octet keys from a fixed seed are in practice distinct, so each add returns
         // true.
         assertTrue(table.add(key));
      }
      assertEquals(300, table.size());
      for (byte[] key : keys) {
         // Lookups use clones, so a hit proves matching by content.
         assertTrue(table.contains(key.clone()));
      }
      byte[] other = new byte[16];
      random.nextBytes(other);
      assertFalse(table.contains(other));
   }

   @Test
   public void addsOnceAndRemoves() {
      HashAuthenticator table = new HashAuthenticator();
      byte[] key = new byte[16];
      key[15] = 1;
      assertTrue(table.add(key));
      // A second add of equal content returns false and stores nothing.
      assertFalse(table.add(key.clone()));
      assertTrue(table.remove(key.clone()));
      assertFalse(table.contains(key));
      // Removing an absent key returns false.
      assertFalse(table.remove(key));
   }

   @Test
   public void removesEachAuthenticatorOnceAndCountsIt() {
      HashAuthenticator table = new HashAuthenticator(5);
      Random random = new Random(3);
      byte[][] keys = new byte[10][16];
      table.add(keys[0].clone());
      assertTrue(table.remove(keys[0]));
      for (byte[] key : keys) {
         random.nextBytes(key);
         table.add(key);
      }
      assertEquals(keys.length, table.size());
      // Removing a key that was never added returns false and leaves the size at 10.
      assertFalse(table.remove(new byte[16]));
      for (int i = 0; i < keys.length; i++) {
         assertTrue(table.remove(keys[i].clone()));
         assertEquals(keys.length - 1 - i, table.size());
         for (int j = 0; j < keys.length; j++) {
            // After each removal, exactly the later keys must still be found, which shows that a
            // removal breaks no other entry's lookup.
            assertEquals(j > i, table.contains(keys[j]));
         }
      }
      assertTrue(table.isEmpty());
      // Once the table is emptied it must accept new keys again and count them from zero.
      for (int i = 0; i < 20; i++) {
         random.nextBytes(keys[0]);
         table.add(keys[0].clone());
      }
      assertEquals(20, table.size());
   }

   @Test
   public void iteratesEveryAuthenticatorOnceAndRemovesThroughIt() {
      // An empty table gives an empty array, not null.
      assertEquals(0, new HashAuthenticator().toArray().length);
      HashAuthenticator table = new HashAuthenticator(5);
      Random random = new Random(2);
      byte[][] keys = new byte[10][16];
      Set<String> added = new HashSet<String>();
      for (byte[] key : keys) {
         random.nextBytes(key);
         table.add(key);
         added.add(Arrays.toString(key));
      }
      assertEquals(added, asStrings(table.toArray()));
      Iterator it = table.iterator();
      // Removing through the iterator drops the entry that next returned, and that entry is the
      // one missing from the nine compared below.
      it.next();
      it.remove();
      Set<String> left = asStrings(table.toArray());
      assertEquals(9, left.size());
      assertEquals(9, table.size());
      for (byte[] key : keys) {
         assertEquals(left.contains(Arrays.toString(key)), table.contains(key));
      }
   }

   private static Set<String> asStrings(Object[] array) {
      Set<String> strings = new HashSet<String>();
      for (Object bytes : array) {
         strings.add(Arrays.toString((byte[]) bytes));
      }
      return strings;
   }

   @Test(timeout = 10000)
   public void fillsAndProbesTablesPastFortySixThousandSlots() {
      // 50,022 keys against a capacity of 50,000 push the table past its starting size. The
      // timeout fails the test if adding or probing does not end.
      HashAuthenticator table = new HashAuthenticator(50000);
      Random random = new Random(17);
      byte[] key = new byte[16];
      for (int i = 0; i < 50022; i++) {
         random.nextBytes(key);
         table.add(key.clone());
      }
      assertEquals(50022, table.size());
      for (int i = 0; i < 20; i++) {
         random.nextBytes(key);
         // Fresh keys from the same generator must be reported absent.
         assertFalse(table.contains(key));
      }
   }
}
