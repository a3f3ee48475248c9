package com.calvodex.eum.url.wsdatacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Hashtable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The WebSocket monitor (mt WEBSOCKET, through the type to class dispatch) against an echo server
 * on loopback, over ws and over wss with key pairs made by keytool at test time.
 */
@Timeout(60)
class WebSocketURLDataCollectorTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void home() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
	}

	static WebSocketServer echoServer(String host) throws Exception {
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {}
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
			public void onMessage(WebSocket conn, String message) { conn.send("echo:" + message); }
			public void onError(WebSocket conn, Exception ex) {}
			public void onStart() {}
		};
		if (host != null) {
			server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(serverContext(host)));
		}
		server.start();
		for (int i = 0; i < 50 && server.getPort() == 0; i++) {
			Thread.sleep(100);
		}
		return server;
	}

	// A self-signed key pair for the host name, made by keytool into a PKCS12 file (password "secret")
	static SSLContext serverContext(String host) throws Exception {
		String file = tmp.resolve(host + ".p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", file, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=" + host, "-ext", "san=dns:" + host, "-validity", "10").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	static HashMap check(String url) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "1");
		config.put("a", url);
		config.put("t", "10");
		config.put("ignoretrust", "true");
		config.put("payload", "hello");
		config.put("pt", "1");
		config.put("acc", "echo:hello");
		return ObjectHolder.getDCInstance("WEBSOCKET").startDatacollection(config);
	}

	@Test
	void echoUpThenClosedPortDown() throws Exception {
		WebSocketServer server = echoServer(null);
		String url = "ws://127.0.0.1:" + server.getPort() + "/echo";
		HashMap up = check(url);
		assertEquals("1", up.get("availability"), String.valueOf(up.get("xmlResponse")));
		assertEquals("101", up.get("responsecode"));
		assertEquals("echo:hello", up.get("response"));
		assertTrue(String.valueOf(up.get("xmlResponse")).contains("acontentcheck=\"false\""));
		server.stop(1000);

		HashMap down = check(url);
		assertEquals("0", down.get("availability"));
		assertEquals("5312", down.get("responsecode"));
	}

	// wss: the TLS handshake is the collector's own, and so is the host-name check of the leaf
	@Test
	void wssChecksTheCertificateHostName() throws Exception {
		WebSocketServer good = echoServer("localhost");
		HashMap up = check("wss://localhost:" + good.getPort() + "/echo");
		assertEquals("1", up.get("availability"), String.valueOf(up.get("xmlResponse")));
		assertEquals("echo:hello", up.get("response"));
		good.stop(1000);

		WebSocketServer wrongHost = echoServer("other.example");
		HashMap down = check("wss://localhost:" + wrongHost.getPort() + "/echo");
		assertEquals("0", down.get("availability"));
		assertEquals("6002", down.get("responsecode"));
		wrongHost.stop(1000);
	}
}
