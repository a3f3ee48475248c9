package com.calvodex.eum.rca.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.AgentExecutor;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.rca.util.RCAUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * Root-cause analysis after a failure, as AgentExecutor starts it on a probe: a PORT monitor that
 * was up finds its port closed, so an RCATask runs the actions the data center allows (rcaFN:
 * traceroute, MTR, DNS and ping of the host) and keeps the result under temp/; the data center's
 * POST_RCA then has it posted to postUrl's /app/receivemultipartdata, here a loopback HTTPS server.
 */
@Timeout(120)
class RCADataCollectorTest {

	@Test
	void portGoingDownSendsItsAnalysisToTheDataCenter(@TempDir Path tmp) throws Exception {
		String home = System.getProperties().computeIfAbsent("eum.home", k -> Paths.get("../home").toAbsolutePath().normalize().toString()).toString();
		System.setProperty("useJNI", "true");
		ObjectHolder.setProbe(true);
		CompletableFuture<String> posted = new CompletableFuture<String>();
		HttpsServer dataCenter = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dataCenter.setHttpsConfigurator(new HttpsConfigurator(selfSigned(tmp)));
		dataCenter.createContext("/app/receivemultipartdata", exchange -> {
			posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "<DFSR failed=\"false\"/>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		dataCenter.start();
		int closedPort;
		try (ServerSocket unused = new ServerSocket(0)) {
			closedPort = unused.getLocalPort();
		}
		try {
			String ct = String.valueOf(System.currentTimeMillis());
			Hashtable<String, Object> config = new Hashtable<String, Object>();
			config.put("mid", "3001");
			config.put("mt", "PORT");
			config.put("locid", "AGENTKEY1");
			config.put("ct", ct);
			config.put("a", "127.0.0.1");
			config.put("port", String.valueOf(closedPort));
			config.put("t", "5");
			config.put("currentstatus", "1");
			config.put("rca", "1");
			config.put("rcaFN", "T|M|D|P");
			config.put("postUrl", "127.0.0.1:" + dataCenter.getAddress().getPort());
			ObjectHolder.getInstance().getMonitorConfDetails().setCachedConfiguration("rca-3001", config);
			ObjectHolder.getInstance().getMonitorConfDetails().setCachedProperties("rca-3001", new Hashtable<String, String>());
			AgentExecutor executor = new AgentExecutor();
			executor.setID("rca-3001");
			executor.collectData();

			File analysis = new File(home, "temp/RCA_3001_AGENTKEY1_" + ct + ".json");
			while (!analysis.exists() || !new String(Files.readAllBytes(analysis.toPath())).contains("\"version\":\"2\"")) {
				Thread.sleep(200);
			}
			RCADataCollector.postRCAtoDFS("3001", ct, ct, "AGENTKEY1", "", "apikey", "127.0.0.1:" + dataCenter.getAddress().getPort(), null, true, "");
			String body = posted.get(10, TimeUnit.SECONDS);
			assertEquals("3001", field(body, "MONITORID"), body);
			assertEquals("true", field(body, "ISRCA"), body);
			JSONObject content = new JSONObject(field(body, "CONTENT"));
			JSONObject host = content.getJSONObject("127.0.0.1");
			assertTrue(host.getString("traceroute").startsWith("Status=Success"), body);
			assertEquals("Success", host.getString("pingStatus"), body);
			assertEquals("127.0.0.1", new JSONObject(host.getString("mtrDetails")).getJSONArray("parsedMtr").getJSONObject(1).getString("destinationIp"), body);
			assertTrue(content.getJSONObject("DNS").getJSONArray("reverse_lookup").getJSONObject(0).has("domain"), body);
			assertFalse(analysis.exists(), "kept after the data center took it");
		} finally {
			dataCenter.stop(0);
		}
	}

	@Test
	void preRcaOnEveryUrlOfAReportLeavesOneRcaCountOnIt() throws Exception {
		// a report of two checks, both down and asking for pre-RCA: each schedules an analysis
		String report = "<?xml version=\"1.0\"?>\n<DC mid=\"3002\" locid=\"AGENTKEY1\">"
				+ "<Url mid=\"3002\" availability=\"0\" error_code=\"5301\" isprercareqd=\"true\"/>"
				+ "<Url mid=\"3002\" availability=\"0\" error_code=\"5301\" isprercareqd=\"true\"/></DC>";
		HashMap<Object, Object> urls = new HashMap<Object, Object>();
		urls.put("3002", "http://127.0.0.1/");
		String sent = new RCAUtil("URL", 1, urls, "apikey", String.valueOf(System.currentTimeMillis()), 0, report, "", true)
				.getResponsewithRCAScheduledCount();
		assertEquals("2", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sent)))
				.getDocumentElement().getAttribute("rca"), sent);
	}

	// Each tried IP keeps its own results
	@Test
	void eachTriedIpHasItsOwnPing() throws Exception {
		String home = System.getProperties().computeIfAbsent("eum.home", k -> Paths.get("../home").toAbsolutePath().normalize().toString()).toString();
		System.setProperty("useJNI", "true");
		ObjectHolder.setProbe(true);
		String ct = String.valueOf(System.currentTimeMillis());
		Hashtable<String, Object> config = new Hashtable<String, Object>();
		config.put("mid", "3003");
		config.put("mt", "PORT");
		config.put("locid", "AGENTKEY1");
		config.put("collectionTime", ct);
		config.put("a", "127.0.0.1");
		config.put("pc", "1");
		config.put("actions", "P");
		config.put("triedIps", "127.0.0.1,127.0.0.2");
		new RCADataCollector().startDatacollection(config);
		File analysis = new File(home, "temp/RCA_3003_AGENTKEY1_" + ct + ".json");
		JSONObject content = new JSONObject(new String(Files.readAllBytes(analysis.toPath())));
		analysis.delete();
		assertTrue(content.getJSONObject("127.0.0.1").getString("ping").contains("127.0.0.1 "), content.toString());
	}

	// The value of a part of a multipart form
	private static String field(String body, String name) {
		Matcher matcher = Pattern.compile("name=\"" + name + "\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
		return matcher.find() ? matcher.group(1) : null;
	}

	// A self-signed key pair made by the JDK's keytool
	private static SSLContext selfSigned(Path dir) throws Exception {
		String file = dir.resolve("dc.p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "dc",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", file, "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}
}
