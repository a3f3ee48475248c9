package com.calvodex.eum.websphere.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.appservers.JmxHost;
import standin.appservers.WebSphereStandIn;

/**
 * The WebSphere monitor (mt WEBSPHERE through conf/classes.conf) against the admin connector
 * stand-in on loopback: the server's JVM figures from its PerfMBean, and the authentication error
 * for a wrong password.
 */
@Timeout(60)
class WebsphereDataCollectionTest {

	private static JmxHost server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = WebSphereStandIn.start("wasadmin", "s3cret", "Node01", "server1", 0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	private static String collect(String password) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mt", "WEBSPHERE");
		config.put("mid", "21");
		config.put("ct", "1000");
		config.put("locid", "AGENTKEY1");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(server.getPort()));
		config.put("UserName", "wasadmin");
		config.put("Password", password);
		config.put("Node", "Node01");
		config.put("NodeServer", "server1");
		return String.valueOf(ObjectHolder.getDCInstance("WEBSPHERE").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		String xml = collect("wrong");
		assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"25001\""), xml);

		xml = collect("s3cret");
		assertTrue(xml.contains(" availability=\"1\"") && xml.matches("(?s).* TotalMemory=\"[1-9][0-9]*\".*")
				&& xml.matches("(?s).* UsedMemory=\"[1-9][0-9]*\".*"), xml);
	}
}
