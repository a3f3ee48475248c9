package com.calvodex.eum.neo4j.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.neo4j.BoltStandIn;

/**
 * The Neo4j monitor (mt NEO4J through conf/classes.conf) against the Bolt stand-in on loopback:
 * the kernel, page cache, transaction, thread and heap figures it reads through dbms.queryJmx, and
 * the error for a wrong password.
 */
@Timeout(60)
class Neo4jEUMDataCollectorTest {

	private static BoltStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		File keystore = new File(Files.createTempDirectory("bolt").toFile(), "bolt.p12");
		server = new BoltStandIn(new File("src/test/resources/apps/neo4j.json"), 0, keystore);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	private static String collect(String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "NEO4J");
		config.put("resourceid", "4001");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(server.getPort()));
		config.put("UserName", "neo4j");
		config.put("Password", password);
		return String.valueOf(ObjectHolder.getDCInstance("NEO4J").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" Hits=\"5880\"") && xml.contains(" KernelVersion=\"3.5.35\"")
				&& xml.contains(" NumberOfCommittedTransactions=\"77\"") && xml.contains(" HeapMemoryUsage_used=\"201326592\""), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" custom_dc_error_code=\"error\"") && !xml.contains("Hits="), xml);
	}
}
