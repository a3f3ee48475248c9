package com.calvodex.eum.apacheSolr.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.reports.utilities.PollerReportStorageUtil;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

import standin.rest.RestApiStandIn;

/**
 * The Solr monitor (mt SOLR through conf/classes.conf) against the REST stand-in on loopback: the
 * cores of a standalone server and their document counts, and the login error for a wrong
 * password. Through the poller, the uploaded DC names its monitor.
 */
@Timeout(60)
class ApacheSolrEUMDataCollectorTest {

	private static RestApiStandIn solr;

	@BeforeAll
	static void startSolr() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		solr = new RestApiStandIn(new File("src/test/resources/apps/solr.json"), 0, null, null);
	}

	@AfterAll
	static void stopSolr() {
		solr.stop();
	}

	private static Properties config(String password) {
		Properties config = new Properties();
		config.put("mt", "SOLR");
		config.put("resourceid", "6001");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(solr.getPort()));
		config.put("UserName", "solr");
		config.put("Password", password);
		return config;
	}

	private static String collect(String password) throws Exception {
		return String.valueOf(ObjectHolder.getDCInstance("SOLR").startDatacollection(config(password)).get("xmlResponse"));
	}

	@Test
	void readsTheCoresWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" totalCore=\"1\"")
				&& xml.matches("(?s).*<Value>products</Value>\\s*<Value>127.0.0.1</Value>\\s*<Value>1500</Value>\\s*<Value>1520</Value>\\s*<Value>20</Value>.*"), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("webclient.login.loginfailed.message"), xml);
	}

	@Test
	void theSecondCycleMeasuresTheCpuFromTheFirst() throws Exception {
		Properties config = config("s3cret");
		config.put("resourceid", "6002");
		ObjectHolder.getDCInstance("SOLR").startDatacollection(config);
		String xml = String.valueOf(ObjectHolder.getDCInstance("SOLR").startDatacollection(config).get("xmlResponse"));
		assertTrue(xml.contains(" cpuUtilizationPer=\"0.0\""), xml);
	}

	@Test
	void theUploadedReportNamesItsMonitor() throws Exception {
		Properties config = config("wrong");
		config.put("mid", "6001");
		config.put("locid", "AGENTKEY1");
		config.put("pollnow", "true");
		ObjectHolder.getInstance().getMonitorConfDetails().setCachedConfiguration("6001", config);
		ObjectHolder.getInstance().getMonitorConfDetails().setCachedProperties("6001", new Hashtable<String, String>());
		PollerReportStorageUtil.getAndRemoveImmediateReports();
		String probe = System.setProperty("agent.probe", "true");
		try {
			AgentExecutor executor = new AgentExecutor();
			executor.setID("6001");
			executor.collectData();
		} finally {
			if (probe == null) {
				System.clearProperty("agent.probe");
			} else {
				System.setProperty("agent.probe", probe);
			}
		}
		String report = PollerReportStorageUtil.getAndRemoveImmediateReports().get(0).getReportContent();
		Element dc = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("DC").item(0);
		assertEquals("6001|SOLR|AGENTKEY1", dc.getAttribute("mid") + "|" + dc.getAttribute("mt") + "|" + dc.getAttribute("locid"));
		assertTrue(dc.getAttribute("ct").matches("\\d+"), dc.getAttribute("ct"));
	}
}
