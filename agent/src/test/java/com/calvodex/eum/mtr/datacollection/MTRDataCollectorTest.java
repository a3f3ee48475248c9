package com.calvodex.eum.mtr.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Hashtable;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

/**
 * MTR (mt MTR, through conf/classes.conf) to 127.0.0.1 with Debian's mtr: the report is parsed
 * into the net path, from this probe (the source node, named after the host, as a probe has no
 * agent name) to the destination.
 */
@Timeout(60)
class MTRDataCollectorTest {

	@Test
	void reportIsParsedIntoTheNetPath() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("a", "127.0.0.1");
		config.put("packetcount", "2");
		String xml = (String) ObjectHolder.getDCInstance("MTR").startDatacollection(config).get("xmlResponse");
		Element dc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		assertTrue(dc.getAttribute("mtrOutput").contains("1.|-- "), xml);
		JSONArray nodes = new JSONObject(dc.getAttribute("mtrDetails")).getJSONArray("parsedMtr");
		assertEquals(2, nodes.length(), xml);
		assertTrue(nodes.getJSONObject(0).getBoolean("source"), xml);
		JSONObject destination = nodes.getJSONObject(1);
		assertEquals("127.0.0.1", destination.getString("destinationIp"), xml);
		assertEquals("2", destination.getJSONObject("metrics").getJSONObject(destination.getString("group")).getString("packetsSent"), xml);
	}
}
