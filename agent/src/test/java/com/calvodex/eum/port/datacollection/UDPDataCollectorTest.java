package com.calvodex.eum.port.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The UDP port monitor (mt UDP, through conf/classes.conf): a loopback echo answers the command
 * with the expected content, and a port nothing listens on is down.
 */
@Timeout(60)
class UDPDataCollectorTest {

	private static HashMap check(int port, String... more) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("a", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("t", "3");
		config.put("cmd", "hello");
		config.put("acc", "hello");
		for (int i = 0; i < more.length; i += 2) {
			config.put(more[i], more[i + 1]);
		}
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

	// A failed check value with "<" stays well-formed XML
	@Test
	void failedContentCheckIsWellFormed() throws Exception {
		try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					DatagramPacket packet = new DatagramPacket(new byte[512], 512);
					echo.receive(packet);
					echo.send(packet);
				} catch (Exception e) {
				}
			}).start();
			String xml = (String) check(echo.getLocalPort(), "acc", "a<b").get("xmlResponse");
			assertEquals("a<b", DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getAttribute("accFailed"), xml);
		}
	}

	// High-availability check of an address that does not answer: down with the timeout code
	@Test
	void silentPortInHighAvailabilityIsDown() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			HashMap result = check(silent.getLocalPort(), "highAvailCheck", "true", "t", "1");
			assertEquals("0", String.valueOf(result.get("availability")), String.valueOf(result));
			assertEquals("5319", result.get("error_code"), String.valueOf(result));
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
