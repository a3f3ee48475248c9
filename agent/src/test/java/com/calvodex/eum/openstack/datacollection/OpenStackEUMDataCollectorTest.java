package com.calvodex.eum.openstack.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import standin.openstack.OpenStackStandIn;

/**
 * OPENSTACK through the type to class dispatch against the OpenStack stand-in (examples/openstack.json): Keystone v3
 * token and catalogue, then the service, instance, hypervisor, image, network agent and Cinder tables from the
 * catalogue's endpoints; a refused login is 6201.
 */
@Timeout(60)
class OpenStackEUMDataCollectorTest {

	private static OpenStackStandIn openStack;

	@BeforeAll
	static void start() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		openStack = new OpenStackStandIn(new File("../examples/openstack.json"), 0, null, null);
	}

	@AfterAll
	static void stop() {
		openStack.stop();
	}

	private static Element collect(String resourceId, String password, String... more) throws Exception {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", resourceId);
		config.put("mt", "OPENSTACK");
		config.put("resourceid", resourceId);
		config.put("baseAuthURL", openStack.getBaseUrl() + "/identity");
		config.put("username", "admin");
		config.put("password", password);
		config.put("tenantName", "admin");
		config.put("isProjectScopedToken", "true");
		for (int i = 0; i < more.length; i += 2) {
			config.put(more[i], more[i + 1]);
		}
		String xml = (String) ObjectHolder.getDiscoveryInstance("OPENSTACK").discover(config).get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The values of row (1 = first after the header) of the named table. */
	private static String row(Element dc, String table, int row) {
		for (int i = 0; i < dc.getElementsByTagName("TABULAR").getLength(); i++) {
			Element tabular = (Element) dc.getElementsByTagName("TABULAR").item(i);
			if (tabular.getAttribute("tableName").equals(table)) {
				return tabular.getElementsByTagName("Row").item(row).getTextContent().replaceAll("\\s+", " ").trim();
			}
		}
		return null;
	}

	@Test
	void cloudTablesAndARefusedLogin() throws Exception {
		Element dc = collect("9001", "Stack-1");
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("i-1 i-1 web-01 ACTIVE ubuntu-22.04", row(dc, "Instance", 1));
		assertEquals("img-1 ubuntu-22.04 active public qcow2 658505728", row(dc, "Image", 1));
		assertEquals("cinder-volume_controller@lvm cinder-volume controller@lvm nova up enabled", row(dc, "CinderServices", 1));

		Element refused = collect("9002", "wrong");
		assertEquals("0", refused.getAttribute("availability"));
		assertEquals("6201", refused.getAttribute("error_code"));
	}

	// A credential check ends with the login; no table is asked for without a token
	@Test
	void credentialCheckStopsAtTheLogin() throws Exception {
		Element dc = collect("9003", "Stack-1", "credentialCheck", "true");
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("", dc.getAttribute("custom_dc_error_code"));
	}

	// A catalogue with both volume and volumev3: the volumev3 URL already holds the project path
	@Test
	void cinderOfACatalogueWithVolumeAndVolumev3(@TempDir Path tmp) throws Exception {
		Path data = tmp.resolve("openstack.json");
		Files.writeString(data, Files.readString(Paths.get("../examples/openstack.json")).replace("{\"type\": \"volumev3\"",
				"{\"type\": \"volume\", \"name\": \"cinder\", \"endpoints\": [{\"interface\": \"public\", \"url\": \"${base}/volume/v1\"}]}, {\"type\": \"volumev3\""));
		OpenStackStandIn both = new OpenStackStandIn(data.toFile(), 0, null, null);
		try {
			Element dc = collect("9004", "Stack-1", "baseAuthURL", both.getBaseUrl() + "/identity");
			assertEquals("cinder-volume_controller@lvm cinder-volume controller@lvm nova up enabled", row(dc, "CinderServices", 1));
		} finally {
			both.stop();
		}
	}

	// Without project scoping Keystone may answer an unscoped token: no project and no catalogue
	@Test
	void loginWithAnUnscopedToken(@TempDir Path tmp) throws Exception {
		JSONObject data = new JSONObject(Files.readString(Paths.get("../examples/openstack.json")));
		JSONObject token = data.getJSONObject("responses").getJSONObject("POST /identity/v3/auth/tokens").getJSONObject("$body").getJSONObject("token");
		token.remove("project");
		token.remove("catalog");
		Path file = tmp.resolve("openstack.json");
		Files.writeString(file, data.toString());
		OpenStackStandIn unscoped = new OpenStackStandIn(file.toFile(), 0, null, null);
		try {
			Element dc = collect("9005", "Stack-1", "baseAuthURL", unscoped.getBaseUrl() + "/identity", "isProjectScopedToken", "false");
			assertEquals("1", dc.getAttribute("availability"));
		} finally {
			unscoped.stop();
		}
	}
}
