/*
 * toString hands its argument straight back, so every caller gets exactly the string it passed in.
 */
package com.calvilin.radserver3;

/**
 * Stands where the code keeps its hidden strings. The hidden text is gone, so
 * every hidden string is the empty argument it is given: nothing is decoded.
 */
public class StringDecoder {
   /**
    * @param s  the hidden string
    * @return   the argument, unchanged
    */
   public static String toString(String s) {
      return s;
   }
}
