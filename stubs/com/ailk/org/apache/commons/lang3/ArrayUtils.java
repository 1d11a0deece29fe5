/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ailk.org.apache.commons.lang3;

public class ArrayUtils {
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
