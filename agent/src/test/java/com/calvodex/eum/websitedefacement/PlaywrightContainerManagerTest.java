package com.calvodex.eum.websitedefacement;

import static com.calvodex.eum.url.datacollection.LoopbackPages.closedPort;
import static com.calvodex.eum.url.datacollection.LoopbackPages.elements;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.wpa.datacollection.SitePages;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A defacement monitor whose browser mode (125) takes the Playwright container route:
 * PlaywrightContainerManager starts site24x7scripts/openPlaywrightContainer.sh, and the pages the
 * container renders are compared: the same page passes, a changed one is reported defaced.
 */
@Timeout(180)
class PlaywrightContainerManagerTest {

	private static final String PAGE = "<html><head><title>Shop</title></head><body><h1>Welcome</h1><p>Our products</p></body></html>";

	@Test
	void rendersThePagesInTheContainer() throws Exception {
		try (SitePages site = new SitePages()) {
			site.put("/site.html", PAGE);
			String postUrl = "127.0.0.1:" + closedPort();
			assertEquals("0", run(site, postUrl, "1000").get("error_code"));
			assertTrue(PlaywrightContainerManager.getActivePort() >= 17000);

			site.put("/site.html", PAGE.replace("Welcome", "Hacked by nobody"));
			assertEquals("11005", run(site, postUrl, "2000", "ref_filepath", "/7/11.html", "ref_blockid", "1", "lastUpdatedTime", "1000").get("error_code"));
		}
	}

	private static Map<String, String> run(SitePages site, String postUrl, String ct, String... linkKeysAndValues) throws Exception {
		Hashtable<String, String> link = new Hashtable<String, String>();
		link.put("linkid", "11");
		link.put("a", site.base + "/site.html");
		link.put("browserMode", "125");
		link.put("textModificationThreshold", "10");
		for (int i = 0; i < linkKeysAndValues.length; i += 2) {
			link.put(linkKeysAndValues[i], linkKeysAndValues[i + 1]);
		}
		ArrayList<Hashtable<String, String>> sequence = new ArrayList<Hashtable<String, String>>();
		sequence.add(link);
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", "7");
		config.put("uid", "1");
		config.put("locid", "1");
		config.put("ct", ct);
		config.put("postUrl", postUrl);
		config.put("sequence", sequence);
		return elements(ObjectHolder.getDCInstance("WEBSITEDEFACEMENT").startDatacollection(config)).get(1);
	}
}
