package com.calvodex.eum.docker.datacollection;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Docker Engine API paths and the parsing of its JSON answers into DC attributes.
 */
public class DockerUtil {

	/**
	 * The client certificates (PKCS12) named by clientCertName are kept with the other monitor
	 * certificates.
	 */
	public static final String CLIENT_CERTIFICATE_DIRECTORY = Constants.CERTIFICATE_DIRECTORY;

	/**
	 * Entity types and attributes that a container discovery filter may name.
	 */
	public static final Map<String, List<String>> discoveryAttributes = new HashMap<String, List<String>>();

	private static final Map<String, String> QUERY_STRINGS = new HashMap<String, String>();

	static {
		discoveryAttributes.put("CONTAINER", Arrays.asList("CONTAINER_NAME", "CONTAINER_IMAGE", "CONTAINER_STATE"));

		QUERY_STRINGS.put("PING", "/_ping");
		QUERY_STRINGS.put("CONTAINERS_ALL", "/containers/json?all=1");
		QUERY_STRINGS.put("INFO", "/info");
		QUERY_STRINGS.put("VERSION", "/version");
		QUERY_STRINGS.put("CONTAINER_STATISTICS", "/containers/<ContainerId>/stats?stream=false");
		QUERY_STRINGS.put("CONTAINER_INSPECT", "/containers/<ContainerId>/json");
	}

	/**
	 * The API path for the key; container paths hold the placeholder &lt;ContainerId&gt;.
	 */
	public static String getQueryString(String key) {
		return QUERY_STRINGS.get(key);
	}

	/**
	 * Adds the values of one API answer to dcAttributeMap: INFO and VERSION copy their top-level
	 * values, CONTAINER_CONF (the inspect answer) the container's state and configuration,
	 * CONTAINER_STATISTICS its usage. An empty or unparsable answer adds nothing.
	 */
	public static void appendValues(String key, String jsonResponse, Hashtable<String, String> dcAttributeMap) {
		if (jsonResponse == null || jsonResponse.trim().equals("")) {
			return;
		}
		try {
			JSONObject json = new JSONObject(jsonResponse);
			if ("INFO".equals(key) || "VERSION".equals(key)) {
				appendScalarValues(json, dcAttributeMap);
			} else if ("CONTAINER_CONF".equals(key)) {
				appendContainerConf(json, dcAttributeMap);
			} else if ("CONTAINER_STATISTICS".equals(key)) {
				appendContainerStatistics(json, dcAttributeMap);
			}
		} catch (JSONException e) {
			EUMLog.log("DEBUG", "DockerUtil could not parse the " + key + " response :: " + e.getMessage());
		}
	}

	private static void appendScalarValues(JSONObject json, Hashtable<String, String> dcAttributeMap) {
		for (String name : json.keySet()) {
			Object value = json.get(name);
			if (!(value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL)) {
				dcAttributeMap.put(name, String.valueOf(value));
			}
		}
	}

	private static void appendContainerConf(JSONObject json, Hashtable<String, String> dcAttributeMap) {
		JSONObject state = json.optJSONObject("State");
		if (state != null) {
			dcAttributeMap.put("State", getContainerState(state));
			if (state.has("ExitCode")) {
				dcAttributeMap.put("ExitCode", String.valueOf(state.get("ExitCode")));
			}
			dcAttributeMap.put("Error", state.optString("Error", ""));
			dcAttributeMap.put("StartedAt", state.optString("StartedAt", ""));
			dcAttributeMap.put("FinishedAt", state.optString("FinishedAt", ""));
		}
		// "/web" is the container web
		String name = json.optString("Name", "");
		dcAttributeMap.put("Name", name.startsWith("/") ? name.substring(1) : name);
		dcAttributeMap.put("Created", json.optString("Created", ""));
		dcAttributeMap.put("RestartCount", String.valueOf(json.optLong("RestartCount", 0)));
		JSONObject config = json.optJSONObject("Config");
		if (config != null) {
			dcAttributeMap.put("Hostname", config.optString("Hostname", ""));
			dcAttributeMap.put("Image", config.optString("Image", ""));
		}
	}

