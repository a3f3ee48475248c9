/*
 * Keeps a process-wide, in-memory map of lookup results keyed by hostname and record type, each
 * stored with an absolute expiry time in milliseconds. put turns a TTL into that expiry, and get
 * returns a result only while it has not expired. Stale entries are removed only when get reads
 * them.
 */
package com.calvodex.eum.dns.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DNSCache {

    private static final Map<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
    private static final long DEFAULT_NEGATIVE_TTL_SEC = 60;

    private static String getKey(String hostname, int type) {
        // Joins name and type, so hostname "example.com" with type 1 becomes key "example.com:1".
        return hostname + ":" + type;
    }

    /**
     * Retrieves a lookup result from the cache.
     */
    public static LookupResult get(String hostname, int type) {
        String key = getKey(hostname, type);
        CacheEntry entry = CACHE.get(key);

        if (entry != null) {
            // The check is inclusive, so an entry still counts as valid at exactly its expiry
            // millisecond.
            if (System.currentTimeMillis() <= entry.expiryTime) {
                return entry.lookupResult;
            } else {
                CACHE.remove(key); // Evict expired entry
            }
        }
        // A miss and an expired entry both give null, so callers cannot tell them apart.
        return null;
    }

    /**
     * Stores a lookup result in the cache with a specific TTL.
     */
    public static void put(String hostname, int type, LookupResult lookupResult, long ttlSeconds) {
        // A zero or negative TTL falls back to 60 seconds, so a TTL of 0 gives an expiry of now
        // plus 60000 ms.
        if (ttlSeconds <= 0) {
            ttlSeconds = DEFAULT_NEGATIVE_TTL_SEC;
        }

        long expiryTime = System.currentTimeMillis() + (ttlSeconds * 1000L);
        String key = getKey(hostname, type);
        CacheEntry entry = new CacheEntry(lookupResult, expiryTime);
        // Replaces any earlier entry stored under the same hostname and type.
        CACHE.put(key, entry);
    }


    private static class CacheEntry {
        final LookupResult lookupResult;
        final long expiryTime;

        CacheEntry(LookupResult lookupResult, long expiryTime) {
            this.lookupResult = lookupResult;
            this.expiryTime = expiryTime;
        }
    }
}
