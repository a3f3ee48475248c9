/*
 * Loads a Nutanix utility class by reflection when this class initialises, storing its
 * JSON-fetching method and several API path constants in static fields for NutanixDiscovery to
 * use. Each lookup is attempted in turn, and any Throwable is printed and swallowed, so a failure
 * leaves that field and every later one null. The class also provides valueFromNestedKey, a
 * null-returning walk through nested JSONObjects.
 */
package com.calvodex.eum.vservers.discovery;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class DiscoveryUtil {

	/**
	 * Regex alternation used with String.matches in DiscoveryTask to flag Nutanix monitor types.
	 */
	public static final String NUTANIX_MONITORTYPES = "NUTANIX_CLUSTER|NUTANIX_HOST|NUTANIX_VM|NUTANIX_STORAGECONTAINER|NUTANIX_STORAGEPOOL|NUTANIX_DISK";

	public static Class nutanixUtilClass;
	public static Method nutanixUtilGetJsonFromApiResponseMethod;
	public static String nutanixUtilGetHostsApi;
	public static String nutanixUtilGetVmsApi;
	public static String nutanixUtilGetStorageContainersApi;
	public static String nutanixUtilGetVmsConfigApiV4;
	public static String nutanixUtilGetClusterConfigApiV4;
	public static String nutanixUtilGetStorageContainersConfigApiV4;

	static {
		// Catching Throwable keeps the class from failing to initialise when the utility class is
		// absent; callers then see null fields.
		try {
			nutanixUtilClass = Class.forName("com.site24x7.probe.nutanix.util.NutanixUtil");
			// The reflected method takes five Strings, passed by NutanixDiscovery.getApiResponse
			// as host, port, user name, password and API path.
			nutanixUtilGetJsonFromApiResponseMethod = nutanixUtilClass.getMethod(
					"getJsonFromApiResponse", new Class[] { String.class, String.class, String.class, String.class, String.class });
			// get(null) reads a static field, so each constant is read without creating an
			// instance.
			nutanixUtilGetHostsApi = (String) nutanixUtilClass.getDeclaredField("API_GET_HOSTS").get(null);
			nutanixUtilGetVmsApi = (String) nutanixUtilClass.getDeclaredField("API_GET_VMS").get(null);
			nutanixUtilGetStorageContainersApi = (String) nutanixUtilClass.getDeclaredField("API_GET_STORAGE_CONTAINERS").get(null);
			nutanixUtilGetVmsConfigApiV4 = (String) nutanixUtilClass.getDeclaredField("API_V4_GET_VM_CONFIG").get(null);
			nutanixUtilGetClusterConfigApiV4 = (String) nutanixUtilClass.getDeclaredField("API_V4_GET_CLUSTER_CONFIG").get(null);
			nutanixUtilGetStorageContainersConfigApiV4 = (String) nutanixUtilClass.getDeclaredField("API_V4_GET_STORAGE_CONTAINER_CONFIG").get(null);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private DiscoveryUtil() {
		// Throwing here prevents instantiation even through reflection.
		throw new AssertionError();
	}

	public static Object valueFromNestedKey(JSONObject jObj, String... keys) {

		Object current = jObj;
		for (int i = 0; i < keys.length; i++) {
			if( ! (current instanceof JSONObject) ) {
				return null;
			}
			
			JSONObject currentjson = (JSONObject) current; 
			if( !currentjson.has(keys[i])) {
				return null;
			}

			if(i == keys.length -1) {
				return currentjson.get(keys[i]);
			}
			else {
				current = currentjson.get(keys[i]);
			}
		}

		return current;
	}

}
