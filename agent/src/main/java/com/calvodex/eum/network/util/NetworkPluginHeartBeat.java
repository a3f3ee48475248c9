/*
 * Watches the network module as a Runnable. Other code registers, for each thread name, an
 * expected interval in seconds and the last report time in epoch milliseconds. When the
 * "OPMSERVER" module is present and any registered thread is stale or has no time, a run shuts the
 * module down if it is started, waits two minutes and starts it again. After maxAttempts restarts
 * it sends an error report, at most once, through a class loaded by name. All state is static and
 * shared by every instance, held in plain HashMaps with no locking.
 */
package com.calvodex.eum.network.util;

import com.calvodex.eum.agent.commframework.AbstractDataSender;
import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.TimerUtil;

import java.net.URLClassLoader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkPluginHeartBeat implements Runnable {

	/**
	 * Counts restart attempts across runs; nothing here resets it, so the limit applies for as
	 * long as the class stays loaded.
	 */
	private static int attempt = 1;
	private static int maxAttempts = 5;
	private static final String HEART_BEAT_THREAD_NAME = "NetworkModuleHeartBeatEnabled";
	/**
	 * Lets the report go out once, although sendPluginErrorMail runs again on every later
	 * unhealthy run.
	 */
	private static boolean isMailSent = false;
	private static String errorMsg = "";
	private static JSONObject mailObj = new JSONObject();

	private static HashMap<String, Integer> networkIntervalMap = new HashMap<>();
	private static HashMap<String, Long> networkThreadTimeMap = new HashMap<>();

	public static void setNetworkInterval(String key , int value) {

		networkIntervalMap.put(key, value);
	}

	public static Integer getNetworkIntervalValue(String key) {

		if (networkIntervalMap.containsKey(key)) {
			return networkIntervalMap.get(key);
		}
		return null;
	}

	public static void setNetworkThreadTime(String key , Long value) {

		networkThreadTimeMap.put(key, value);
	}

	public static Long getNetworkThreadTime(String key) {

		if (networkThreadTimeMap.containsKey(key)) {
			return networkThreadTimeMap.get(key);
		}
		return null;
	}

	/**
	 * Removes threads from both maps, so they no longer count toward the health check.
	 */
	public static void removeThreads(String... threads) {
		for (String thread: threads) {
			networkIntervalMap.remove(thread);
			networkThreadTimeMap.remove(thread);
		}
	}

	/**
	 * A thread is healthy only when it has both an interval and a time; a thread with an interval
	 * but no recorded time counts as unhealthy.
	 */
	private static boolean isThreadRunningProperly(String threadName) {
		if (networkIntervalMap.containsKey(threadName) && networkThreadTimeMap.containsKey(threadName)) {
			int threadInterval = networkIntervalMap.get(threadName);
			Long lastUpdateTime = networkThreadTimeMap.get(threadName);

			if (isTimeDifferenceValid(lastUpdateTime, threadInterval)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isTimeDifferenceValid(Long time, int interval) {

		if (time == null) {
			return false;
		}

		// With interval 60, a report 90 seconds old fails and one exactly 60 seconds old passes;
		// the integer division makes 60.9 seconds count as 60.
		if (getTimeDifference(time) > interval) {
			return false;
		}
		return true;
	}

	private static Long getTimeDifference(Long time) {
		// in second
		return (new Date().getTime() - time) / 1000;
	}

	private static boolean isNetworkModuleEnabled() {
		if (ObjectHolder.getModules().containsKey("OPMSERVER")) {
			return true;
		}
		return false;
	}

	private static boolean isNetworkModuleStarted() {
		return Starter.getNetworkModuleController().isStarted();
	}

	/**
	 * Iterates only the interval keys, so threads with just a time are ignored; an empty map
	 * returns true, and run then treats the module as running.
	 */
	private static boolean isNetworkModuleRunning() {
		for (Map.Entry<String, Integer> entry: networkIntervalMap.entrySet()) {
			String threadName = entry.getKey();
			if (!isThreadRunningProperly(threadName)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void run() {
		try {
			if (!isNetworkModuleEnabled()) {
				return;
			}
			if (isNetworkModuleRunning()) {
				EUMLog.log("NETWORK", "[PluginHeartBeat] : Network Plugin is running.....");
				return;
			}

			if (attempt <= maxAttempts) {

				// attempt++ increments after the comparison above, so attempts 1 through 5 each
				// restart the module.
				EUMLog.log("NETWORK", "[PluginHeartBeat] : NetworkModule is not running properly. Restart attempt : " + attempt++);

				printErrorInfoLog();

				if (isNetworkModuleStarted()) {
					EUMLog.log("NETWORK", "[PluginHeartBeat] : Stopping the module.....");
					Starter.getNetworkModuleController().shutDown();
				}

				// Blocks the thread running this task for two minutes between shutDown and
				// startServer.
				TimerUtil.sleep(120000);

				EUMLog.log("NETWORK", "[PluginHeartBeat] : Starting the module.....");
				// Passes a one-element array whose only element is null.
				Starter.getNetworkModuleController().startServer(new String[1]);
			}

			else {
				sendPluginErrorMail();
			}

		}
		catch(Throwable e) {
			EUMLog.log("NETWORK", "[PluginHeartBeat] : Exception in PluginHeartBeat : " + isThreadRunningProperly(HEART_BEAT_THREAD_NAME));
			e.printStackTrace();
		}
	}

	private static void printErrorInfoLog() {
		for (Map.Entry<String, Integer> entry: networkIntervalMap.entrySet()) {
			String threadName = entry.getKey();
			boolean result = isThreadRunningProperly(threadName);
			EUMLog.log("NETWORK", "[PluginHeartBeat] : " + threadName + " : " + result);
		}
	}

	private static void sendPluginErrorMail() {
		EUMLog.log("NETWORK", "[PluginHeartBeat] : Maximum attempt limit reached. Module will not be re-started.");
		printErrorInfoLog();

		// Rebuilt on every call with <br> separators, one line per registered thread showing its
		// health.
		errorMsg = "PluginHeartBeat - Network Plugin is not running properly. Max re-tries reached. <br>";
		for (Map.Entry<String, Integer> entry: networkIntervalMap.entrySet()) {
			String threadName = entry.getKey();
			boolean result = isThreadRunningProperly(threadName);
			errorMsg += threadName + " : " + result + "<br>"; 
		}

		if (!isMailSent) {
			sendMailToNetworkDevelopers("PluginHeartBeat Max Attempts Reached", errorMsg);
		}

		isMailSent = true;
	}

	/** 
	 * Sends the error mail to the Network Developers through NetworkMessageSender, using operation 5.
	 */
	private static void sendMailToNetworkDevelopers(String subject,String errorMsg)
	{
		try {
			// mailObj is static and reused, so each call overwrites the same three keys.
			mailObj.put("operation", 5);
			mailObj.put("content", errorMsg);
			mailObj.put("subject", "Network Admin Actions - "+subject);
		}
		catch(Exception e) {
			EUMLog.log("NETWORK", "[PluginHeartBeat] : Exception while constructing mail object in PluginHeartBeat : "+mailObj);
			e.printStackTrace();
		}

		try {
			ObjectHolder.getInstance();
			URLClassLoader ucl = ObjectHolder.getUrlClassLoader();

			// The sender is loaded by name through ObjectHolder's class loader, built from its
			// String constructor with the JSON text, and run on this thread. Any Throwable is
			// caught and logged.
			Class msgSenderClass = ucl.loadClass("com.site24x7.probe.network.datacollection.NetworkMessageSender");
			Class[] cArg = new Class[1];
			cArg[0] = String.class;
			AbstractDataSender msgSender = (AbstractDataSender) msgSenderClass.getDeclaredConstructor(cArg).newInstance(mailObj.toString());
			msgSender.run();
			EUMLog.log("NETWORK", "[PluginHeartBeat] : Mail sent to Network Developers : "+mailObj);
		}
		catch(Throwable th)
		{
			EUMLog.log("NETWORK", "[PluginHeartBeat] : Exception while sending mail : "+mailObj);
			th.printStackTrace();
		}
	}


}
