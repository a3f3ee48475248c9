package com.calvodex.eum.agent.util;

/**
 * Intervals of the poller's own housekeeping tasks, in milliseconds.
 */
public class OnPremisePollerConfig
{
	private static final long STATUS_UPDATE_INTERVAL = 60 * 1000L;

	private static final long TEMP_FILE_PURGE_INTERVAL = 60 * 60 * 1000L;

	// Temp files older than one day are purged
	private static final long TEMP_FILE_PURGE_THRESHOLD = 24 * 60 * 60 * 1000L;

	public static long getStatusUpdateInterval()
	{
		return STATUS_UPDATE_INTERVAL;
	}

	public static long getTempFilePurgeInterval()
	{
		return TEMP_FILE_PURGE_INTERVAL;
	}

	public static long getTempFilePurgeThreshhold()
	{
		return TEMP_FILE_PURGE_THRESHOLD;
	}
}