	/**
	 * Running, Paused, Restarting, OOMKilled, Dead, the API's own status (Exited, Created, ...)
	 * with a capital first letter, or Unknown when an older API gives no status.
	 */
	private static String getContainerState(JSONObject state) {
		if (state.optBoolean("Running", false)) {
			if (state.optBoolean("Paused", false)) {
				return "Paused";
			}
			return state.optBoolean("Restarting", false) ? "Restarting" : "Running";
		}
		if (state.optBoolean("OOMKilled", false)) {
			return "OOMKilled";
		}
		if (state.optBoolean("Dead", false)) {
			return "Dead";
		}
		String status = state.optString("Status", "");
		if (status.equals("")) {
			return "Unknown";
		}
		return status.substring(0, 1).toUpperCase() + status.substring(1);
	}

	private static void appendContainerStatistics(JSONObject json, Hashtable<String, String> dcAttributeMap) {
		JSONObject cpuStats = json.optJSONObject("cpu_stats");
		JSONObject preCpuStats = json.optJSONObject("precpu_stats");
		if (cpuStats != null) {
			JSONObject cpuUsage = cpuStats.optJSONObject("cpu_usage");
			long processorCount = cpuStats.optLong("online_cpus", 0);
			if (processorCount == 0 && cpuUsage != null && cpuUsage.optJSONArray("percpu_usage") != null) {
				processorCount = cpuUsage.optJSONArray("percpu_usage").length();
			}
			if (processorCount > 0) {
				dcAttributeMap.put("ProcessorCount", String.valueOf(processorCount));
			}
			if (cpuUsage != null && preCpuStats != null && preCpuStats.optJSONObject("cpu_usage") != null) {
				// the share of the host's CPU time used since the previous sample, scaled to the
				// processors: 100 per fully used processor
				double cpuDelta = cpuUsage.optDouble("total_usage", 0) - preCpuStats.optJSONObject("cpu_usage").optDouble("total_usage", 0);
				double systemDelta = cpuStats.optDouble("system_cpu_usage", 0) - preCpuStats.optDouble("system_cpu_usage", 0);
				double cpuPercent = 0;
				if (cpuDelta > 0 && systemDelta > 0) {
					cpuPercent = cpuDelta / systemDelta * Math.max(processorCount, 1) * 100;
				}
				dcAttributeMap.put("CPUUsage", round(cpuPercent));
			}
		}
		JSONObject memoryStats = json.optJSONObject("memory_stats");
		if (memoryStats != null && memoryStats.has("usage")) {
			long usage = memoryStats.optLong("usage", 0);
			long limit = memoryStats.optLong("limit", 0);
			dcAttributeMap.put("MemoryUsage", String.valueOf(usage));
			dcAttributeMap.put("MemoryLimit", String.valueOf(limit));
			if (limit > 0) {
				dcAttributeMap.put("MemoryUsagePercent", round(usage * 100.0 / limit));
			}
		}
		JSONObject networks = json.optJSONObject("networks");
		if (networks != null) {
			long rxBytes = 0, txBytes = 0;
			for (String network : networks.keySet()) {
				JSONObject networkStats = networks.getJSONObject(network);
				rxBytes += networkStats.optLong("rx_bytes", 0);
				txBytes += networkStats.optLong("tx_bytes", 0);
			}
			dcAttributeMap.put("NetworkRxBytes", String.valueOf(rxBytes));
			dcAttributeMap.put("NetworkTxBytes", String.valueOf(txBytes));
		}
		JSONObject blkioStats = json.optJSONObject("blkio_stats");
		if (blkioStats != null) {
			long readBytes = 0, writeBytes = 0;
			JSONArray ioServiceBytes = blkioStats.optJSONArray("io_service_bytes_recursive");
			if (ioServiceBytes != null) {
				for (int i = 0; i < ioServiceBytes.length(); i++) {
					JSONObject entry = ioServiceBytes.getJSONObject(i);
					String op = entry.optString("op", "");
					if (op.equalsIgnoreCase("Read")) {
						readBytes += entry.optLong("value", 0);
					} else if (op.equalsIgnoreCase("Write")) {
						writeBytes += entry.optLong("value", 0);
					}
				}
			}
			dcAttributeMap.put("BlockReadBytes", String.valueOf(readBytes));
			dcAttributeMap.put("BlockWriteBytes", String.valueOf(writeBytes));
		}
	}

	private static String round(double value) {
		return String.valueOf(Math.round(value * 100) / 100.0);
	}
}
