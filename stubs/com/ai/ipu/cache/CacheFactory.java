/* Stand-in for the maker's library (not shipped with this project): own code with only the members this project calls. */
package com.ai.ipu.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory caches: one map per cache name, the same cache for the same name, whatever its type.
 */
public class CacheFactory {
    public enum CacheType {
        wadeMem
    }

    private static final ConcurrentMap<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    /**
     * Whether a cache of that name has been set up.
     */
    public static boolean isIpuCache(String cacheName) {
        return caches.containsKey(cacheName);
    }

    public static ICache getCache(CacheType cacheType, String cacheName) {
        return getCache(cacheName);
    }

    public static ICache getCache(String cacheName) {
        return caches.computeIfAbsent(cacheName, name -> new MemCache());
    }

    private static class MemCache implements ICache {
        private final ConcurrentMap<String, Object> values = new ConcurrentHashMap<String, Object>();

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
