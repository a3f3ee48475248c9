package com.calvodex.eum.isp.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The ISP latency monitor (mt ISP, through conf/classes.conf) to 127.0.0.1 as a probe runs it:
 * site24x7scripts/executeISPTraceroute.sh for the hops, executePing.sh for jitter and loss. The
 * ASN lookups go to whois.cymru.com, which /etc/hosts points at 127.0.0.1 (.ci/run); nothing
 * answers there, so the probe turns ASN off.
 */
@Timeout(90)
class ISPDataCollectorTest {

	@Test
	void ispRunToLoopbackHasItsHop() throws Exception {
		assertTrue(Files.readAllLines(Paths.get("/etc/hosts")).stream().anyMatch(l -> l.matches("127\\.0\\.0\\.1\\s.*\\bwhois\\.cymru\\.com\\b.*")),
				"/etc/hosts must point whois.cymru.com at 127.0.0.1 (.ci/run)");
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("locid", "1");
		config.put("hostname", "127.0.0.1");
		config.put("protocol", "1");
		config.put("port", "443");
		config.put("timeout", "10");
		config.put("max_hop", "5");
		config.put("restrictPrivateIP", "false");
		String xml = (String) ObjectHolder.getDCInstance("ISP").startDatacollection(config).get("xmlResponse");
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\""), xml);
		assertTrue(xml.contains(" hopCount=\"1\"") && xml.matches("(?s).* hostNames=\"[^\"]*,127\\.0\\.0\\.1,\".*") && xml.contains(" packetLoss=\"0.0\""), xml);
	}
}
