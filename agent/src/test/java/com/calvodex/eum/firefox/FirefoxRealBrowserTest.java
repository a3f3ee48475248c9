package com.calvodex.eum.firefox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutor;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Firefox real-browser runs with the tests' eum.home (a copy of home/): the local Firefox player
 * drives Debian's firefox-esr through the geckodriver stand-in under RealBrowser/firefoxv63/firefox.
 * Both routes play at once, each in its own Firefox, against a page on loopback that greets with
 * "Hello-" and the name typed in: bv 12501 inside the browser image (firefox.DockerAgent's
 * DockerRequestHandler) plays the whole script; bv 10101 on the browser agent
 * (site24x7scripts/executeFirefoxDocker.sh runs the image's program) stops at a missing element.
 */
@Timeout(240)
class FirefoxRealBrowserTest {

	private static final String PAGE = "<html><head><title>Greeter</title></head><body><input id='name'><button id='go' onclick=\""
			+ "document.getElementById('out').textContent='Hello-'+document.getElementById('name').value\">Greet</button>"
			+ "<p id='out'></p></body></html>";

	@Test
	void scriptsPlayInFirefoxOnBothRoutesAndAMissingElementFailsItsStep() throws Exception {
		String home = Paths.get("../home").toAbsolutePath().normalize().toString();
		System.getProperties().putIfAbsent("eum.home", home);
		System.getProperties().putIfAbsent("server.dir", home);
		// the image's scripts folder, for functions.py
		System.getProperties().putIfAbsent("python.path", Paths.get(System.getProperty("eum.home"), "RealBrowser", "scripts").toString());
		ObjectHolder.setProbe(true);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			CompletableFuture<Map> image = CompletableFuture.supplyAsync(() -> {
				try {
					Hashtable<Object, Object> config = request("9201", "12501", url, "click_element_by_id(\"go\",\"Greet\",\"#SEP#\")");
					config.put("changeRBMToLatest", true);
					return new DockerRequestHandler().getResponse(config);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			Hashtable<Object, Object> config = request("9202", "10101", url, "click_element_by_id(\"missing\",\"Missing\",\"#SEP#\")");
			RealBrowserExecutor rbm = new RealBrowserExecutor();
			rbm.setMonitorId("9202");
			rbm.setLocId("AGENTKEY1");
			rbm.setCollectionTime(Long.parseLong(config.get("ct").toString()));
			Map<String, String> failed = rbm.execute(config, "firefox10101");
			Map played = image.get();
			assertEquals("true|0", played.get("availability") + "|" + played.get("errorCode"), String.valueOf(played));
			assertTrue(String.valueOf(played.get("steps")).matches("(?s).*stepId\\W+1\\W.*stepId\\W+2\\W.*"), String.valueOf(played));
			assertEquals("false|5408|2", failed.get("availability") + "|" + failed.get("errorCode") + "|" + failed.get("failedStepId"), String.valueOf(failed));
			assertTrue(String.valueOf(failed.get("steps")).matches("(?s).*stepId\\W+1\\W.*"), String.valueOf(failed));
		} finally {
			server.stop(0);
		}
	}

	// step 1 opens the page and types a name; step 2 clicks (the button, or a missing element) and
	// checks the greeting
	private static Hashtable<Object, Object> request(String mid, String bv, String url, String click) throws Exception {
		Path script = Paths.get(System.getProperty("eum.home"), "RealBrowser", "scripts", mid + "-1.py");
		Files.write(script, ("begin_step(\"1\",\"Open\",\"" + url + "\")\nload_page(\"" + url + "\")\n"
				+ "set_text_by_id(\"name\",\"Alice\",\"Name\",\"#SEP#\")\n"
				+ "begin_step(\"2\",\"Greet\")\n" + click + "\nassert_text_present(\"Hello-Alice\",\"false\")\n").getBytes(StandardCharsets.UTF_8));
		Hashtable<Object, Object> config = new Hashtable<>();
		config.put("mt", "REALBROWSER");
		config.put("mid", mid);
		config.put("locId", "AGENTKEY1");
		config.put("ct", String.valueOf(System.currentTimeMillis()));
		config.put("bt", "1");
		config.put("bv", bv);
		config.put("sfn", script.toString());
		config.put("ut", "1");
		config.put("resolution", "1024,768");
		return config;
	}
}
