package com.calvodex.eum.datacollection.logger;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

/**
 * Gathers the log lines of one data collection on its own thread and writes them to the module's
 * log as one block when the collection ends, so that the lines of collections running in parallel
 * do not interleave. A line logged on a thread that has no collection open goes to the VMWARE log
 * at once.
 */
public class ThreadLocalLogger {

	private static final String DEFAULT_MODULE = "VMWARE";
	private static final ThreadLocal<ThreadLocalLogger> LOGGER = new ThreadLocal<ThreadLocalLogger>();

	private final String module;
	private final String logKey;
	private final StringBuilder lines = new StringBuilder();

	private ThreadLocalLogger(String module, String logKey) {
		this.module = module;
		this.logKey = logKey;
	}

	/**
	 * Opens the collection of this thread; lines of an earlier collection not yet flushed are
	 * written first.
	 */
	public static void initializeLogger(String module, String monitorKey, long collectionTime, String monitorType) {
		printAndFlushLogger();
		LOGGER.set(new ThreadLocalLogger(module, "[" + monitorKey + "_" + monitorType + "_" + collectionTime + "]"));
	}

	/**
	 * The key of the collection open on this thread, e.g. "[123_VMWAREESX_1700000000000]", or an
	 * empty string.
	 */
	public static String getLogKey() {
		ThreadLocalLogger logger = LOGGER.get();
		return logger == null ? "" : logger.logKey;
	}

	public static void log(String message) {
		ThreadLocalLogger logger = LOGGER.get();
		if (logger == null) {
			EUMLog.log(DEFAULT_MODULE, message);
		} else {
			logger.lines.append(logger.logKey).append(' ').append(message).append('\n');
		}
	}

	public static void log(StringBuilder message) {
		log(message.toString());
	}

	public static void log(String message, Throwable throwable) {
		log(message, throwable, true);
	}

	public static void log(StringBuilder message, Throwable throwable) {
		log(message.toString(), throwable, true);
	}

	public static void log(String message, Throwable throwable, boolean printStackTrace) {
		log(message + " : " + (printStackTrace ? Util.getStackTrace(throwable) : String.valueOf(throwable)));
	}

	public static void log(StringBuilder message, Throwable throwable, boolean printStackTrace) {
		log(message.toString(), throwable, printStackTrace);
	}

	/**
	 * Writes the gathered lines to the module's log and closes the collection of this thread.
	 */
	public static void printAndFlushLogger() {
		ThreadLocalLogger logger = LOGGER.get();
		if (logger != null) {
			LOGGER.remove();
			if (logger.lines.length() > 0) {
				EUMLog.log(logger.module, logger.lines.toString());
			}
		}
	}
}
