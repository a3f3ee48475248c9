/*
 * Keeps one cached spool-file timestamp per monitor id in the shared enterprise-app cache. Date
 * values are copied on the way in and on the way out, so no caller holds the cached instance.
 * Passing null removes the entry instead of storing null.
 */
package com.adventnet.server.as400.util;

import com.calvodex.eum.enterpriseapp.cache.EnterpriseAppCacheUtil;

import java.util.Date;

public final class AS400CacheUtil {

    private AS400CacheUtil() { }

    private static final String SPOOL_LAST_TIME = "AS400_SPOOL_LAST_TIME";

    public static Date getLastSpoolFileTime(String mid) {
        Date cached = (Date) EnterpriseAppCacheUtil.get(mid, SPOOL_LAST_TIME);
        // Date is mutable, so returning a copy keeps a caller's edits out of the cache.
        return cached == null ? null : new Date(cached.getTime());
    }

    /**
     * Stores the given time. Passing {@code null} removes the entry.
     */
    public static void updateLastSpoolFileTime(String mid, Date time) {
        if (time == null) {
            EnterpriseAppCacheUtil.invalidate(mid, SPOOL_LAST_TIME);
            return;
        }
        EnterpriseAppCacheUtil.put(mid, SPOOL_LAST_TIME, new Date(time.getTime()));
    }

    /**
     * Clears only the per-monitor {@code AS400_SPOOL_LAST_TIME} entry, leaving
     * other cached values intact.
     */
    public static void clearLastSpoolFileTime(String mid) {
        EnterpriseAppCacheUtil.invalidate(mid, SPOOL_LAST_TIME);
    }

    /**
     * Calls the one-argument invalidate with only mid, whereas clearLastSpoolFileTime also names
     * the spool key.
     */
    public static void clearCache(String mid) {
        EnterpriseAppCacheUtil.invalidate(mid);
    }
}
