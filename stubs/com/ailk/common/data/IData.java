/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {
    /**
     * The value as text, null when absent.
     */
    String getString(String key);

    /**
     * The value as a number, 0 when absent.
     */
    int getInt(String key);
}
