package com.calvodex.eum.firefox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.realbrowser.play.RealBrowserExecutor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Firefox real-browser runs with the tests' eum.home (a copy of home/), where neither geckodriver
 * nor Firefox is: each ends in the browser-start error 9013 of the local Firefox player.
 */
@Timeout(60)
class FirefoxRealBrowserTest {

	@BeforeAll
	static void home() {
		String home = Paths.get("../home").toAbsolutePath().normalize().toString();
		System.getProperties().putIfAbsent("eum.home", home);
		System.getProperties().putIfAbsent("server.dir", home);
		// the image's scripts folder, for functions.py
		System.getProperties().putIfAbsent("python.path", Paths.get(System.getProperty("eum.home"), "RealBrowser", "scripts").toString());
		ObjectHolder.setProbe(true);
	}

	private static Hashtable<Object, Object> request(String mid, String bv) throws Exception {
		Path script = Paths.get(System.getProperty("eum.home"), "RealBrowser", "scripts", mid + "-1.py");
		Files.write(script, "begin_step(\"1\",\"Open\",\"http://127.0.0.1:1/\")\nload_page(\"http://127.0.0.1:1/\")\n".getBytes(StandardCharsets.UTF_8));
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

	// bv 12501 inside the browser image (firefox.DockerAgent): the request carries the agent's
	// changeRBMToLatest and is played here, not sent back to the image's docker socket
	@Test
	void theImagePlaysTheRequestWithTheLocalPlayer() throws Exception {
		Hashtable<Object, Object> config = request("9201", "12501");
		config.put("changeRBMToLatest", true);
		Map response = new DockerRequestHandler().getResponse(config);
		assertEquals("9013", String.valueOf(response.get("errorCode")), String.valueOf(response));
	}

	// bv 10101 on the browser agent: site24x7scripts/executeFirefoxDocker.sh runs the image's program
	@Test
	void theBrowserAgentRunsTheFirefoxImage() throws Exception {
		Hashtable<Object, Object> config = request("9202", "10101");
		RealBrowserExecutor rbm = new RealBrowserExecutor();
		rbm.setMonitorId("9202");
		rbm.setLocId("AGENTKEY1");
		rbm.setCollectionTime(Long.parseLong(config.get("ct").toString()));
		Map<String, String> response = rbm.execute(config, "firefox10101");
		assertEquals("9013", String.valueOf(response.get("errorCode")), String.valueOf(response));
	}
}
