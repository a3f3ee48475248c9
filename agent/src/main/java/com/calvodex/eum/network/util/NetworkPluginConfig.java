package com.calvodex.eum.network.util;

import java.util.concurrent.ScheduledFuture;

/**
 * Process-wide static state for the network plugin. It holds at most one heartbeat task at a time.
 */
public class NetworkPluginConfig {

	/**
	 * Holds the instance of the Plugin HeartBeat Task.
	 */
	private static ScheduledFuture<?> pluginHeartBeatTask = null;

	/**
	 * This method returns the instance of the Plugin HeartBeat Task.
	 *
	 * @return ScheduledFuture<?>
	 */
	public static ScheduledFuture<?> getPluginHeartBeatTask() {
		return pluginHeartBeatTask;
	}

	/**
	 * This method will be used to set the HeartBeat task to understand the status of the Network Plugin.
	 * Any previously set task is cancelled first; a null task is ignored.
	 *
	 * @param task the new heart beat task
	 */
	public static void setPluginHeartBeatTask(ScheduledFuture<?> task) {
		if (task != null) {
			// Cancelling first stops the replaced task from running alongside the new one.
			cancelPluginHeartBeatTask();
			NetworkPluginConfig.pluginHeartBeatTask = task;
		}
	}

	/**
	 * This method will be used to cancel the heart beat task
	 */
	public static void cancelPluginHeartBeatTask() {
		if (pluginHeartBeatTask != null) {
			// false lets a run already in progress finish rather than interrupting it, for example
			// during the heartbeat's restart wait.
			pluginHeartBeatTask.cancel(false);
			pluginHeartBeatTask = null;
		}
	}

	/**
	 * Holds network plugin version
	 */
	public static String networkPluginVersion = "-";

	/**
	 * Sets network plugin version
	 *
	 * @param version network plugin version
	 */
	public static void setNetworkPluginVersion(String version)
	{
		networkPluginVersion = version;
	}

	/**
	 * Gets network plugin version
	 *
	 * @return network plugin version
	 */
	public static String getNetworkPluginVersion()
	{
		return networkPluginVersion;
	}
}
