package com.calvodex.eum.agent.commframework.poller;

import com.calvodex.eum.discovery.EumAgentDiscovery;
import com.calvodex.eum.util.EUMLog;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the poller's deep discovery asked for by the server (the same discovery as the agent's
 * /deep_discovery request) on its own thread, one at a time, and posts the result to the poller
 * receiver.
 */
public class DeepDiscoveryTask implements Runnable {

	private volatile Thread discoverJob;
	private static DeepDiscoveryTask instance = new DeepDiscoveryTask();
	private JSONObject configProps;

	private DeepDiscoveryTask() {
	}

	public static DeepDiscoveryTask getInstance() {
		return instance;
	}

	private void clearTask() {
		discoverJob = null;
	}

	public Boolean isTaskRunning() {
		return discoverJob != null;
	}

	/**
	 * A call while a job runs is only logged; its props are dropped.
	 */
	public synchronized void beginTask(JSONObject props) throws Exception {
		if (discoverJob == null) {
			discoverJob = new Thread(getInstance());
			this.configProps = props;
			discoverJob.start();
			EUMLog.logDeepDiscovery("Starting new Thread. " + discoverJob.getName() + " Thread id : " + discoverJob.getId());
		} else {
			EUMLog.logDeepDiscovery(discoverJob.getName() + " is already running: " + discoverJob.getId());
		}
	}

	@Override
	public void run() {
		try {
			EUMLog.logDeepDiscovery(getClass().getName() + " => CONFIG : " + configProps);
			Hashtable config = new Hashtable();
			config.putAll(configProps.toMap());
			EumAgentDiscovery eumAgentDiscovery = new EumAgentDiscovery();
			eumAgentDiscovery.setProps(config);
			List<Properties> result = eumAgentDiscovery.discoverUrl();
			EUMLog.logDeepDiscovery(getClass().getName() + " => RESULT : " + result);
			if (result != null && !result.isEmpty()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("RESULT", new JSONArray(result));
				new PollerDeepDiscoveryDataSender(jsonObject).run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clearTask();
		}
	}
}
