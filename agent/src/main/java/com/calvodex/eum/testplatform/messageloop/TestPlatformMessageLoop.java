package com.calvodex.eum.testplatform.messageloop;

import com.calvodex.eum.util.EUMLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the thread pool of every test platform run that is in progress, keyed by test id and test
 * time, so a run can be cancelled while its checks are still running.
 */
public class TestPlatformMessageLoop {

	private static final String MODULE = "AGENT";

	private static final TestPlatformMessageLoop INSTANCE = new TestPlatformMessageLoop();

	private final Map<String, ExecutorService> runningTests = new ConcurrentHashMap<>();

	private TestPlatformMessageLoop() {
	}

	public static TestPlatformMessageLoop getInstance() {
		return INSTANCE;
	}

	public ExecutorService createThreadPool(long testId, long testTime, int threadCount) {
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadCount));
		runningTests.put(getKey(testId, testTime), pool);
		return pool;
	}

	public void removeThreadPool(long testId, long testTime) {
		ExecutorService pool = runningTests.remove(getKey(testId, testTime));
		if (pool != null) {
			pool.shutdown();
		}
	}

	/**
	 * Stops the checks of the run that are still running or waiting.
	 */
	public void cancelThreadPool(long testId, long testTime) {
		ExecutorService pool = runningTests.remove(getKey(testId, testTime));
		if (pool != null) {
			pool.shutdownNow();
			EUMLog.log(MODULE, "[ TestPlatform ] Test " + testId + " at " + testTime + " cancelled");
		} else {
			EUMLog.log(MODULE, "[ TestPlatform ] Test " + testId + " at " + testTime + " is not running");
		}
	}

	private static String getKey(long testId, long testTime) {
		return testId + "_" + testTime;
	}
}
