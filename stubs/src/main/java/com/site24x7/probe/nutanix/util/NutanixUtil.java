// Stands in for the vendor's Nutanix Prism client utility (com.site24x7.probe.nutanix.util), which
// the agent's Nutanix discovery loads by name: the API paths it reads and one call that GETs a
// path from the Prism gateway at https://host:port with HTTP Basic authentication and returns the
// JSON object answered. An answer other than 2xx is thrown as an IOException.
package com.site24x7.probe.nutanix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public class NutanixUtil {

	// Prism v1/v2 REST API
	public static final String API_GET_VMS = "/PrismGateway/services/rest/v1/vms";
	public static final String API_GET_HOSTS = "/PrismGateway/services/rest/v2.0/hosts";
	public static final String API_GET_STORAGE_CONTAINERS = "/PrismGateway/services/rest/v2.0/storage_containers";

	// Prism Central v4 API
	public static final String API_V4_GET_VM_CONFIG = "/api/vmm/v4.0/ahv/config/vms";
	public static final String API_V4_GET_CLUSTER_CONFIG = "/api/clustermgmt/v4.0/config/clusters";
	public static final String API_V4_GET_STORAGE_CONTAINER_CONFIG = "/api/clustermgmt/v4.0/config/storage-containers";

	private static final int TIMEOUT_MILLIS = 60000;

	public static JSONObject getJsonFromApiResponse(String hostName, String port, String userName, String password, String api) throws IOException {
		URL url = new URL("https://" + hostName + ":" + port + api);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", "application/json");
			String auth = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
			connection.setRequestProperty("Authorization", "Basic " + auth);
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("Nutanix API " + api + " on " + hostName + ":" + port + " answered " + status + " " + connection.getResponseMessage());
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return new JSONObject(body.toString(StandardCharsets.UTF_8));
			}
		} finally {
			connection.disconnect();
		}
	}
}
