package com.calvodex.eum.apachespark.datacollection;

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
 * The Spark master monitor (mt SPARK through conf/classes.conf) against the REST stand-in on
 * loopback: cores, memory, workers, applications and the master's JVM metrics, and the login
 * error for a wrong password.
 */
@Timeout(60)
class ApacheSparkMasterEUMDatacollectorTest {

	private static RestApiStandIn master;

	@BeforeAll
	static void startMaster() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		master = new RestApiStandIn(new File("src/test/resources/apps/spark.json"), 0, null, null);
	}

	@AfterAll
	static void stopMaster() {
		master.stop();
	}

	private static String collect(String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "SPARK");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(master.getPort()));
		config.put("UserName", "spark");
		config.put("Password", password);
		return String.valueOf(ObjectHolder.getDCInstance("SPARK").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheMasterWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" totalCores=\"8\"") && xml.contains(" usedHeap=\"256\"")
				&& xml.contains("<Value>worker-1</Value>") && xml.contains("<Value>etl</Value>"), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("webclient.login.loginfailed.message"), xml);
	}

	// A worker that reports no memory has a used percentage of 0, not the one of the worker before it
	@Test
	void aWorkerWithoutMemoryIsNotGivenTheUsageOfTheWorkerBeforeIt() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.matches("(?s).*<Value>worker-1</Value>(\\s*<Value>[^<]*</Value>){5}\\s*<Value>12\\.5</Value>.*")
				&& xml.matches("(?s).*<Value>worker-2</Value>(\\s*<Value>[^<]*</Value>){5}\\s*<Value>0\\.0</Value>.*"), xml);
	}
}
