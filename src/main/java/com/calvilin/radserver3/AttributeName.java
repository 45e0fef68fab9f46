/*
 * Resolves a standard attribute's name by asking each installed dictionary in order, and the first
 * name found wins. When none knows the attribute, the decimal type number, such as "26", is
 * returned.
 */
package com.calvilin.radserver3;

import com.calvilin.radserver3.dictionary.RADIUSDictionary;

/**
 * Looks up names of standard attributes in the installed dictionaries.
 */
public final class AttributeName {
   private AttributeName() {
   }

   /**
    * @return the name of the standard attribute, or its number if unknown
    */
   public static String lookup(int tag) {
      RADIUSDictionary[] dicts = Dict.getDictionaries();
      for (int i = 0; i < dicts.length; i++) {
         String name = dicts[i].getAttributeName(0, tag);
         if (name != null) {
            return name;
         }
      }
      return String.valueOf(tag);
   }
}
