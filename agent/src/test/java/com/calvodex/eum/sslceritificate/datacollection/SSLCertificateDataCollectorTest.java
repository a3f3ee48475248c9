package com.calvodex.eum.sslceritificate.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Hashtable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSL certificate monitor (mt SSL_CERT, through the type to class dispatch) against TLS servers
 * on loopback whose certificates keytool makes at test time: valid for 30 days, expired, and
 * issued to another host name.
 */
@Timeout(60)
class SSLCertificateDataCollectorTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void home() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
	}

	// A TLS server with a self-signed certificate for cn, valid from startDate for 30 days
	static SSLServerSocket tlsServer(String cn, String startDate) throws Exception {
		String file = tmp.resolve(cn + startDate + ".p12").toString();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", file, "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=" + cn, "-ext", "san=dns:" + cn, "-startdate", startDate, "-validity", "30").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					((SSLSocket) s).startHandshake();
					s.getInputStream().read();
				} catch (Exception e) {
					// the client closes after the handshake, or the handshake fails
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	static HashMap check(ServerSocket server, String... keysAndValues) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "1");
		config.put("domain", "localhost");
		config.put("port", String.valueOf(server.getLocalPort()));
		config.put("t", "10");
		config.put("retryDelay", "0");
		// as from the start: a probe (-Dagent.probe=true) runs no cipher scan
		config.put("cipher_check", "false");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		HashMap result = ObjectHolder.getDCInstance("SSL_CERT").startDatacollection(config);
		server.close();
		return result;
	}

	@Test
	void validExpiredAndWrongHostCertificates() throws Exception {
		HashMap valid = check(tlsServer("localhost", "-1d"));
		assertEquals(1, valid.get("availability"), String.valueOf(valid.get("xmlResponse")));
		assertEquals(0, valid.get("errorcode"));
		assertEquals(28L, valid.get("certDaysLeft"));
		assertEquals(true, valid.get("isHostNameMatched"));

		HashMap expired = check(tlsServer("localhost", "-60d"));
		assertEquals(0, expired.get("availability"));
		assertEquals(6005, expired.get("errorcode"));
		assertEquals(0L, expired.get("certDaysLeft"));

		HashMap wrongHost = check(tlsServer("other.example", "-1d"));
		assertEquals(0, wrongHost.get("availability"));
		assertEquals(6002, wrongHost.get("errorcode"));
		assertEquals(false, wrongHost.get("isHostNameMatched"));
	}

	@Test
	void forcedIpsAfterAnEmptyEntryAndARefusedStartTls() throws Exception {
		// the empty entry before the comma is skipped and 127.0.0.1 is checked, without the retry
		HashMap forced = check(tlsServer("localhost", "-2d"), "forced_ips", ",127.0.0.1", "retry", "false");
		assertEquals(1, forced.get("availability"), String.valueOf(forced.get("xmlResponse")));

		// nothing listens: the STARTTLS connection is refused, a connect failure
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		assertEquals(5301, check(closed, "starttls", "true").get("errorcode"));
	}
}
