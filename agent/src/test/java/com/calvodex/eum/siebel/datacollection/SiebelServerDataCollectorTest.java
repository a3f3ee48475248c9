package com.calvodex.eum.siebel.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The Siebel server and enterprise monitors (mt SIEBEL_SERVER and SIEBEL_ENTERPRISE through
 * conf/classes.conf) through the data bean stand-in, answering from an enterprise's data: the
 * server's statistics and components, the enterprise's servers, and the login error for a wrong
 * password.
 */
@Timeout(60)
class SiebelServerDataCollectorTest {

	private static Path data;

	@BeforeAll
	static void writeEnterprise() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		data = Files.createTempFile("siebel", ".json");
		Files.writeString(data, "{\"connect\": \"siebel.HTTP.None.None://127.0.0.1:2321/SBA/SCCObjMgr_enu\", \"user\": \"SADMIN\", \"password\": \"s3cret\","
				+ " \"Server Admin\": {\"Server Server\": [{\"Siebel Server\": \"sbl01\", \"Host Name\": \"apphost1\", \"Server Group Name\": \"grp1\","
				+ " \"State\": \"Running\", \"Start Time\": \"2024-05-01 08:00:00\", \"End Time\": \"\"}, {\"Siebel Server\": \"sbl02\", \"Host Name\": \"apphost2\"}],"
				+ " \"Server Component\": [{\"Siebel Server\": \"sbl01\", \"Service Full Name\": \"Call Center Object Manager\", \"Service\": \"SCCObjMgr_enu\","
				+ " \"Run state\": \"Running\", \"Running Tasks\": \"7\", \"Max Tasks\": \"100\"}, {\"Siebel Server\": \"sbl02\", \"Service\": \"WorkMon\"}]}}");
		System.setProperty("siebel.data", data.toString());
	}

	@AfterAll
	static void deleteEnterprise() throws Exception {
		Files.delete(data);
	}

	private static HashMap collect(String mt, String password) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mt", mt);
		config.put("mid", "23");
		config.put("ct", "1000");
		config.put("HostName", "127.0.0.1");
		config.put("ServiceBrokerPort", "2321");
		config.put("EnterpriseServer", "SBA");
		config.put("UserName", "SADMIN");
		config.put("Password", password);
		config.put("SiebelServer", "sbl01");
		return ObjectHolder.getDCInstance(mt).startDatacollection(config);
	}

	// The result as the agent reads it: parsed XML
	private static String read(String mt, String password, String xpath) throws Exception {
		String xml = String.valueOf(collect(mt, password).get("xmlResponse"));
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		assertEquals("apphost1 1", read("SIEBEL_SERVER", "s3cret", "concat(/DC/SCALAR/COLLECTEDVALUE[@Name='HostName']/@value, ' ', count(//COLLECTEDVALUE[@Name='HostName']))"));
		assertEquals("Call Center Object Manager SCCObjMgr_enu - Running 2", read("SIEBEL_SERVER", "s3cret",
				"concat(/DC/TABULAR/Row[2]/Value[1], ' ', /DC/TABULAR/Row[2]/Value[2], ' ', /DC/TABULAR/Row[2]/Value[3], ' ', /DC/TABULAR/Row[2]/Value[4], ' ', count(/DC/TABULAR/Row))"));
		assertEquals(1, AgentExecutor.fetchAvailability(collect("SIEBEL_SERVER", "s3cret")));
		// A wrong password is reported down: script_availability "1" in the map and on the DC
		assertEquals(0, AgentExecutor.fetchAvailability(collect("SIEBEL_SERVER", "wrong")));
		assertTrue(read("SIEBEL_SERVER", "wrong", "concat(/DC/@script_availability, ' ', /DC/@script_message)").startsWith("1 Login failed for user SADMIN"));
	}

	@Test
	void theComponentHeaderNamesEveryCellOfARow() throws Exception {
		assertEquals("11 11", read("SIEBEL_SERVER", "s3cret", "concat(count(/DC/TABULAR/Row[1]/Value), ' ', count(/DC/TABULAR/Row[2]/Value))"));
	}

	@Test
	void listsTheEnterprisesServersWithTheRightPasswordOnly() throws Exception {
		HashMap result = collect("SIEBEL_ENTERPRISE", "s3cret");
		assertEquals(1, AgentExecutor.fetchAvailability(result));
		assertTrue(String.valueOf(result.get("xmlResponse")).contains("<Value>sbl02</Value><Value>sbl02</Value>"), String.valueOf(result.get("xmlResponse")));

		String xml = String.valueOf(collect("SIEBEL_ENTERPRISE", "wrong").get("xmlResponse"));
		assertTrue(xml.contains(" exErrMsg=\"Login failed for user SADMIN: wrong user name or password\""), xml);
	}
}
