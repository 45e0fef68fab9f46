/*
 * Wraps Dict. It installs dictionaries through Dict and resolves value names by asking each
 * installed dictionary in turn with 0 as the first argument, so an earlier dictionary's name wins
 * over a later one's.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.RADIUSDictionary;

/**
 * Looks up value names of standard attributes in the installed dictionaries.
 */
public final class AV {
   private AV() {
   }

   /**
    * Installs a dictionary (see {@link Dict#addDictionary}).
    */
   public static void addDictionary(RADIUSDictionary d) {
      Dict.addDictionary(d);
   }

   /**
    * @return the name of the value of the standard attribute, or "" if unknown
    */
   public static String lookup(int tag, int value) {
      RADIUSDictionary[] dicts = Dict.getDictionaries();
      for (int i = 0; i < dicts.length; i++) {
         String name = dicts[i].getValueName(0, tag, value);
         if (name != null) {
            return name;
         }
      }
      return "";
   }
}
