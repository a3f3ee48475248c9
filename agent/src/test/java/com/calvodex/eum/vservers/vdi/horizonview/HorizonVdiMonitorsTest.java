package com.calvodex.eum.vservers.vdi.horizonview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.vservers.VdiCredential;
import com.calvodex.eum.vservers.discovery.DiscoveryConfiguration;
import com.calvodex.eum.vservers.discovery.VdiDiscovery;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

/**
 * The Horizon monitors and the VDI discovery through the type to class dispatch, their PowerShell scripts run by the
 * pwsh stand-in (stubs/src/main/sh, first on the test's PATH) from examples/vdi (PWSH_STANDIN_DATA): the figures
 * come from the scripts' output; a script reporting a connection failure is 10002, a failing script 10005.
 */
@Timeout(120)
class HorizonVdiMonitorsTest {

	@BeforeAll
	static void home() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
	}

	private static Element collect(String mt, String... keyValues) throws Exception {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", "3001");
		config.put("mt", mt);
		config.put("locid", "AGENTKEY1");
		config.put("ct", "1700000000000");
		config.put("Domain", "lab");
		config.put("UserName", "admin");
		config.put("Password", "Horizon-1");
		config.put("CHILD_IDS", new JSONObject("{\"ConnectionServer\":{\"Values\":{\"CS-01\":\"3101\"}}}"));
		for (int i = 0; i < keyValues.length; i += 2) {
			config.put(keyValues[i], keyValues[i + 1]);
		}
		String xml = (String) ObjectHolder.getDiscoveryInstance(mt).discover(config).get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static Element child(Element root, String name) {
		return (Element) root.getElementsByTagName(name).item(0);
	}

	@Test
	void horizonViewItsConnectionServerAndDesktopPool() throws Exception {
		Element view = collect("HORIZONVIEW", "HostName", "hv01.lab.local");
		assertEquals("1", view.getAttribute("availability"));
		assertEquals("2", view.getAttribute("connectionServers"));
		// only the connection server known in CHILD_IDS is reported, with its id
		assertEquals(1, view.getElementsByTagName("ConnectionServer").getLength());
		assertEquals("3101", child(view, "ConnectionServer").getAttribute("resourceid"));
		assertEquals("6", child(view, "AutomatedDesktopPool").getAttribute("availableMachine"));
		assertEquals("true", child(view, "License").getAttribute("licensed"));

		Element server = collect("CONNECTIONSERVER", "Name", "CS-01", "HostName", "hv01.lab.local");
		assertEquals("3", server.getAttribute("numTunneledSessions"));
		assertEquals("UP", child(server, "VirtualCenterHealth").getAttribute("status"));

		Element desktop = collect("VIRTUALDESKTOP", "Name", "pool-win10", "HostName", "hv01.lab.local");
		assertEquals("12", desktop.getAttribute("numSessions"));
		assertEquals("LAB\\alice", child(desktop, "Session").getAttribute("userName"));
	}

	// a session reporting both its imaging megapixels and its encoded frames keeps its megapixels
	@Test
	void desktopSessionKeepsItsMegapixels() throws Exception {
		Element desktop = collect("VIRTUALDESKTOP", "Name", "pool-win10", "HostName", "hv01.lab.local");
		assertEquals("48", child(desktop, "Session").getAttribute("pcoipImagingMegapixel"));
	}

	@Test
	void discoveryFindsConnectionServersAndTheirDesktops() {
		DiscoveryConfiguration config = new DiscoveryConfiguration();
		config.setDiscoveringMonitorId("3001");
		config.setDiscoveringMonitorType("HORIZONVIEW");
		VdiCredential credential = new VdiCredential();
		// a short host name is completed with the domain
		credential.setHostName("hv01");
		credential.setDomain("lab.local");
		credential.setUserName("admin");
		credential.setPassword("Horizon-1");
		config.setVdiCredential(credential);
		VdiDiscovery discovery = new VdiDiscovery();
		discovery.doDiscovery(config);
		JSONObject found = new JSONObject(discovery.getDiscoveredResources().toJSON()).getJSONArray("connectionServers").getJSONObject(0);
		assertEquals("cs01.lab.local", found.getString("connectionHostName"));
		assertEquals("pool-win10", found.getJSONArray("virtualDesktops").getJSONObject(0).getString("desktopUniqueName"));
	}

	@Test
	void connectionFailureAndFailingScript() throws Exception {
		Element down = collect("HORIZONVIEW", "HostName", "hv-down.lab.local");
		assertEquals("0", down.getAttribute("availability"));
		assertEquals("10002", down.getAttribute("error_code"));
		Element failing = collect("HORIZONVIEW", "HostName", "unknown.lab.local");
		assertEquals("0", failing.getAttribute("availability"));
		assertEquals("10005", failing.getAttribute("error_code"));
	}
}
