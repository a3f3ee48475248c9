package com.calvodex.eum.domain.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.util.ObjectHolder;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The domain-expiry monitor (mt DOMAINEXPIRY, through the type to class dispatch) against a WHOIS
 * server on loopback, and an RDAP endpoint on loopback HTTP (bootstrap file and domain answers,
 * reached through -Drdap.bootstrap.url) for the domain whose WHOIS answer has no expiry date.
 */
@Timeout(60)
class DomainExpiryDataCollectorTest {

	private static final Instant WHOIS_EXPIRY = Instant.now().plus(100, ChronoUnit.DAYS).plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
	private static final Instant RDAP_EXPIRY = WHOIS_EXPIRY.plus(200, ChronoUnit.DAYS);
	private static ServerSocket whois;
	private static HttpServer rdap;

	@BeforeAll
	static void startServers() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		whois = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread answer = new Thread(() -> {
			while (!whois.isClosed()) {
				try (Socket s = whois.accept()) {
					String domain = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().trim();
					String reply = domain.startsWith("missing") ? "No match for \"" + domain.toUpperCase() + "\".\r\n"
							: "Domain Name: " + domain + "\r\nRegistrar: Loopback Registrar\r\nCreation Date: 2020-01-02T00:00:00Z\r\n"
							+ (domain.startsWith("nodate") ? "" : "Registry Expiry Date: " + WHOIS_EXPIRY + "\r\n")
							+ "Domain Status: clientTransferProhibited https://icann.org/epp#clientTransferProhibited\r\n";
					s.getOutputStream().write(reply.getBytes("UTF-8"));
				} catch (Exception e) {
					// closed
				}
			}
		});
		answer.setDaemon(true);
		answer.start();

		rdap = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://127.0.0.1:" + rdap.getAddress().getPort() + "/";
		rdap.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = path.equals("/dns.json") ? "{\"services\":[[[\"com\",\"uk\",\"loopbacktld\"],[\"" + base + "\"]]]}"
					: "{\"objectClassName\":\"domain\",\"status\":[\"active\"],\"events\":["
					+ "{\"eventAction\":\"registration\",\"eventDate\":\"2020-01-02T00:00:00Z\"},"
					+ "{\"eventAction\":\"expiration\",\"eventDate\":\"" + RDAP_EXPIRY + "\"},"
					+ "{\"eventAction\":\"last changed\",\"eventDate\":\"2024-01-02T00:00:00Z\"}],"
					+ "\"entities\":[{\"roles\":[\"registrar\"],\"vcardArray\":[\"vcard\",[[\"fn\",{},\"text\",\"RDAP Registrar\"]]]}]}";
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(path.equals("/dns.json") || path.startsWith("/domain/nodate.") ? 200 : 404, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		rdap.start();
		System.setProperty("rdap.bootstrap.url", base + "dns.json");
	}

	@AfterAll
	static void stopServers() throws Exception {
		whois.close();
		rdap.stop(0);
	}

	static HashMap check(String domain) throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "1");
		config.put("domain", domain);
		config.put("server", "127.0.0.1");
		config.put("port", String.valueOf(whois.getLocalPort()));
		return ObjectHolder.getDCInstance("DOMAINEXPIRY").startDatacollection(config);
	}

	@Test
	void expiryFromWhoisElseFromRdap() throws Exception {
		HashMap fromWhois = check("calvodex.com");
		assertEquals("1", fromWhois.get("availability"), String.valueOf(fromWhois.get("xmlResponse")));
		assertEquals(String.valueOf(WHOIS_EXPIRY.toEpochMilli()), fromWhois.get("expiryDate"));
		assertEquals("100", fromWhois.get("expiryDaysLeft"));
		assertEquals("Loopback Registrar", fromWhois.get("registrarInfo"));
		assertEquals("[\"clientTransferProhibited\"]", fromWhois.get("domainStatus"));

		HashMap fromRdap = check("nodate.com");
		assertEquals("1", fromRdap.get("availability"), String.valueOf(fromRdap.get("xmlResponse")));
		assertEquals(String.valueOf(RDAP_EXPIRY.toEpochMilli()), fromRdap.get("expiryDate"));
		assertEquals("300", fromRdap.get("expiryDaysLeft"));
		assertEquals("RDAP Registrar", fromRdap.get("registrarInfo"));

		HashMap missing = check("missing.com");
		assertEquals("0", missing.get("availability"));
		assertEquals("5402", missing.get("error_code"));
	}

	// RDAP by the last label for a multi-label public suffix and for a top-level label the public suffix list lacks
	@Test
	void rdapForSuffixesOutsideTheBootstrapKeys() throws Exception {
		for (String domain : new String[] {"nodate.co.uk", "nodate.loopbacktld"}) {
			assertEquals(String.valueOf(RDAP_EXPIRY.toEpochMilli()), check(domain).get("expiryDate"), domain);
		}
	}
}
