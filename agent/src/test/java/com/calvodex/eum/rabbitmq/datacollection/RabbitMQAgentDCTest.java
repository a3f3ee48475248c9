package com.calvodex.eum.rabbitmq.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The RabbitMQ monitor (mt RABBITMQ through conf/classes.conf) against Debian's rabbitmq-server,
 * which .ci/run starts with the management API on 127.0.0.1:15672, the user monitor and the queue
 * "orders" on the exchange "billing": the overview, nodes, exchanges and queues, the queues a
 * discovery filter leaves out or lets in, a filter that does not compile, and a wrong password.
 */
@Timeout(60)
class RabbitMQAgentDCTest {

	@BeforeAll
	static void home() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
	}

	private static String collect(String password, String filter) throws Exception {
		Properties config = new Properties();
		config.put("mt", "RABBITMQ");
		config.put("resourceid", "7001");
		config.put("HostName", "127.0.0.1");
		config.put("Port", "15672");
		config.put("UserName", "monitor");
		config.put("Password", password);
		Properties components = new Properties();
		for (String component : new String[] { "NETWORK", "CHANNELS", "EXCHANGES", "QUEUES" }) {
			components.put(component, Boolean.TRUE);
		}
		config.put("DCComponents", components);
		if (filter != null) {
			config.put("filterEnabled", "true");
			config.put("DiscoveryFilterRegex", filter);
		}
		return String.valueOf(ObjectHolder.getDCInstance("RABBITMQ").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheBrokerWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret", null);
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" version=\"") && xml.contains("<Value>rabbit@")
				&& xml.contains("<Value>billing</Value>") && xml.contains("<Value>orders</Value>"), xml);

		xml = collect("wrong", null);
		assertTrue(xml.contains(" script_availability=\"1\"") && !xml.contains("<Value>orders</Value>"), xml);
	}

	@Test
	void keepsTheQueuesTheDiscoveryFilterMatchesAndRejectsABadFilter() throws Exception {
		String xml = collect("s3cret", "{\"QUEUE\":{\"QUEUE_NAME\":\"audit.*\"}}");
		assertTrue(xml.contains("<Value>billing</Value>") && !xml.contains("<Value>orders</Value>"), xml);

		xml = collect("s3cret", "{\"QUEUE\":{\"QUEUE_NAME\":\"ord.*\",\"QUEUE_STATE\":\"running|idle|\"}}");
		assertTrue(xml.contains("<Value>orders</Value>"), xml);

		xml = collect("s3cret", "{\"QUEUE\":{\"QUEUE_NAME\":\"(orders\"}}");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("Invalid regex pattern") && !xml.contains("<Value>billing</Value>"), xml);
	}
}
