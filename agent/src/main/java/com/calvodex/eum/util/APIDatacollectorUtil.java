package com.calvodex.eum.util;

import com.calvodex.eum.url.datacollection.URLDataCollector;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the monitors that read a REST API over HTTP: the base URL, one GET through the URL
 * data collector, and typed reads of JSON values that give a default (0, "", an empty object or
 * array) when the key is missing or holds another type.
 */
public class APIDatacollectorUtil {

	/**
	 * protocol://HostName:Port, https when the ssl property is "true".
	 */
	public static String getHostPortURL(Properties props) {
		String hostName = (String) props.get("HostName");
		int port = Integer.parseInt((String) props.get("Port"));
		String protocol = "http";
		if (props.get("ssl") != null && props.get("ssl").toString().equalsIgnoreCase("true")) {
			protocol = "https";
		}
		return protocol + "://" + hostName + ":" + port;
	}

	/**
	 * Runs the request described by config (URL data collector keys) and returns the body on 200,
	 * "" otherwise.
	 */
	public static String getRestAPIResult(Hashtable config) {
		URLDataCollector urlDC = new URLDataCollector();
		HashMap hm = urlDC.startDatacollection(config);
		if (hm == null || hm.get("responsecode") == null || !"200".equals(hm.get("responsecode").toString())) {
			// passwords are left out of the logged configuration
			Hashtable loggedConfig = new Hashtable(config);
			loggedConfig.remove("ps");
			loggedConfig.remove("proxyPassword");
			EUMLog.log("APIDatacollectorUtil: getRestAPIResult(): config : " + loggedConfig + " hm: " + hm);
			return "";
		}
		return (String) hm.get("htmlresponse");
	}

	public static JSONObject getJsonObjectfromJSON(JSONObject json, String key) {
		JSONObject value = json.optJSONObject(key);
		return value != null ? value : new JSONObject();
	}

	public static JSONArray getJsonArrayfromJSON(JSONObject json, String key) {
		JSONArray value = json.optJSONArray(key);
		return value != null ? value : new JSONArray();
	}

	public static long getLongfromJSON(JSONObject json, String key) {
		return json.optLong(key, 0L);
	}

	public static int getIntfromJSON(JSONObject json, String key) {
		return json.optInt(key, 0);
	}

	public static double getDoublefromJSON(JSONObject json, String key) {
		return json.optDouble(key, 0.0);
	}

	public static float getFloatfromJSON(JSONObject json, String key) {
		return json.optFloat(key, 0.0F);
	}

	public static String getStringfromJSON(JSONObject json, String key) {
		return json.optString(key, "");
	}
}
