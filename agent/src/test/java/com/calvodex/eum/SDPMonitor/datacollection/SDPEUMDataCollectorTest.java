package com.calvodex.eum.SDPMonitor.datacollection;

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
 * The help-desk server health monitor (mt SDPMONITOR through conf/classes.conf) against the REST
 * stand-in on loopback: database, backup, memory and thread figures with the right technician key,
 * the invalid-key message with a wrong one.
 */
@Timeout(60)
class SDPEUMDataCollectorTest {

	private static RestApiStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = new RestApiStandIn(new File("src/test/resources/apps/helpdesk.json"), 0, null, null);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static String collect(String key) throws Exception {
		Properties config = new Properties();
		config.put("mt", "SDPMONITOR");
		config.put("resourceid", "5001");
		config.put("hostname", "127.0.0.1");
		config.put("port", String.valueOf(server.getPort()));
		config.put("restapiKey", key);
		return String.valueOf(ObjectHolder.getDCInstance("SDPMONITOR").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheHealthWithTheRightKeyOnly() throws Exception {
		String xml = collect("5A1B-KEY");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" totalThreadCount=\"180\"") && xml.contains("Database connection is fine"), xml);

		xml = collect("WRONG");
		assertTrue(xml.contains(" script_health_message=\"ServiceDeskConfiguration.invalidRestAPIKey\""), xml);
	}
}
