package com.calvodex.apminsight.framework.common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ExecutorsUtil {

	private static ScheduledExecutorService singleThreadScheduledExecutor = null;

	private ExecutorsUtil() {
	}

	/**
	 * The one scheduler that the partition checks and the data purges share, made on first use.
	 */
	public static synchronized ScheduledExecutorService getSingleThreadScheduledExecutor() {
		if (singleThreadScheduledExecutor == null) {
			singleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor();
		}
		return singleThreadScheduledExecutor;
	}
}
