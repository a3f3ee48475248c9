package com.calvodex.eum.util;

public class MonitorsUtil
{
	/**
	 * Key of a monitor's task: app_locid_host_port_mt_mid, e.g. "s24x7+_AG1___PORT_1001" for
	 * app "s24x7+", location AG1 and no host or port.
	 */
	public static String constructMonitorKey(String app, String locid, String host, String port, String mt, String mid)
	{
		return app + "_" + locid + "_" + host + "_" + port + "_" + mt + "_" + mid;
	}

	// Configuration values the data center sends URL-encoded
	public static boolean isDecodingRequired(String key)
	{
		return "CHILD_IDS".equalsIgnoreCase(key);
	}
}
