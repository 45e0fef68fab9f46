package com.calvilin.radserver3.radutil;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntMapTest {

   @Test
   public void keepsEveryKeyThroughOverflowAndRehash() {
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
      map.put(42, "a");
      assertEquals(1, map.size());
      assertEquals("a", map.remove(42));
      assertFalse(map.containsKey(42));
      assertEquals(0, map.size());
   }
}
