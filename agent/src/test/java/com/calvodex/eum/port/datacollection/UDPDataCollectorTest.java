package com.calvodex.eum.port.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The UDP port monitor (mt UDP, through conf/classes.conf): a loopback echo answers the command
 * with the expected content, and a port nothing listens on is down.
 */
@Timeout(60)
class UDPDataCollectorTest {

	private static HashMap check(int port) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("a", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("t", "3");
		config.put("cmd", "hello");
		config.put("acc", "hello");
		return ObjectHolder.getDCInstance("UDP").startDatacollection(config);
	}

	@Test
	void echoIsUp() throws Exception {
		try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[512], 512);
					echo.receive(packet);
					echo.send(packet);
				} catch (Exception e) {
				}
			}).start();
			HashMap result = check(echo.getLocalPort());
			assertEquals("1", String.valueOf(result.get("availability")), String.valueOf(result));
		}
	}

	@Test
	void unusedPortIsDown() throws Exception {
		int port;
		try (DatagramSocket unused = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = unused.getLocalPort();
		}
		HashMap result = check(port);
		assertEquals("0", String.valueOf(result.get("availability")), String.valueOf(result));
		assertEquals("8050", result.get("error_code"), String.valueOf(result));
	}
}
