package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.RADIUSDictionary;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Maintains a set of RADIUS dictionaries in order to make attribute definitions available to other parts of the code
 */
public final class Dict {
   /**
    * The Set of current RADIUS dictionaries
    */
   private static Set dictionaries;
   
   static {
      dictionaries = Collections.synchronizedSet(new HashSet());
   }
   
   /**
    * Adds a dictionary to the set of installed dictionaries
    * 
    * @param dict  the dictionary to add to the set
    */
   public static void addDictionary(RADIUSDictionary dict) {
      if (hasDictionary(dict)) {
         return;
      }
      
      dictionaries.add(dict);
   }
   
   /**
    * Determines whether this particular dictionary has already
    * been added to the list of currently installed dictionaries
    * 
    * @param dict  the dictionary to check
    * 
    * @return     true if the dictionary is already
    *             contained in the list
    */
   public static boolean hasDictionary(RADIUSDictionary dict) {
      synchronized (dictionaries) {
         for (Iterator it = dictionaries.iterator(); it.hasNext(); ) {
            RADIUSDictionary dct = (RADIUSDictionary)it.next();
            
            if (dict.equals(dct)) {
               return true;
            }
         }
      }
      
      return false; /* Must be a new one */
   }
   
   /**
    * Returns a list of the defined dictionaries
    * 
    * @return  a list of the currently defined
    *          dictionaries, if any
    */
   public static RADIUSDictionary[] getDictionaries() {
      synchronized (dictionaries) {
         return (RADIUSDictionary[])dictionaries.toArray(new RADIUSDictionary[dictionaries.size()]);
      }
   }
}
