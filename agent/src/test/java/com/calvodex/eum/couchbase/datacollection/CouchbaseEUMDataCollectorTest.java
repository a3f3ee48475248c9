package com.calvodex.eum.couchbase.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.rest.RestApiStandIn;

/**
 * The Couchbase monitor (mt COUCHBASE through conf/classes.conf) against the REST stand-in on
 * loopback: cluster, node and bucket figures, the failure for a wrong password, and the fallback
 * to the other nodes when the given one is down.
 */
@Timeout(60)
class CouchbaseEUMDataCollectorTest {

	private static RestApiStandIn cluster;

	@BeforeAll
	static void startCluster() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		cluster = new RestApiStandIn(new File("src/test/resources/apps/couchbase.json"), 0, null, null);
	}

	@AfterAll
	static void stopCluster() {
		cluster.stop();
	}

	private static String collect(String port, String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "COUCHBASE");
		config.put("hostname", "127.0.0.1");
		config.put("port", port);
		config.put("username", "Administrator");
		config.put("password", password);
		ArrayList<String> nodes = new ArrayList<>();
		nodes.add("127.0.0.1:" + cluster.getPort());
		config.put("nodeDetails", nodes);
		return String.valueOf(ObjectHolder.getDCInstance("COUCHBASE").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheClusterWithTheRightPasswordAndFallsBackToAnotherNode() throws Exception {
		String xml = collect(String.valueOf(cluster.getPort()), "s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" TotalMemory=\"2048") && xml.contains("<Value>travel-sample</Value>"), xml);

		xml = collect(String.valueOf(cluster.getPort()), "wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("couchbase.datacollection.failed.reason"), xml);

		xml = collect("1", "s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains("<Value>travel-sample</Value>"), xml);
	}

	// The cache miss ratio is the percentage of gets fetched from disk: 5 of 200 is 2.5
	@Test
	void cacheMissRatioIsAPercentage() throws Exception {
		String xml = collect(String.valueOf(cluster.getPort()), "s3cret");
		assertTrue(xml.matches("(?s).*<Value>11</Value>\\s*<Value>2\\.5</Value>.*"), xml);
	}
}
