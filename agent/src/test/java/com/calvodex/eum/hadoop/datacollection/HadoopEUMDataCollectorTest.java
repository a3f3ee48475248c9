package com.calvodex.eum.hadoop.datacollection;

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
 * The Hadoop monitor (mt HADOOP through conf/classes.conf, REST API, 2.x) against a NameNode and
 * a ResourceManager REST stand-in on loopback: HDFS capacity, blocks and DataNodes, YARN
 * NodeManagers and application counts, and the connection error for a NameNode that is down.
 */
@Timeout(60)
class HadoopEUMDataCollectorTest {

	private static RestApiStandIn nameNode;
	private static RestApiStandIn resourceManager;

	@BeforeAll
	static void startCluster() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		nameNode = new RestApiStandIn(new File("src/test/resources/apps/hadoop-namenode.json"), 0, null, null);
		resourceManager = new RestApiStandIn(new File("src/test/resources/apps/hadoop-resourcemanager.json"), 0, null, null);
	}

	@AfterAll
	static void stopCluster() {
		nameNode.stop();
		resourceManager.stop();
	}

	private static String collect(int nameNodePort, String... leftOut) throws Exception {
		Properties config = new Properties();
		config.put("mt", "HADOOP");
		config.put("ModeOfMonitoring", "RESTAPI");
		config.put("Version", "2.x");
		config.put("NameNodeHost", "127.0.0.1");
		config.put("NameNodeWebPort", String.valueOf(nameNodePort));
		config.put("NameNodeSSLEnabled", "false");
		config.put("NameNodeWebAuthType", "simple");
		config.put("NameNodeUserName", "hdfs");
		config.put("JobTrackerHost", "127.0.0.1");
		config.put("JobTrackerWebPort", String.valueOf(resourceManager.getPort()));
		config.put("JobTrackerSSLEnabled", "false");
		config.put("JobTrackerWebAuthType", "simple");
		config.put("UserName", "yarn");
		for (String key : leftOut) {
			config.remove(key);
		}
		return String.valueOf(ObjectHolder.getDCInstance("HADOOP").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsHdfsAndYarnAndReportsADownNameNode() throws Exception {
		String xml = collect(nameNode.getPort());
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" BlocksTotal=\"420\"") && xml.contains(" NumActiveNMs=\"1\"")
				&& xml.contains(" appsSubmitted=\"12\"") && xml.matches("(?s).*<Value>dn1:9866</Value>\\s*<Value>Live</Value>.*")
				&& xml.matches("(?s).*<Value>dn1</Value>\\s*<Value>/default-rack</Value>\\s*<Value>RUNNING</Value>.*"), xml);

		xml = collect(1);
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" custom_dc_error_message=\"7008\""), xml);
	}

	@Test
	void reportsADownNameNodeWithNoJobTrackerHost() throws Exception {
		String xml = collect(1, "JobTrackerHost");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" custom_dc_error_message=\"7008\""), xml);
	}
}
