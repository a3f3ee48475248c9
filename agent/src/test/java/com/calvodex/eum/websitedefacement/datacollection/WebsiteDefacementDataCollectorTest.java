package com.calvodex.eum.websitedefacement.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.closedPort;
import static com.calvodex.eum.url.datacollection.LoopbackPages.elements;
import static com.calvodex.eum.websitedefacement.WebsiteDefacementUtil.DEFACEMENT_DIRECTORY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.DFSUtil;
import com.calvodex.eum.wpa.datacollection.SitePages;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The website defacement monitor (mt WEBSITEDEFACEMENT) on a loopback page rendered by
 * WebsiteDefacement/PuppeteerExecute.js: a first run keeps the page as its baseline, a run on the
 * same page passes (its baseline read back from the file store through DFSUtil), a run on a page
 * whose text and scripts changed reports it.
 */
@Timeout(180)
class WebsiteDefacementDataCollectorTest {

	private static final String PAGE = "<html><head><title>Shop</title><script>var shop = 1;</script></head>"
			+ "<body><h1>Welcome</h1><p>Our products</p><a href=\"/about\">About</a>%s</body></html>";

	@Test
	void reportsChangedTextAndScriptsAgainstTheBaseline() throws Exception {
		try (SitePages site = new SitePages()) {
			site.put("/site.html", String.format(PAGE, ""));
			String postUrl = "127.0.0.1:" + closedPort();
			assertEquals("0", run(site, postUrl, "1000").get(1).get("error_code"), "baseline");

			File baseline = new File(DEFACEMENT_DIRECTORY + "temp_response", "1_11_1_1000.html");
			Hashtable<?, ?> stored = DFSUtil.storeFileInDFS("1", "/", baseline, true);
			assertTrue(baseline.delete());
			List<Map<String, String>> same = run(site, postUrl, "2000", "ref_filepath", (String) stored.get("filePath"), "ref_blockid", (String) stored.get("blockID"), "lastUpdatedTime", "1000");
			assertEquals("1", same.get(0).get("availability"));
			assertEquals("0", same.get(1).get("error_code"));

			site.put("/site.html", String.format(PAGE, "<script>var owned = 1;</script>").replace("Welcome", "Hacked by nobody"));
			List<Map<String, String>> defaced = run(site, postUrl, "3000", "ref_filepath", "/1/11.html", "ref_blockid", "1", "lastUpdatedTime", "1000");
			assertEquals("0", defaced.get(0).get("availability"));
			assertEquals("11,", defaced.get(0).get("defacedLinkIds"));
			Map<String, String> link = defaced.get(1);
			assertEquals("11005", link.get("error_code"));
			assertEquals("true", link.get("textModified"));
			assertEquals("true", link.get("scriptModified"));
		}
	}

	// A monitor that needs a proxy fetches its page through it: here the page's host is known only to the proxy
	@Test
	void fetchesThePageThroughItsProxy() throws Exception {
		try (SitePages site = new SitePages()) {
			site.put("/site.html", String.format(PAGE, ""));
			Hashtable<String, Object> config = new Hashtable<String, Object>(Map.of("isProxyRequired", "true", "proxyHost", "127.0.0.1", "proxyPort", site.base.substring(site.base.lastIndexOf(':') + 1)));
			List<Map<String, String>> result = run(config, site, "127.0.0.1:" + closedPort(), "4000", "a", "http://shop.example/site.html");
			assertEquals("0", result.get(1).get("error_code"), result.toString());
		}
	}

	@Test
	void aFileTheStoreCannotReadIsNoContent() {
		assertNull(DFSUtil.readFileFromDFSAsString("/1/11.html", "blk_none", "1"));
	}

	private static List<Map<String, String>> run(SitePages site, String postUrl, String ct, String... linkKeysAndValues) throws Exception {
		return run(new Hashtable<String, Object>(), site, postUrl, ct, linkKeysAndValues);
	}

	private static List<Map<String, String>> run(Hashtable<String, Object> config, SitePages site, String postUrl, String ct, String... linkKeysAndValues) throws Exception {
		Hashtable<String, String> link = new Hashtable<String, String>();
		link.put("linkid", "11");
		link.put("a", site.base + "/site.html");
		link.put("textModificationThreshold", "10");
		link.put("scriptModificationThreshold", "10");
		for (int i = 0; i < linkKeysAndValues.length; i += 2) {
			link.put(linkKeysAndValues[i], linkKeysAndValues[i + 1]);
		}
		ArrayList<Hashtable<String, String>> sequence = new ArrayList<Hashtable<String, String>>();
		sequence.add(link);
		config.put("mid", "1");
		config.put("uid", "1");
		config.put("locid", "1");
		config.put("ct", ct);
		config.put("postUrl", postUrl);
		config.put("sequence", sequence);
		return elements(ObjectHolder.getDCInstance("WEBSITEDEFACEMENT").startDatacollection(config));
	}
}
