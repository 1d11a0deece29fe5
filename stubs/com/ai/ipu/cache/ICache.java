/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.cache;

public interface ICache {
    void put(String key, Object value);

    Object get(String key);

    void remove(String key);
}
