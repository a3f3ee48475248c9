package com.calvodex.eum.vservers.vdi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers failed script runs per argument string. After MAX_EXCEPTION_COUNT failures in a row
 * the last failed response is handed out instead of running the script again, until
 * EXCEPTION_HOLD_TIME has passed since the last failure; then the script is tried once more. A
 * successful run removes the entry.
 */
public class ScriptExecutionCache {

	private static final int MAX_EXCEPTION_COUNT = 3;

	private static final long EXCEPTION_HOLD_TIME = 10 * 60 * 1000L;

	private static final Map<String, ExceptionEntry> EXCEPTION_CACHE = new ConcurrentHashMap<String, ExceptionEntry>();

	private static class ExceptionEntry {
		private int count;
		private long lastFailureTime;
		private ScriptResponseBean response;
	}

	public static boolean isExceptionLimitReached(String params) {
		ExceptionEntry entry = EXCEPTION_CACHE.get(params);
		if (entry == null) {
			return false;
		}
		synchronized (entry) {
			return entry.count >= MAX_EXCEPTION_COUNT && (System.currentTimeMillis() - entry.lastFailureTime) < EXCEPTION_HOLD_TIME;
		}
	}

	public static ScriptResponseBean getExceptionResponse(String params) {
		ExceptionEntry entry = EXCEPTION_CACHE.get(params);
		if (entry == null) {
			return null;
		}
		synchronized (entry) {
			return entry.response;
		}
	}

	public static void addToExceptionCache(String params, ScriptResponseBean response) {
		ExceptionEntry entry = EXCEPTION_CACHE.computeIfAbsent(params, key -> new ExceptionEntry());
		synchronized (entry) {
			entry.count++;
			entry.lastFailureTime = System.currentTimeMillis();
			entry.response = response;
		}
	}

	public static void removeFromExceptionCache(String params) {
		EXCEPTION_CACHE.remove(params);
	}
}
