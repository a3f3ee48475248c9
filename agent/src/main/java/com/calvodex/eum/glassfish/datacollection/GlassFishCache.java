/*
 * Keeps one process-wide Guava cache of arbitrary values keyed by string, holding at most 1000
 * entries and dropping each 60 minutes after its last write; every method is static and shares it.
 */
package com.calvodex.eum.glassfish.datacollection;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class GlassFishCache {

    private static final int MAX_CACHE_SIZE = 1000;
    private static final int EXPIRE_AFTER_WRITE_MINUTES = 60;

    private static final Cache<String, Object> CACHE;

    static {
        CACHE = CacheBuilder.newBuilder()
                .maximumSize(MAX_CACHE_SIZE)
                .expireAfterWrite(EXPIRE_AFTER_WRITE_MINUTES, TimeUnit.MINUTES)
                .build();
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }

    /**
     * A miss, including an expired or evicted entry, returns Boolean.FALSE rather than null, so a
     * stored false cannot be told apart from no entry.
     */
    public static Object get(String key) {
        Object value = CACHE.getIfPresent(key);

        if (value == null) {
            return false;
        }

        return value;
    }

    public static void invalidate(String key) {
        CACHE.invalidate(key);
    }

    public static void invalidateAll() {
        CACHE.invalidateAll();
    }
}
