package com.calvodex.eum.realbrowser.datacollection;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.AESEumEncrypter;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EncryptionUtil;
import com.calvodex.eum.util.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The real-browser monitor (mt REALBROWSER, through the type to class dispatch of
 * conf/classes.conf) run as the start runs it, a probe with eum.home = home/: the collector queues
 * the recorded script in the QueueManager, which starts the browser agent
 * (site24x7scripts/startRealBrowserAgent.sh); the browser agent plays the script in Chrome through
 * site24x7scripts/executeDocker.sh (Debian's chromium and chromedriver) and the step results come
 * back. The page, on loopback, greets with "Hello-" and the name typed in.
 */
@Timeout(300)
class RealBrowserDataCollectorTest {

	private static final String PAGE = "<html><body><input id='name'><button id='go' onclick=\""
			+ "document.getElementById('out').textContent='Hello-'+document.getElementById('name').value\">Greet</button>"
			+ "<p id='out'></p></body></html>";

	@Test
	void recordedScriptsPlayInChromeAndAFailedTextCheckIsReportedAtItsStep() throws Exception {
		Path home = Paths.get("../home").toAbsolutePath().normalize();
		System.getProperties().putIfAbsent("eum.home", home.toString());
		System.getProperties().putIfAbsent("server.dir", home.toString());
		ObjectHolder.setProbe(true);
		// the browser agent's route, the code's default; conf/geckoprops.conf can turn it off
		Constants.useQueueManagerForRealBrowser = true;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		Path scripts = Paths.get(System.getProperty("eum.home"), "RealBrowser", "scripts");
		try {
			CompletableFuture<String> passing = CompletableFuture.supplyAsync(() -> play(scripts, "9101", url, "Hello-Alice"));
			String failing = play(scripts, "9102", url, "Hello-Bob");
			String ok = passing.get();
			assertTrue(ok.contains(" availability=\"1\"") && ok.contains(" error_code=\"0\""), ok);
			assertTrue(ok.matches("(?s).*<STEPS mid=\"1\" [^>]*availability=\"1\".*<STEPS mid=\"2\" [^>]*availability=\"1\".*"), ok);
			assertTrue(!ok.contains("tbp="), ok);
			assertTrue(failing.contains(" acc=\"true\" accStr=\"Hello-Bob\""), failing);
			assertTrue(failing.matches("(?s).*<STEPS mid=\"2\" [^>]*tbp=\"Hello-Bob\" acc=\"true\" keyword_status=\"0\".*"), failing);
		} finally {
			server.stop(0);
			Files.deleteIfExists(scripts.resolve("9101-1.py"));
			Files.deleteIfExists(scripts.resolve("9102-1.py"));
		}
	}

	@Test
	void aLocationAgentTakesAnEmptyBrowserVersionAndASaasMonitorWithoutItsAppName() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		boolean probe = ObjectHolder.isProbe();
		ObjectHolder.setProbe(false);
		try {
			// no script yet, so it is fetched from postUrl, here a closed port; the empty version
			// is a new string, as read from the data center's configuration
			for (String[] monitor : new String[][] { { "REALBROWSER", new String() }, { "SAAS_APPLICATION", "10101" } }) {
				Hashtable<String, String> config = new Hashtable<String, String>();
				config.put("mid", "9103");
				config.put("mt", monitor[0]);
				config.put("ut", "1");
				config.put("ct", String.valueOf(System.currentTimeMillis()));
				config.put("locid", "AGENTKEY1");
				config.put("bt", "2");
				config.put("bv", monitor[1]);
				config.put("tt", "0");
				config.put("postUrl", "127.0.0.1:1");
				assertDoesNotThrow(() -> ObjectHolder.getDCInstance(monitor[0]).startDatacollection(config), monitor[0]);
			}
		} finally {
			ObjectHolder.setProbe(probe);
		}
	}

	// the SAAS monitors' local store is the file saas.txt in the persistence folder of eum.home
	@Test
	void theSaasLocalStoreIsWrittenInThePersistenceFolder() throws Exception {
		ObjectHolder.getInstance().getMonitorConfDetails().getLocalPersistence("saas").flush();
		File store = new File(Constants.EUM_DIR + File.separator + "persistence", "saas.txt");
		assertTrue(store.isFile());
		store.delete();
	}

	// an update whose new locators are all blank leaves the step's action in the script as it was
	@Test
	void aScriptUpdateWithoutANewLocatorKeepsTheStepsAction() throws Exception {
		Path script = Files.createTempFile("9104-1", ".py");
		String begin = "begin_step(\"1\",\"Greet\",\"http://127.0.0.1/\")";
		String click = "click_element_by_id(\"go\",\"Greet\",\"#SEP#\")";
		try {
			Files.write(script, (begin + "\n" + click + "\n").getBytes(StandardCharsets.UTF_8));
			Properties update = new Properties();
			update.put("stepId", "1");
			update.put("failedAction", "click_element");
			update.put("failedIdentifierType", "id");
			update.put("failedIdentifierValue", "go");
			update.put("id", "");
			ArrayList<Properties> updates = new ArrayList<Properties>();
			updates.add(update);
			RealBrowserUtil.updateRealBrowserScript("9104", script.toString(), updates, true, true, 1L);
			String hostInfo = RealBrowserAgent.hostInfo.trim().isEmpty() ? Util.getHostInfo(true) : RealBrowserAgent.hostInfo;
			AESEumEncrypter encrypter = EncryptionUtil.getAESEncrypter(0, 1L, hostInfo, true);
			assertEquals(Arrays.asList(encrypter.encrypt(begin), encrypter.encrypt(click)), Files.readAllLines(script));
		} finally {
			Files.deleteIfExists(script);
		}
	}

	// open the page, type a name, click, check the greeting: the XML of the monitor's run
	private static String play(Path scripts, String mid, String url, String greeting) {
		try {
			Files.write(scripts.resolve(mid + "-1.py"), ("begin_step(\"1\",\"Greet\",\"" + url + "\")\n"
					+ "load_page(\"" + url + "\")\n"
					+ "set_text_by_id(\"name\",\"Alice\",\"Name\",\"#SEP#\")\n"
					+ "click_element_by_id(\"go\",\"Greet\",\"#SEP#\")\n"
					+ "begin_step(\"2\",\"Check the greeting\")\n"
					+ "assert_text_present(\"" + greeting + "\",\"false\")\n").getBytes(StandardCharsets.UTF_8));
			Hashtable<String, String> config = new Hashtable<String, String>();
			config.put("mid", mid);
			config.put("mt", "REALBROWSER");
			config.put("ut", "1");
			config.put("ct", String.valueOf(System.currentTimeMillis()));
			config.put("locid", "AGENTKEY1");
			config.put("bt", "2");
			config.put("bv", "10101");
			config.put("tt", "0");
			return (String) ObjectHolder.getDCInstance("REALBROWSER").startDatacollection(config).get("xmlResponse");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
