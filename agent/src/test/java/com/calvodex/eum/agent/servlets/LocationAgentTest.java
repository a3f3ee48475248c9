package com.calvodex.eum.agent.servlets;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Util;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The location agent's web server module (TOMCAT in conf/modules.conf, as the location start
 * writes it) started by Starter in this JVM, with eum.home a copy of the home folder: the servlets
 * of webapps/monitoragent behind RequestVerificationFilter, asked from loopback addresses.
 */
@Timeout(120)
class LocationAgentTest {

	static final String PORT_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><UC mid=\"1001\" mt=\"PORT\" locid=\"LOC1\" ct=\"1700000000000\">"
			+ "<CONFIG a=\"127.0.0.1\" port=\"%d\" t=\"10\"/></UC>";
	static String oldHome;
	static boolean oldLocationMode;
	static int webPort;
	static ServerSocket monitoredPort;

	@BeforeAll
	static void startWebServer() throws Exception {
		Path home = Paths.get("target/location-home").toAbsolutePath();
		if (Files.exists(home)) {
			try (Stream<Path> old = Files.walk(home)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Path source = Paths.get("../home").toAbsolutePath().normalize();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		Files.writeString(home.resolve("conf/modules.conf"), "TOMCAT=com.calvodex.eum.agent.startup.TomcatStartup\n");
		Files.writeString(home.resolve("conf/s247-dc-ips.txt"), "127.0.2.|");
		try (ServerSocket free = new ServerSocket(0)) {
			webPort = free.getLocalPort();
		}
		monitoredPort = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

		oldHome = System.getProperty("eum.home");
		// what the location start gives the agent: -Dsite24x7=true, cwd = eum.home (Tomcat's home);
		// set before the agent's classes read eum.home into their constants
		System.setProperty("eum.home", home.toString());
		oldLocationMode = ObjectHolder.isSite24x7();
		System.setProperty("catalina.home", home.toString());
		System.setProperty("catalina.base", home.toString());
		System.setProperty("eum.http.port", String.valueOf(webPort));
		System.setProperty("agent.allowedips", "127.0.0.");
		ObjectHolder.setSite24x7(true);
		Starter.startModules("TOMCAT");
		while (!Starter.isStarted()) {
			Thread.sleep(200);
		}
	}

	@AfterAll
	static void stopWebServer() throws Exception {
		Starter.shutdownModule("TOMCAT");
		monitoredPort.close();
		ObjectHolder.setSite24x7(oldLocationMode);
		System.clearProperty("agent.allowedips");
		if (oldHome == null) {
			System.clearProperty("eum.home");
		} else {
			System.setProperty("eum.home", oldHome);
		}
	}

	// HTTP/1.0 request from the given local address, no Content-Type when null; returns the body
	static String request(String from, String method, String path, String contentType, String body) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), webPort, InetAddress.getByName(from), 0)) {
			s.setSoTimeout(60000);
			byte[] content = body.getBytes(UTF_8);
			OutputStream out = s.getOutputStream();
			out.write((method + " /monitoragent" + path + " HTTP/1.0\r\n" + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
					+ "Content-Length: " + content.length + "\r\n\r\n").getBytes(UTF_8));
			out.write(content);
			String response = new String(s.getInputStream().readAllBytes(), UTF_8);
			return response.substring(response.indexOf("\r\n\r\n") + 4);
		}
	}

	@Test
	void portMonitorXmlGetsTheCollectorResult() throws Exception {
		String dc = request("127.0.0.1", "POST", "/DataCollectionServlet", "text/xml", String.format(PORT_XML, monitoredPort.getLocalPort()));
		assertTrue(dc.contains("<DC ") && dc.contains(" mid=\"1001\"") && dc.contains(" availability=\"1\"") && dc.contains(" error_code=\"0\""), dc);
	}

	@Test
	void filterRefusesAddressesOutsideAllowedIpsAndDcIpsFile() throws Exception {
		String refused = request("127.0.1.1", "POST", "/DataCollectionServlet", "text/xml", String.format(PORT_XML, monitoredPort.getLocalPort()));
		assertTrue(refused.contains("error_code=\"5105\"") && refused.contains("request_ip=\"127.0.1.1\""), refused);
		// conf/s247-dc-ips.txt allows 127.0.2.x
		assertEquals("127.0.2.1", request("127.0.2.1", "GET", "/myIp", "text/plain", ""));
	}

	@Test
	void streamingServletSendsStatusEventsThenTheResult() throws Exception {
		String form = "urlinfo=" + URLEncoder.encode(String.format(PORT_XML, monitoredPort.getLocalPort()), UTF_8);
		String events = request("127.0.0.1", "POST", "/StreamingDataCollectionServlet", "application/x-www-form-urlencoded", form);
		int status = events.indexOf("event:job_status\ndata: Processing the request\n\n");
		int result = events.indexOf("event:job_result\ndata:<?xml");
		assertTrue(status >= 0 && result > status && events.indexOf(" availability=\"1\"", result) > 0, events);
	}

	@Test
	void metricsServletAnswersMyIpAndBuildStats() throws Exception {
		assertEquals("127.0.0.1", request("127.0.0.1", "GET", "/myIp", "text/plain", ""));
		String stats = request("127.0.0.1", "GET", "/buildStats?fieldNames=JavaVersion", "text/plain", "");
		assertEquals("{\"JavaVersion\":\"" + System.getProperty("java.version") + "\"}", stats);
	}

	@Test
	void packagesVersionAnswersAShortFieldName() throws Exception {
		String packages = request("127.0.0.1", "GET", "/packagesVersion?fieldNames=NODE16V", "text/plain", "");
		assertEquals("{\"NODE16V\":\"" + Util.trim(System.getenv("node16_version")) + "\"}", packages);
	}

	// two monitors sent without their configuration: the agent asks for it again
	@Test
	void monitorsWithoutConfigurationGetTheNotInSyncError() throws Exception {
		String dc = request("127.0.0.1", "POST", "/DataCollectionServlet", "text/xml",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><MONITORS mid=\"2000\" mt=\"PORT\" locid=\"LOC1\"><UC mid=\"2001\" mt=\"PORT\" locid=\"LOC1\"/><UC mid=\"2002\" mt=\"PORT\" locid=\"LOC1\"/></MONITORS>");
		assertEquals(Util.getConfigNotInSyncErrorResponse(), dc);
	}

	// the monitor XML posted without a Content-Type; the MCP tools asked without locid, ct and log
	@Test
	void requestsWithoutOptionalPartsAreAnswered() throws Exception {
		String dc = request("127.0.0.1", "POST", "/DataCollectionServlet", null, String.format(PORT_XML, monitoredPort.getLocalPort()));
		assertTrue(dc.contains(" mid=\"1001\"") && dc.contains(" availability=\"1\""), dc);
		assertEquals("{}", request("127.0.0.1", "POST", "/mcp", "application/x-www-form-urlencoded", "mid=1&a=http%3A%2F%2F127.0.0.1%3A1%2Fmcp"));
	}
}
