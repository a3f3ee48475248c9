package com.calvodex.eum.elasticSearch.datacollection;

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
 * The Elasticsearch monitor (mt ELASTICSEARCH through conf/classes.conf) against the REST stand-in
 * on loopback: node identity and roles, index, JVM, transport and thread-pool figures, and the
 * login error for a wrong password.
 */
@Timeout(60)
class ElasticSearchEUMDataCollectorTest {

	private static RestApiStandIn node;

	@BeforeAll
	static void startNode() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		node = new RestApiStandIn(new File("src/test/resources/apps/elasticsearch.json"), 0, null, null);
	}

	@AfterAll
	static void stopNode() {
		node.stop();
	}

	private static String collect(String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "ELASTICSEARCH");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(node.getPort()));
		config.put("UserName", "elastic");
		config.put("Password", password);
		return String.valueOf(ObjectHolder.getDCInstance("ELASTICSEARCH").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheNodeWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains("\"search\"") && xml.contains("7.17.0") && xml.contains("Master,Data")
				&& xml.contains(" avgQueryTime=\"5.0\"") && xml.contains(" gcYoungCollectionCount=\"12"), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("webclient.login.loginfailed.message"), xml);
	}
}
