package com.calvodex.eum.apacheSolr.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.rest.RestApiStandIn;

/**
 * The Solr monitor (mt SOLR through conf/classes.conf) against the REST stand-in on loopback: the
 * cores of a standalone server and their document counts, and the login error for a wrong
 * password.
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

	private static String collect(String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "SOLR");
		config.put("resourceid", "6001");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(solr.getPort()));
		config.put("UserName", "solr");
		config.put("Password", password);
		return String.valueOf(ObjectHolder.getDCInstance("SOLR").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheCoresWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" totalCore=\"1\"")
				&& xml.matches("(?s).*<Value>products</Value>\\s*<Value>127.0.0.1</Value>\\s*<Value>1500</Value>\\s*<Value>1520</Value>\\s*<Value>20</Value>.*"), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("webclient.login.loginfailed.message"), xml);
	}
}
