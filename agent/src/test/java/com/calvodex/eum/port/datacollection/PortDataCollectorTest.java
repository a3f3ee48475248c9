package com.calvodex.eum.port.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The TCP port monitor (mt PORT, through conf/classes.conf) against a loopback server that
 * answers the command with one line.
 */
@Timeout(60)
class PortDataCollectorTest {

	// A plain '&' in the available content is matched as typed (acontentcheck is true when the check fails)
	@Test
	void contentCheckWithPlainAmpersandPasses() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					s.getOutputStream().write("200 R&D ready\r\n".getBytes(StandardCharsets.US_ASCII));
				} catch (Exception e) {
				}
			}).start();
			System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
			ObjectHolder.setProbe(true);
			Hashtable<String, String> config = new Hashtable<String, String>();
			config.put("mid", "1");
			config.put("a", "127.0.0.1");
			config.put("port", String.valueOf(server.getLocalPort()));
			config.put("t", "3");
			config.put("cmd", "hello");
			config.put("acc", "R&D");
			HashMap result = ObjectHolder.getDCInstance("PORT").startDatacollection(config);
			assertEquals("1", String.valueOf(result.get("availability")), String.valueOf(result));
			assertEquals("false", String.valueOf(result.get("acontentcheck")), String.valueOf(result));
		}
	}
}
