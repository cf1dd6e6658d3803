/*
 * Equality check that is true only for two equal Integers or two equal Strings. Integer 5 against
 * String "5", nulls and any other types all give false.
 */
package com.lanlelor.android.imagedownloader;

public class CompareTwoObjects {

    public static boolean compare(Object a, Object b) {

        if (a instanceof Integer && b instanceof Integer) {
            return a.equals(b);
        }

        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }

        return false;

    }


}
