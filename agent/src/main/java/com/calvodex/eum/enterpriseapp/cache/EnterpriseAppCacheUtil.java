package com.calvodex.eum.enterpriseapp.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide cache for Enterprise App monitor configuration using Guava Cache.
 *
 * <p>Uses ConcurrentHashMap for thread-safe operations within monitor caches.
 *
 * <p>Features:
 * <ul>
 *   <li>Thread-safe explicit cache operations</li>
 *   <li>Automatic stale entry eviction</li>
 *   <li>Two-level cache structure (mid -> cacheKey -> value)</li>
 *   <li>No null values stored (prevents NPE)</li>
 * </ul>
 */
public final class EnterpriseAppCacheUtil {

    private static final EnterpriseAppLogger LOGGER = new EnterpriseAppLogger("EACU");

    // Default TTL in days (entries expire after last access).
    private static final long DEFAULT_TTL_DAYS = 1;

    // Two-level cache: MID -> (CacheKey -> Value)
    private static final Cache<String, ConcurrentHashMap<String, Object>> CACHE = CacheBuilder.newBuilder()
            .expireAfterAccess(DEFAULT_TTL_DAYS, TimeUnit.DAYS)
            .recordStats()
            .build();

    private EnterpriseAppCacheUtil() {}

    private static boolean hasInvalidKey(String mid, String subKey) {
        return mid == null || subKey == null;
    }

    /**
     * The cast is unchecked because the caller picks V. A wrong type fails with ClassCastException
     * at the caller's assignment, not here. Returns null for null keys or absent entries.
     */
    @SuppressWarnings("unchecked")
    public static <V> V get(String mid, String subKey) {
        if (hasInvalidKey(mid, subKey)) {
            return null;
        }
        // getIfPresent counts as an access, so reads extend the one-day lifetime of the whole
        // monitor entry, not just this subKey.
        ConcurrentHashMap<String, Object> monitorCache = CACHE.getIfPresent(mid);
        return monitorCache != null ? (V) monitorCache.get(subKey) : null;
    }

    public static void put(String mid, String subKey, Object value) {
        // Null values are dropped silently, so a null from get() always means absent.
        if (mid == null || subKey == null || value == null) {
            return;
        }

        // using compute for atomic get-or-create operation
        CACHE.asMap().compute(mid, (k, existing) -> {
            ConcurrentHashMap<String, Object> map = existing != null ? existing : new ConcurrentHashMap<>();
            map.put(subKey, value);
            return map;
        });
    }

    public static void invalidate(String mid, String subKey) {
        if (hasInvalidKey(mid, subKey)) {
            return;
        }

        // Removing the last subKey leaves an empty inner map until the mid expires or
        // invalidate(mid) runs.
        ConcurrentHashMap<String, Object> monitorCache = CACHE.getIfPresent(mid);
        if (monitorCache != null) {
            monitorCache.remove(subKey);
        }
    }

    public static void invalidate(String mid) {
        if (mid == null) {
            return;
        }
        CACHE.invalidate(mid);
    }

    public static void clearAll() {
        CACHE.invalidateAll();
    }

    /**
     * Counts monitors (outer entries), not subKeys. Guava reports an approximate count.
     */
    public static long size() {
        return CACHE.size();
    }

    public static CacheStats stats() {
        return CACHE.stats();
    }
}
