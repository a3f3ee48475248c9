package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Loopback pages (JDK HTTP or HTTPS server) for the web monitor tests. /ok: 200, header X-Test:
 * yes, body "hello METHOD URI BODY"; /fail: 500; /json: {"status":"ok","token":"abc123"}; any
 * page can set a cookie and has no security headers. Also runs a monitor through the agent's
 * type to class dispatch (conf/classes.conf), as the start does (eum.home = home/, probe).
 */
public class LoopbackPages implements AutoCloseable {

	public final String base;
	private final HttpServer server;

	public static LoopbackPages http() throws Exception {
		return new LoopbackPages(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
	}

	// A self-signed key made with the JDK's keytool in dir
	public static LoopbackPages https(Path dir) throws Exception {
		String ks = dir.resolve("pages.p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "pages", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "changeit").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		return new LoopbackPages(server, "https");
	}

	private LoopbackPages(HttpServer server, String scheme) {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		this.server = server;
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String page = path.equals("/json") ? "{\"status\":\"ok\",\"token\":\"abc123\"}" : "hello " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
			exchange.getResponseHeaders().add("X-Test", "yes");
			exchange.getResponseHeaders().add("X-Powered-By", "PHP/5.4");
			exchange.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
			exchange.getResponseHeaders().add("Content-Type", path.equals("/json") ? "application/json" : "text/html");
			byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = scheme + "://127.0.0.1:" + server.getAddress().getPort();
	}

	// A port on which nothing listens
	public static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static HashMap run(String mt, String... keysAndValues) throws Exception {
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("mid", "1");
		config.put("mt", mt);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return ObjectHolder.getDCInstance(mt).startDatacollection(config);
	}

	// The attributes of the result's root element, then of each of its child elements
	public static List<Map<String, String>> elements(HashMap result) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(((String) result.get("xmlResponse")).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		List<Map<String, String>> elements = new ArrayList<Map<String, String>>();
		elements.add(attributes(root));
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add(attributes((Element) child));
			}
		}
		return elements;
	}

	private static Map<String, String> attributes(Element element) {
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return map;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
