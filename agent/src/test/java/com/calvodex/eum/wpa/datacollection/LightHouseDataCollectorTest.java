package com.calvodex.eum.wpa.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A Lighthouse audit (mt LIGHTHOUSE) of a loopback page with screenshot/lighthouse.mjs (npm
 * lighthouse 12) on Chromium, as the homepage run asks for it (isRBM: the report stays local) and
 * as a monitor of its own (the report goes to the file store).
 */
@Timeout(120)
class LightHouseDataCollectorTest {

	@Test
	void returnsItsReport() throws Exception {
		try (SitePages site = new SitePages()) {
			HashMap result = run("LIGHTHOUSE", "a", site.base + "/index.html", "isRBM", "true", "ct", "1000", "locid", "1");
			File report = new File((String) result.get("lighthouseFilname"));
			try {
				JSONObject categories = new JSONObject(Files.readString(report.toPath())).getJSONObject("categories");
				assertTrue(categories.getJSONObject("performance").getDouble("score") > 0, categories.toString());
				assertTrue(categories.has("accessibility") && categories.has("seo"), categories.toString());
			} finally {
				report.delete();
			}
		}
	}

	// A new monitor's first poll (discovery)
	@Test
	void storesItsReportAndIsUp() throws Exception {
		try (SitePages site = new SitePages()) {
			Hashtable<String, String> config = new Hashtable<>(Map.of("mid", "1", "a", site.base + "/index.html", "ct", "1001", "locid", "1", "postUrl", site.base));
			HashMap result = ObjectHolder.getDiscoveryInstance("LIGHTHOUSE").discover(config);
			assertEquals(1, site.uploads.size());
			assertEquals(1, AgentExecutor.fetchAvailability(result));
		}
	}

	// A probe sends FROM_POLLER with the report it stores
	@Test
	void probeStoresItsReportFromThePoller() throws Exception {
		try (SitePages site = new SitePages()) {
			run("LIGHTHOUSE", "a", site.base + "/index.html", "ct", "1002", "locid", "1", "postUrl", site.base);
			assertTrue(site.uploads.get(0).contains("name=\"FROM_POLLER\"") && site.uploads.get(0).contains("name=\"ZIP_FILE\""), site.uploads.toString());
		}
	}
}
