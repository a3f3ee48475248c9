package com.calvodex.eum.wpa.datacollection;

import static com.calvodex.eum.url.datacollection.LoopbackPages.closedPort;
import static com.calvodex.eum.url.datacollection.LoopbackPages.elements;
import static com.calvodex.eum.url.datacollection.LoopbackPages.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.wpa.QueueManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The page-speed (HOMEPAGE) and screenshot (SCREENSHOT) monitors against a loopback site: the
 * homepage runs in the browser container (DockerDriver, site24x7scripts/openContainer.sh, WPSHandler)
 * with screenshot/puppeteer.js on Chromium, the screenshot through PuppeteerQueueManager.
 */
@Timeout(240)
class GeckoDataCollectorTest {

	@Test
	void homepageReportsLoadTimeAndResources() throws Exception {
		try (SitePages site = new SitePages()) {
			HashMap result = run("HOMEPAGE", "a", site.base + "/index.html", "bt", "2", "bv", "125", "ct", "1000", "locid", "1", "uid", "1",
					"postUrl", "127.0.0.1:" + closedPort());
			Map<String, String> page = elements(result).get(0);
			assertEquals("1", page.get("availability"), result.toString());
			assertEquals("200", page.get("rc"));
			assertTrue(Long.parseLong(page.get("lt")) > 0, "load time");
			assertEquals("1", page.get("csscount"));
			String xml = (String) result.get("xmlResponse");
			for (String resource : new String[] { "index.html\" rc=\"200\"", "style.css\" rc=\"200\"", "app.js\" rc=\"200\"", "logo.svg\" rc=\"200\"" }) {
				assertTrue(xml.contains("<URL a=\"" + site.base + "/" + resource), resource + " in " + xml);
			}
		}
	}

	// A HOMEPAGE monitor that was up and finds its page gone has its root-cause analysis scheduled
	// by AgentExecutor, as a PORT monitor has
	@Test
	void homepageGoingDownIsGivenItsAnalysis() throws Exception {
		try (SitePages site = new SitePages()) {
			System.setProperty("useJNI", "true");
			String ct = String.valueOf(System.currentTimeMillis());
			Hashtable<String, Object> config = new Hashtable<String, Object>();
			for (String[] pair : new String[][] { { "mid", "6001" }, { "mt", "HOMEPAGE" }, { "locid", "AGENTKEY1" }, { "ct", ct }, { "bt", "2" }, { "bv", "125" },
					{ "uid", "1" }, { "a", "http://127.0.0.1:" + closedPort() + "/gone.html" }, { "currentstatus", "1" }, { "rca", "1" }, { "rcaFN", "P" },
					{ "postUrl", "127.0.0.1:" + closedPort() } }) {
				config.put(pair[0], pair[1]);
			}
			ObjectHolder.getInstance().getMonitorConfDetails().setCachedConfiguration("6001", config);
			ObjectHolder.getInstance().getMonitorConfDetails().setCachedProperties("6001", new Hashtable<String, String>());
			AgentExecutor executor = new AgentExecutor();
			executor.setID("6001");
			executor.collectData();
			File analysis = new File(System.getProperty("eum.home"), "temp/RCA_6001_AGENTKEY1_" + ct + ".json");
			for (int i = 0; i < 150 && !analysis.exists(); i++) {
				Thread.sleep(200);
			}
			assertTrue(analysis.exists(), analysis.getPath());
		}
	}

	// A collection cancelled by the task watcher (its thread interrupted) stops waiting for the queue
	@Test
	void cancelledCollectionStopsWaitingForTheQueue() {
		long start = System.currentTimeMillis();
		Thread.currentThread().interrupt();
		try {
			RealBrowserUtil.waitForDataCollectionToFinish("HOMEPAGE", "HOMEPAGE", "7001", "7001", 4, new QueueManager() {}, false);
		} finally {
			Thread.interrupted();
		}
		assertTrue(System.currentTimeMillis() - start < 2500, (System.currentTimeMillis() - start) + " ms");
	}

	// A probe sends FROM_POLLER with every file it stores, a screenshot's too
	@Test
	void probeStoresTheScreenshot() throws Exception {
		try (SitePages site = new SitePages()) {
			File zip = new File(System.getProperty("eum.home"), "temp/zip_1_1_1200.zip");
			zip.getParentFile().mkdirs();
			Files.write(zip.toPath(), new byte[] { 'P', 'K', 5, 6 });
			Hashtable stored = new GeckoDataCollector().storeFileInDFS(zip.getPath(), "1", "key", "1", false, "1200", site.base + "/app/receivemultipartdata", 1L);
			assertEquals("1", stored.get("dfsBlockId"), stored.toString());
			assertTrue(site.uploads.get(0).contains("name=\"FROM_POLLER\"") && site.uploads.get(0).contains("name=\"ZIP_FILE\""), site.uploads.toString());
		}
	}

	// A page requested with an XML body (method X) is posted as such, not refused as unsupported
	@Test
	void screenshotOfAPagePostedWithAnXmlBody() throws Exception {
		try (SitePages site = new SitePages()) {
			HashMap result = run("SCREENSHOT", "a", site.base + "/index.html", "rmt", "SCREENSHOT", "fromTools", "true", "ct", "1300", "locid", "1",
					"m", "X", "PD", "<order id=\"1\"/>");
			assertEquals("1", elements(result).get(0).get("availability"), result.toString());
			if (result.get("filename") != null) {
				new File((String) result.get("filename")).delete();
			}
		}
	}

	// Monitor 1 at location 1: the screenshot's name (ss_1_1_1100.png) is made from the ids alone
	@Test
	void screenshotReturnsItsImage() throws Exception {
		try (SitePages site = new SitePages()) {
			HashMap result = run("SCREENSHOT", "a", site.base + "/index.html", "rmt", "SCREENSHOT", "fromTools", "true", "ct", "1100", "locid", "1");
			assertEquals("1", elements(result).get(0).get("availability"), result.toString());
			File zip = new File((String) result.get("filename"));
			try (ZipFile images = new ZipFile(zip)) {
				ZipEntry image = images.getEntry("ss_1_1_1100.png");
				assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(images.getInputStream(image).readAllBytes(), 4));
			} finally {
				zip.delete();
			}
		}
	}
}
