package com.calvodex.eum.ping.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The ping monitor (mt PING, through the type to class dispatch of conf/classes.conf) against
 * 127.0.0.1, run as the start runs it: a probe with useJNI, so ping goes through
 * site24x7scripts/executePing.sh and the native command runner under home/lib/native.
 */
@Timeout(60)
class PingDataCollectorTest {

	@Test
	void pingOfLoopbackIsUpWithPacketFigures() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		System.setProperty("useJNI", "true");
		ObjectHolder.setProbe(true);
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("a", "127.0.0.1");
		config.put("pc", "12");
		String xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config).get("xmlResponse");
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\""), xml);
		assertTrue(xml.contains(" pack_send=\"12\" pack_received=\"12\" pack_loss=\"0\""), xml);
		assertTrue(xml.contains("icmp_seq=12"), xml);
	}

	// Poll now where the host has no address of the chosen IP version: 5329 is reported
	@Test
	void pollNowWithoutAnAddressOfTheIpVersionReports5329() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		boolean probe = ObjectHolder.isProbe();
		ObjectHolder.setProbe(false);
		try {
			Hashtable<String, String> config = new Hashtable<String, String>();
			config.put("mid", "1");
			config.put("a", "127.0.0.1");
			config.put("use_ipv6", "true");
			config.put("pollNow", "true");
			String xml = (String) ObjectHolder.getDCInstance("PING").startDatacollection(config).get("xmlResponse");
			assertTrue(xml != null && xml.contains(" error_code=\"5329\""), xml);
		} finally {
			ObjectHolder.setProbe(probe);
		}
	}
}
