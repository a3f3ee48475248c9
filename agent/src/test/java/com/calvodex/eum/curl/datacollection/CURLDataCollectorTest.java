package com.calvodex.eum.curl.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.rca.datacollection.RCADataCollector;
import com.calvodex.eum.url.datacollection.LoopbackPages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The CURL diagnostics (Debian's curl) as the root cause analysis runs them (action C of a remote
 * agent) for a loopback page that answers 500; the analysis keeps its result in
 * temp/RCA_<mid>_<locid>_<ct>.json under eum.home.
 */
@Timeout(60)
class CURLDataCollectorTest {

	@Test
	void tracesTheRequestForTheAnalysis() throws Exception {
		try (LoopbackPages pages = LoopbackPages.http()) {
			Hashtable<String, String> monitorConfig = new Hashtable<String, String>();
			monitorConfig.put("mid", "7");
			monitorConfig.put("a", pages.base + "/fail");
			Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("mid", "7");
			config.put("mt", "URL");
			config.put("locid", "AGENTKEY1");
			config.put("collectionTime", "1000");
			config.put("a", pages.base + "/fail");
			config.put("actions", "C");
			config.put("isRemoteAgent", "true");
			config.put("monitorConfig", monitorConfig);
			new RCADataCollector().startDatacollection(config);

			Path file = Paths.get(System.getProperty("eum.home"), "temp", "RCA_7_AGENTKEY1_1000.json");
			JSONObject curl = new JSONObject(Files.readString(file)).getJSONObject("127.0.0.1");
			Files.delete(file);
			assertEquals(500, curl.getInt("curlRspCode"));
			assertTrue(curl.getString("curlOutput").contains("> GET /fail HTTP/1.1<BR>"), curl.getString("curlOutput"));
		}
	}
}
