package com.calvilin.radserver3;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class HashAuthenticatorTest {

   @Test
   public void findsEveryAuthenticatorAfterOverflowAndRehash() {
      HashAuthenticator table = new HashAuthenticator(5);
      Random random = new Random(1);
      byte[][] keys = new byte[300][16];
      for (byte[] key : keys) {
         random.nextBytes(key);
         assertTrue(table.add(key));
      }
      assertEquals(300, table.size());
      for (byte[] key : keys) {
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
      assertFalse(table.add(key.clone()));
      assertTrue(table.remove(key.clone()));
      assertFalse(table.contains(key));
      assertFalse(table.remove(key));
   }
}
