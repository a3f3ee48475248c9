package com.calvodex.eum.xen.xenserver.datacollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AppmanagerResponseParser;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.AppmanagerUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import standin.xenserver.XenServerStandIn;

/**
 * XENSERVER_VM through the type to class dispatch and the served XenAPI client against the XenServer stand-in
 * (examples/xenserver.json): CPU, memory, network and disk figures of a running VM from its data sources and records;
 * a halted VM is 6101, a refused login 6104. The parsed DC names its monitor.
 */
@Timeout(60)
class XenServerVMAgentDataCollectorTest {

	private static XenServerStandIn xen;
	private static SSLSocketFactory previous;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		xen = new XenServerStandIn(new File("../examples/xenserver.json"), 0, dir.resolve("xen.p12").toFile(), "changeit");
		previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(xen.trustingContext().getSocketFactory());
	}

	@AfterAll
	static void stop() {
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		xen.stop();
	}

	private static Hashtable<String, Object> config(String password, String uuid) {
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", "8001");
		config.put("mt", "XENSERVER_VM");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(xen.getPort()));
		config.put("UserName", "root");
		config.put("Password", password);
		config.put("AddVMS", "2");
		config.put("resourcename", uuid);
		config.put("displayname", "localhost");
		return config;
	}

	private static Element collect(String password, String uuid) throws Exception {
		return parse((String) ObjectHolder.getDCInstance("XENSERVER_VM").startDatacollection(config(password, uuid)).get("xmlResponse"));
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static String cell(Element dc, String table, int column) {
		for (int i = 0; i < dc.getElementsByTagName("TABULAR").getLength(); i++) {
			Element tabular = (Element) dc.getElementsByTagName("TABULAR").item(i);
			if (tabular.getAttribute("tableName").equals(table)) {
				return ((Element) tabular.getElementsByTagName("Row").item(1)).getElementsByTagName("Value").item(column).getTextContent();
			}
		}
		return null;
	}

	@Test
	void runningAndHaltedVmAndARefusedLogin() throws Exception {
		Element running = collect("Xen-Pass-1", "4f6a1b2c-0d3e-4a5b-8c7d-9e0f1a2b3c4d");
		assertEquals("1", running.getAttribute("availability"));
		assertEquals("50", running.getAttribute("OverAllCPUUtilInPercentage"));
		assertEquals("75.0", running.getAttribute("UsedMemoryInPercentage"));
		assertEquals("xen-host-01", running.getAttribute("ResidentOn"));
		assertEquals("10.0.0.31", cell(running, "Network Utilization", 4));
		assertEquals("Local storage", cell(running, "VDI Details", 9));

		Element halted = collect("Xen-Pass-1", "7c1d2e3f-halted");
		assertEquals("0", halted.getAttribute("availability"));
		assertEquals("dc.errorcode.6101", halted.getAttribute("script_message"));

		assertEquals("dc.errorcode.6104", collect("wrong", "4f6a1b2c-0d3e-4a5b-8c7d-9e0f1a2b3c4d").getAttribute("script_message"));
	}

	// AgentExecutor hands a Xen result and the monitor's config to AppmanagerResponseParser, then TextToXMLParser
	@Test
	void theParsedReportNamesItsMonitor() throws Exception {
		Hashtable<String, Object> config = config("Xen-Pass-1", "4f6a1b2c-0d3e-4a5b-8c7d-9e0f1a2b3c4d");
		config.put("locid", "AGENTKEY1");
		config.put("ct", "1797483618880");
		String xml = (String) ObjectHolder.getDCInstance("XENSERVER_VM").startDatacollection(config).get("xmlResponse");
		Element dc = parse((String) AppmanagerUtil.parserusingTextToXMLParser(AppmanagerResponseParser.parserAppmanagerResponse(xml, config), config).get("xmlResponse"));
		assertEquals("8001|XENSERVER_VM|AGENTKEY1", dc.getAttribute("mid") + "|" + dc.getAttribute("mt") + "|" + dc.getAttribute("locid"));
		assertEquals(config.get("ct"), dc.getAttribute("ct"));
		// each table row is stamped with the monitor's collection time
		assertEquals(config.get("ct"), ((Element) dc.getElementsByTagName("NetworkUtilization").item(0)).getAttribute("ct"));
	}

	// a table row whose last value is empty still carries that column
	@Test
	void aRowWithAnEmptyLastValueKeepsThatColumn() throws Exception {
		String xml = "<DC><TABULAR tableName=\"Disks\"><Row><Value>Name</Value><Value>Free</Value></Row>"
				+ "<Row><Value>xvda</Value><Value></Value></Row></TABULAR></DC>";
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		Element dc = parse((String) AppmanagerUtil.parserusingTextToXMLParser(AppmanagerResponseParser.parserAppmanagerResponse(xml, config), config).get("xmlResponse"));
		assertTrue(((Element) dc.getElementsByTagName("Disks").item(0)).hasAttribute("Free"));
	}
}
