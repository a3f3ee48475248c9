/*
 * Keeps a map shared across threads that is emptied all at once, not entry by entry, after the
 * clear interval has passed (default one hour, in milliseconds). The check runs only inside get,
 * so put never triggers a clear.
 */
package com.calvodex.eum.vmware.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Cache<K, V> {
    private final AtomicLong cacheClearedAt = new AtomicLong(System.currentTimeMillis());
    private final ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<>();
    private long cacheClearInterval = TimeUnit.HOURS.toMillis(1L);

    public Cache() {
    }

    public Cache(long cacheClearInterval) {
        this.cacheClearInterval = cacheClearInterval;
    }

    public V get(K key) {
        checkAndClearCache();
        return cache.get(key);
    }

    public void put(K key, V values) {
        // Null values are skipped because ConcurrentHashMap rejects them with a
        // NullPointerException.
        if (values != null)
            cache.put(key, values);
    }

    private void checkAndClearCache() {
        // With an interval of 60000, any get at least 60000 ms after the last clear resets the
        // timestamp and drops every entry, including entries put moments before.
        if (System.currentTimeMillis() - cacheClearedAt.longValue() >= cacheClearInterval) {
            cacheClearedAt.set(System.currentTimeMillis());
            cache.clear();
        }
    }
}
