package com.calvodex.eum.firefox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.firefox.wpa.gecko.CustomDriver;
import com.calvodex.eum.realbrowser.play.PlayController;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.openqa.selenium.JavascriptExecutor;

/**
 * A Firefox (bt 1) homepage check gives one result: in the browser image it is collected there,
 * and the browser agent takes the collector's request (a Properties).
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FirefoxHomePageTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@BeforeAll
	static void home() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
	}

	// bv 12501 in the image (firefox.DockerAgent): nothing is sent back to the image's own port
	@Test
	void theImageCollectsThePageItself() throws Exception {
		try (ServerSocket dockerPort = new ServerSocket(0, 5, LOOPBACK); ServerSocket closed = new ServerSocket(0, 1, LOOPBACK)) {
			Hashtable<Object, Object> config = new Hashtable<>();
			config.put("mt", "HOMEPAGE");
			config.put("mid", "9301");
			config.put("locid", "1");
			config.put("ct", String.valueOf(System.currentTimeMillis()));
			config.put("a", "http://127.0.0.1:" + closed.getLocalPort() + "/");
			config.put("bt", 1);
			config.put("bv", 12501);
			config.put("changeRBMToLatest", true);
			config.put("dockerPort", dockerPort.getLocalPort());
			config.put("startTime", System.currentTimeMillis());
			config.put("dctimeout", 5);
			config.put("isLighthouse", "false");
			// a browser of its own, quit after the check (not kept in the browser pool)
			config.put("isFFNewInstance", "true");
			Map response = new DockerRequestHandler().getResponse(config);
			// 45003: handed to site24x7scripts/executeFirefoxDocker.sh, the image started again
			assertNotEquals("45003", String.valueOf(response.get("errorcode")), String.valueOf(response));
			dockerPort.setSoTimeout(200);
			assertThrows(SocketTimeoutException.class, dockerPort::accept, String.valueOf(response));
		}
	}

	// bv 101 on the browser agent: PlayController answers the request on the same socket
	@Test
	void theBrowserAgentAnswersTheCollector() throws Exception {
		try (ServerSocket agent = new ServerSocket(0, 5, LOOPBACK)) {
			new Thread(() -> {
				try {
					PlayController controller = new PlayController();
					controller.setSocket(agent.accept());
					controller.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			Properties config = new Properties();
			config.put("mt", "HOMEPAGE");
			config.put("mid", "9302");
			config.put("bt", "1");
			config.put("bv", "101");
			config.put("isLighthouse", "false");
			try (Socket socket = new Socket(LOOPBACK, agent.getLocalPort())) {
				socket.setSoTimeout(20000);
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(config);
				out.flush();
				Map response = (Map) new ObjectInputStream(socket.getInputStream()).readObject();
				// no page address: the collector's own answer
				assertEquals("9016", String.valueOf(response.get("errorcode")), String.valueOf(response));
			}
		}
	}

	// A probe's bv 83 homepage (firefoxv83) is not handed the free Firefox 63 a bv 65 one left in the pool
	@Test
	void thePoolGivesABv83CheckAFirefox83() {
		String v63 = CustomDriver.instanceManager("GET", null, "9303", 65, "firefoxv63", "63.0.247");
		CustomDriver.instanceManager("SET", v63, "9303", 65, "firefoxv63", "63.0.247");
		String v83 = CustomDriver.instanceManager("GET", null, "9304", 83, "firefoxv83", "83.0");
		try {
			String agent = String.valueOf(((JavascriptExecutor) CustomDriver.getWebDriver(v83)).executeScript("return navigator.userAgent"));
			assertTrue(agent.contains("Firefox/83.0 "), agent);
		} finally {
			// the Firefox 63 leaves the pool too, and both are quit
			CustomDriver.instanceManager("GET", null, "9303", 65, "firefoxv63", "63.0.247");
			for (String handle : new String[] { v63, v83 }) {
				CustomDriver.getWebDriver(handle).quit();
				CustomDriver.decrementCreatedInstance();
			}
		}
	}
}
