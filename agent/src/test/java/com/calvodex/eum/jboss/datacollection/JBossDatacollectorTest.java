package com.calvodex.eum.jboss.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.appservers.JBossManagementStandIn;

/**
 * The JBoss/WildFly monitor (mt JBOSS through conf/classes.conf) against the management API
 * stand-in on loopback: the server's configuration, memory, threads and listener figures, and the
 * authentication error for a wrong password.
 */
@Timeout(60)
class JBossDatacollectorTest {

	private static JBossManagementStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = new JBossManagementStandIn("admin", "s3cret", 0);
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	private static String collect(String password) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mt", "JBOSS");
		config.put("mid", "19");
		config.put("ct", "1000");
		config.put("locid", "AGENTKEY1");
		config.put("host", "127.0.0.1");
		config.put("port", String.valueOf(server.getPort()));
		config.put("UserName", "admin");
		config.put("Password", password);
		config.put("LaunchType", "False");
		return String.valueOf(ObjectHolder.getDCInstance("JBOSS").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" ServerState=\"running\"") && xml.contains("LiveThreadCount=\"")
				&& xml.contains("<Value>Heap</Value>") && xml.matches("(?s).*<Value>default</Value>\\s*<Value>[1-9].*"), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"25011\""), xml);
	}
}
