package com.calvodex.eum.kafka.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.kafka.KafkaJmxStandIn;

/**
 * The Kafka monitor (mt KAFKA through conf/classes.conf) against the broker JMX stand-in on
 * loopback: broker meters and gauges, the topic table and the JVM figures, and the errors for a
 * wrong password and a wrong JNDI path.
 */
@Timeout(60)
class KafkaEUMDataCollectorTest {

	private static KafkaJmxStandIn broker;

	@BeforeAll
	static void startBroker() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		broker = new KafkaJmxStandIn(new File("src/test/resources/apps/kafka.json"), 0);
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.close();
	}

	private static String collect(String jndiPath, String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "KAFKA");
		config.put("resourceid", "3001");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(broker.getPort()));
		config.put("JNDIPath", jndiPath);
		config.put("UserName", "monitor");
		config.put("Password", password);
		return String.valueOf(ObjectHolder.getDCInstance("KAFKA").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheBrokerWithTheRightLoginOnly() throws Exception {
		String xml = collect("jmxrmi", "s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" MessagesInPerSec=\"1234\"") && xml.contains(" PartitionCount=\"12\"")
				&& xml.contains(" HeapMemoryUsage_used=\"") && xml.matches("(?s).*<Value>orders</Value>\\s*<Value>1000</Value>\\s*<Value>2</Value>.*"), xml);

		xml = collect("jmxrmi", "wrong");
		assertTrue(xml.contains(" custom_dc_error_message=\"") && !xml.contains("MessagesInPerSec") && xml.contains("authentication"), xml);

		xml = collect("kafka", "s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains("jndierror") && !xml.contains("MessagesInPerSec"), xml);
	}
}
