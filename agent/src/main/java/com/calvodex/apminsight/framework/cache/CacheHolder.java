/*
 * Wraps one cached object with its key, a use count starting at 1, and a last-access time set at
 * construction. Only getCacheAndUpdateStats updates these stats, so reads through getCachedObject
 * are not counted.
 */
package com.calvodex.apminsight.framework.cache;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CacheHolder {

	private final AtomicInteger useCount = new AtomicInteger(1);
	private final AtomicLong lastAccessTime = new AtomicLong(System.currentTimeMillis());

	final String cacheKey;
	final Object cachedObj;

	public CacheHolder(String cacheKey, Object objToCache) {
		this.cacheKey = cacheKey;
		this.cachedObj = objToCache;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public Object getCachedObject() {
		return cachedObj;
	}

	public int getUseCount() {
		return useCount.intValue();
	}

	public long getLastAccessTime() {
		return lastAccessTime.longValue();
	}

	/**
	 * The count and the time are updated in two separate atomic steps, so a concurrent reader may
	 * see the new count with the old time.
	 */
	public Object getCacheAndUpdateStats() {
		useCount.incrementAndGet();
		lastAccessTime.set(System.currentTimeMillis());
		return cachedObj;
	}

}
