package com.calvodex.eum.weblogic.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.appservers.JmxHost;
import standin.appservers.WebLogicStandIn;

/**
 * The WebLogic monitor (mt WEBLOGIC through conf/classes.conf) over t3 to the JMX stand-in on
 * loopback: the server runtime and heap figures, up as the agent reads it, and the authentication
 * error for a wrong password.
 */
@Timeout(60)
class WebLogicEUMDataCollectorTest {

	private static JmxHost server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = WebLogicStandIn.start("weblogic", "s3cret", "AdminServer", 0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	private static HashMap collect(String password) throws Exception {
		return collect(password, server.getPort());
	}

	private static HashMap collect(String password, int port) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mt", "WEBLOGIC");
		config.put("mid", "22");
		config.put("host", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("username", "weblogic");
		config.put("password", password);
		config.put("jndipath", "/jndi");
		config.put("version", "WLS_9_0");
		return ObjectHolder.getDCInstance("WEBLOGIC").startDatacollection(config);
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		HashMap result = collect("s3cret");
		String xml = String.valueOf(result.get("xmlResponse"));
		assertTrue(xml.contains(" State=\"RUNNING\"") && xml.contains(" ListenPort=\"" + server.getPort() + "\"")
				&& xml.matches("(?s).*<TABULAR tableName=\"MemoryUsage\">.*<Value>[1-9][0-9]*</Value>.*<Value>Heap</Value>.*"), xml);
		assertEquals(1, AgentExecutor.fetchAvailability(result));

		xml = String.valueOf(collect("wrong").get("xmlResponse"));
		assertTrue(xml.contains("custom_dc_error_message=\"am.webclient.discovery.host.authentication.text\""), xml);
	}

	@Test
	void aServerThatIsNotListeningIsReportedDown() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		String xml = String.valueOf(collect("s3cret", port).get("xmlResponse"));
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" custom_dc_error_code=\"error\""), xml);
	}
}
