package com.calvodex.eum.vservers.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The monitors whose tasks and events are collected in the background, and the last result of
 * each.
 */
public class VMwareTaskAndEventsKeyManager {

	public static final Map<VMwareTaskAndEventsKey, VMwareTaskAndEventsConfigurationBean> TASKANDEVENTS_KEYVSCONFIG = new ConcurrentHashMap<>();
	/**
	 * A failed or timed-out collection stores null, so this map must accept null values.
	 */
	public static final Map<VMwareTaskAndEventsKey, HashMap<String, String>> TASKANDEVENTS_KEYVSRESULTS = Collections.synchronizedMap(new HashMap<>());
}
