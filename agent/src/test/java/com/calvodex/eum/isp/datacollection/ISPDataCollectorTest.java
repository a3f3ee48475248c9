package com.calvodex.eum.isp.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.isp.utilities.PingOutputParser;
import com.calvodex.eum.isp.utilities.TraceRouteOutputParser;
import com.calvodex.eum.isp.utilities.WindowsTraceRouteOutputParser;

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

	// Steady latencies give no jitter, a fractional loss keeps its whole part, a three-digit MTU
	// keeps its hop, and an IPv6 tracert hop gets its address, not its hop number.
	@Test
	void parsersReadPlainOutput() throws Exception {
		PingOutputParser ping = new PingOutputParser("PING 192.0.2.9 (192.0.2.9) 56(84) bytes of data.\n"
				+ "64 bytes from 192.0.2.9: icmp_seq=1 ttl=64 time=10.0 ms\n64 bytes from 192.0.2.9: icmp_seq=2 ttl=64 time=10.0 ms\n\n"
				+ "--- 192.0.2.9 ping statistics ---\n3 packets transmitted, 2 received, 33.3333% packet loss, time 2003ms\n");
		assertEquals(0.0, ping.getJitterValue());
		assertEquals(33.33, ping.getPacketLossValue());
		Traceroute trace = new TraceRouteOutputParser("traceroute to 192.0.2.9 (192.0.2.9), 30 hops max, 60 byte packets\n"
				+ " 1  192.0.2.1 (192.0.2.1)  0.512 ms F=576  0.601 ms  0.702 ms\n 2  192.0.2.9 (192.0.2.9)  1.100 ms  1.200 ms  1.300 ms").parseTraceRoute();
		assertEquals(2, trace.getHops().size());
		assertEquals(576, trace.getMtu());
		Traceroute tracert = new WindowsTraceRouteOutputParser("Tracing route to 2001:db8::9 over a maximum of 30 hops\n\n"
				+ "  1    <1 ms    <1 ms    <1 ms  2001:db8::1\n\nTrace complete.").parseTraceRoute();
		assertEquals("2001:db8::1", tracert.getHops().get(0).getProbes().get(0).getIpAddress());
	}
}
