package com.calvodex.eum.vmware.vxrail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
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

import standin.vxrail.VxRailStandIn;

/**
 * VMWARE_VXRAIL through the type to class dispatch against the VxRail stand-in (examples/vxrail.json): the
 * cluster, host, disk and VM lists and the health figures come from its answers; a wrong password is error 10005.
 */
@Timeout(60)
class VMwareVxRailDataCollectorTest {

	private static VxRailStandIn vxRail;
	private static SSLSocketFactory previous;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		vxRail = new VxRailStandIn(new File("../examples/vxrail.json"), 0, dir.resolve("vxrail.p12").toFile(), "changeit");
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(vxRail.trustingContext().getSocketFactory());
	}

	@AfterAll
	static void stop() {
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		vxRail.stop();
	}

	private static Element collect(String password) throws Exception {
		return collect(password, new JSONObject());
	}

	private static Element collect(String password, JSONObject childIds) throws Exception {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", "5001");
		config.put("mt", "VMWARE_VXRAIL");
		config.put("locid", "AGENTKEY1");
		config.put("ct", "1700000000000");
		config.put("host", "127.0.0.1");
		config.put("port", String.valueOf(vxRail.getPort()));
		config.put("username", "administrator@vsphere.local");
		config.put("password", password);
		config.put("CHILD_IDS", childIds);
		String xml = (String) ObjectHolder.getDiscoveryInstance("VMWARE_VXRAIL").discover(config).get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void applianceAndItsListsAndAWrongPassword() throws Exception {
		Element dc = collect("VxRail-1");
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("8.0.210-28143591", dc.getAttribute("version"));
		assertEquals("2", ((Element) dc.getElementsByTagName("cluster").item(0)).getAttribute("clusterHealthStatus"));
		Element missingHost = (Element) dc.getElementsByTagName("Host").item(1);
		assertEquals("CRITICAL", missingHost.getAttribute("chassisHealth"));
		assertEquals("3", missingHost.getAttribute("hostHealthStatus"));
		assertEquals("1", ((Element) dc.getElementsByTagName("Disk").item(1)).getAttribute("diskState"));
		assertEquals("POWERED_OFF", ((Element) dc.getElementsByTagName("VirtualMachine").item(1)).getAttribute("powerState"));

		Element wrong = collect("wrong");
		assertEquals("0", wrong.getAttribute("availability"));
		assertEquals("10005", wrong.getAttribute("errorCode"));
	}

	// Children the configuration already knows keep their ids: cluster, host and disk by uuid, VM by name
	@Test
	void knownChildrenGetTheirIds() throws Exception {
		JSONObject childIds = new JSONObject()
				.put("cluster", new JSONObject().put("Values", new JSONObject().put("52a3cb8b-9f3e-4c2e-b1f1-5f0c9e1d3a77", "601")))
				.put("Host", new JSONObject().put("Values", new JSONObject().put("7Y3K9Z3", "602")))
				.put("Disk", new JSONObject().put("Values", new JSONObject().put("S3Z8NX0M1", "603")))
				.put("VirtualMachine", new JSONObject().put("Values", new JSONObject().put("vCenter", "604")));
		Element dc = collect("VxRail-1", childIds);
		assertEquals("601", ((Element) dc.getElementsByTagName("cluster").item(0)).getAttribute("cid"));
		assertEquals("", ((Element) dc.getElementsByTagName("Host").item(0)).getAttribute("cid"));
		assertEquals("602", ((Element) dc.getElementsByTagName("Host").item(1)).getAttribute("cid"));
		assertEquals("603", ((Element) dc.getElementsByTagName("Disk").item(0)).getAttribute("cid"));
		assertEquals("604", ((Element) dc.getElementsByTagName("VirtualMachine").item(1)).getAttribute("cid"));
	}
}
