package com.calvodex.eum.vservers.discovery;

import com.calvodex.eum.vservers.util.VMWareConfigUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Lets one discovery per key run every VMWARE_DISCOVERY_FREQUENCY minutes (vmware_monitoring.conf).
 */
class DiscoveryRequestSentCache {

	private static final ConcurrentHashMap<String, Long> KEY_VS_LAST_SENT_TIME = new ConcurrentHashMap<String, Long>();

	/**
	 * True, and the time is noted, when no discovery for the key was started within the interval.
	 */
	static synchronized boolean isDiscoveryRequestNeedToBeSent(String key) {
		long now = System.currentTimeMillis();
		Long lastSentTime = KEY_VS_LAST_SENT_TIME.get(key);
		if (lastSentTime != null && now - lastSentTime < TimeUnit.MINUTES.toMillis(VMWareConfigUtil.getVmwareDiscoverytaskFrequency())) {
			return false;
		}
		KEY_VS_LAST_SENT_TIME.put(key, now);
		return true;
	}
}
