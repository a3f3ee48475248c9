package com.calvodex.eum.wpa.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A Lighthouse audit (mt LIGHTHOUSE) of a loopback page with screenshot/lighthouse.mjs (npm
 * lighthouse 12) on Chromium, as the homepage run asks for it (isRBM: the report stays local).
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
}
