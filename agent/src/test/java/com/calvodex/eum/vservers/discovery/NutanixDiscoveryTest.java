package com.calvodex.eum.vservers.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.vservers.VMCredential;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.nutanix.PrismStandIn;

/**
 * The Nutanix discovery, through the Prism client that DiscoveryUtil loads by name, against the Prism stand-in
 * (examples/prism.json): hosts with their VMs and the storage containers, from the v2 API and, for a cluster named in
 * the credential, from the v4 API; a refused login discovers nothing.
 */
@Timeout(60)
class NutanixDiscoveryTest {

	private static PrismStandIn prism;
	private static SSLSocketFactory previous;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		prism = new PrismStandIn(new File("../examples/prism.json"), 0, dir.resolve("prism.p12").toFile(), "changeit");
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(prism.trustingContext().getSocketFactory());
	}

	@AfterAll
	static void stop() {
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		prism.stop();
	}

	private static JSONObject discover(String password, String cluster) {
		DiscoveryConfiguration config = new DiscoveryConfiguration();
		config.setDiscoveringMonitorId("7001");
		config.setDiscoveringMonitorType("NUTANIX_CLUSTER");
		config.setCredential(new VMCredential("127.0.0.1", String.valueOf(prism.getPort()), "admin", password, cluster));
		NutanixDiscovery discovery = new NutanixDiscovery();
		discovery.doDiscovery(config);
		return new JSONObject(discovery.getDiscoveredResources().toJSON());
	}

	@Test
	void hostsVmsAndContainers() {
		JSONObject v2 = discover("Nutanix-1", null);
		// the VM without a host is left out
		assertEquals(2, v2.getJSONArray("nutanixVMs").length());
		JSONObject node2 = v2.getJSONArray("nutanixHosts").getJSONObject(1);
		assertEquals("10.1.0.12", node2.getString("ipAddress"));
		assertEquals("app-02", node2.getJSONArray("vms").getJSONObject(0).getString("vmName"));
		assertEquals("images", v2.getJSONArray("nutanixStorageContainers").getJSONObject(1).getString("name"));

		JSONObject v4 = discover("Nutanix-1", "0005a1b2-c3d4-e5f6-0000-00000000cafe");
		JSONObject vm = v4.getJSONArray("nutanixVMs").getJSONObject(0);
		assertEquals("ahv-pc-node-1", vm.getString("nutanixHostName"));
		assertEquals("v4-sc-1", vm.getJSONArray("containerUuids").getString(0));

		assertEquals(0, discover("wrong", null).getJSONArray("nutanixHosts").length());
	}
}
