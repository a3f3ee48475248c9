/*
 * Holds named Cache instances in a static concurrent registry. The static block registers one
 * String-to-String[] cache under the host-IP key before any lookup, and an unknown name yields
 * null.
 */
package com.calvodex.eum.vmware.util;

import java.util.concurrent.ConcurrentHashMap;

public class CachedStorage {
    private static final ConcurrentHashMap<String, Cache> CACHED_STORAGE = new ConcurrentHashMap<>();

    static {
        putCache(CachedStorageConstants.ESX_HOST_IP_CACHE, new Cache<String, String[]>());
    }

    public static Cache getCache(String key) {
        return CACHED_STORAGE.get(key);
    }

    public static void putCache(String key, Cache cache) {
        if (cache != null)
            CACHED_STORAGE.put(key, cache);
    }
}
