package com.calvodex.eum.hpe.morpheus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import standin.morpheus.MorpheusStandIn;

/**
 * The Morpheus manager, cloud and server monitors through the type to class dispatch against the Morpheus stand-in
 * (examples/morpheus.json); a refused login is 10001 and an unknown server 5401.
 */
@Timeout(60)
class HpeMorpheusCollectorsTest {

	private static MorpheusStandIn morpheus;
	private static SSLSocketFactory previous;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		morpheus = new MorpheusStandIn(new File("../examples/morpheus.json"), 0, dir.resolve("morpheus.p12").toFile(), "changeit");
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(morpheus.trustingContext().getSocketFactory());
	}

	@AfterAll
	static void stop() {
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		morpheus.stop();
	}

	private static Element collect(String mt, String password, String... keyValues) throws Exception {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", "6001");
		config.put("mt", mt);
		config.put("locid", "AGENTKEY1");
		config.put("ct", "1700000000000");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(morpheus.getPort()));
		config.put("UserName", "admin");
		config.put("Password", password);
		config.put("credentials", Base64.getEncoder().encodeToString(("[{\"hostname\":\"127.0.0.1\",\"port\":" + morpheus.getPort()
				+ ",\"username\":\"admin\",\"password\":\"" + password + "\"}]").getBytes(StandardCharsets.UTF_8)));
		config.put("CHILD_IDS", new JSONObject("{\"HPE_MORPHEUS_CLOUD\":{\"Values\":{\"2\":\"6002\"}}}"));
		for (int i = 0; i < keyValues.length; i += 2) {
			if (keyValues[i + 1] == null) {
				config.remove(keyValues[i]);
			} else {
				config.put(keyValues[i], keyValues[i + 1]);
			}
		}
		String xml = (String) ObjectHolder.getDiscoveryInstance(mt).discover(config).get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void managerCloudAndServer() throws Exception {
		Element manager = collect("HPE_MORPHEUS_MANAGER", "Morpheus-1", "CloudDiscovery", "true");
		assertEquals("6002", ((Element) manager.getElementsByTagName("HpeCloud").item(1)).getAttribute("mid"));
		assertEquals("Alletra-6000", ((Element) manager.getElementsByTagName("Storage").item(0)).getAttribute("StorageName"));

		Element cloud = collect("HPE_MORPHEUS_CLOUD", "Morpheus-1", "Uuid", "2");
		assertEquals("9", cloud.getAttribute("ManagedServers"));
		assertEquals("37.5", ((Element) cloud.getElementsByTagName("Cluster").item(0)).getAttribute("CpuUsage"));
		assertEquals("vmHypervisor", ((Element) cloud.getElementsByTagName("HpeServer").item(0)).getAttribute("type"));

		Element server = collect("HPE_MORPHEUS_SERVER", "Morpheus-1", "Uuid", "s-22bb", "Type", "guestVm");
		assertEquals("hvm-node-01", server.getAttribute("ParentServer"));
		assertEquals("6.442450944E9", server.getAttribute("FreeMemory"));
	}

	@Test
	void refusedLoginAndUnknownServer() throws Exception {
		assertEquals("10001", collect("HPE_MORPHEUS_MANAGER", "wrong").getAttribute("error_code"));
		Element unknown = collect("HPE_MORPHEUS_SERVER", "Morpheus-1", "Uuid", "s-99zz", "Type", "guestVm");
		assertEquals("0", unknown.getAttribute("availability"));
		assertEquals("5401", unknown.getAttribute("error_code"));
	}

	// A first discovery, before the children are mapped, has no CHILD_IDS: the children still come, with empty ids.
	@Test
	void childrenWithoutChildIds() throws Exception {
		Element manager = collect("HPE_MORPHEUS_MANAGER", "Morpheus-1", "CloudDiscovery", "true", "CHILD_IDS", null);
		assertEquals("Alletra-6000", ((Element) manager.getElementsByTagName("Storage").item(0)).getAttribute("StorageName"));
		Element cloud = collect("HPE_MORPHEUS_CLOUD", "Morpheus-1", "Uuid", "2", "CHILD_IDS", null);
		assertEquals("37.5", ((Element) cloud.getElementsByTagName("Cluster").item(0)).getAttribute("CpuUsage"));
		assertEquals("vmHypervisor", ((Element) cloud.getElementsByTagName("HpeServer").item(0)).getAttribute("type"));
		Element server = collect("HPE_MORPHEUS_SERVER", "Morpheus-1", "Uuid", "s-22bb", "Type", "guestVm", "CHILD_IDS", null);
		assertEquals("1", server.getAttribute("availability"));
	}
}
