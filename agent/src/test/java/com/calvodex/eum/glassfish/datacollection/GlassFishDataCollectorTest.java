package com.calvodex.eum.glassfish.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.appservers.GlassFishStandIn;
import standin.appservers.JmxHost;

/**
 * The GlassFish monitor (mt GLASSFISH through conf/classes.conf) against the JMX stand-in on
 * loopback: AMX booted on first use, then the server's memory, class and thread figures, and the
 * authentication error for a wrong password.
 */
@Timeout(60)
class GlassFishDataCollectorTest {

	private static JmxHost server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = GlassFishStandIn.start("admin", "s3cret", "jmxrmi", 0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	private static String collect(String password) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mt", "GLASSFISH");
		config.put("mid", "20");
		config.put("ct", "1000");
		config.put("locid", "AGENTKEY1");
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(server.getPort()));
		config.put("JNDIPath", "jmxrmi");
		config.put("UserName", "admin");
		config.put("Password", password);
		return String.valueOf(ObjectHolder.getDCInstance("GLASSFISH").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" availability=\"1\"") && xml.matches("(?s).* usedheapsize-count=\"[1-9][0-9]*\".*")
				&& xml.matches("(?s).* loadedclass-count=\"[1-9][0-9]*\".*") && xml.contains("<gc "), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"25021\""), xml);
	}
}
