package com.calvodex.eum.vservers.discovery;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys of the discoveries running now.
 */
class RunningThreadsCache {

	private static final Set<String> RUNNING_THREADS = ConcurrentHashMap.newKeySet();

	static boolean isAlreadyRunningThread(String key) {
		return RUNNING_THREADS.contains(key);
	}

	static void addRunningThread(String key) {
		RUNNING_THREADS.add(key);
	}

	static void removeRunningThread(String key) {
		RUNNING_THREADS.remove(key);
	}
}
