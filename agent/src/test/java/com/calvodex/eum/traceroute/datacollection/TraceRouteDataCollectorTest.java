package com.calvodex.eum.traceroute.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The traceroute monitor (mt TRACEROUTE, through conf/classes.conf) to 127.0.0.1, run as the
 * start runs it (probe, useJNI): site24x7scripts/executeTraceroute.sh over Debian's traceroute.
 */
@Timeout(60)
class TraceRouteDataCollectorTest {

	@Test
	void traceToLoopbackHasItsHop() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		System.setProperty("useJNI", "true");
		ObjectHolder.setProbe(true);
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("locid", "7");
		config.put("a", "127.0.0.1");
		config.put("probes", "3");
		config.put("packetSize", "40");
		String xml = (String) ObjectHolder.getDCInstance("TRACEROUTE").startDatacollection(config).get("xmlResponse");
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" traceRouteProtocol=\"ICMP\"") && xml.contains("location_Id=\"7\""), xml);
		assertTrue(xml.matches("(?s).*tracerouteoutput=\"traceroute to 127\\.0\\.0\\.1 .*&lt;BR&gt; 1  \\S+ \\(127\\.0\\.0\\.1\\)  [0-9.]+ ms.*"), xml);
	}
}
