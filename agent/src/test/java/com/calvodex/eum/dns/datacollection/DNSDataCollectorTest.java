package com.calvodex.eum.dns.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.dns.util.XbillDohResolver;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.URIScheme;
import org.apache.hc.core5.http.impl.bootstrap.HttpAsyncServer;
import org.apache.hc.core5.http.nio.AsyncRequestConsumer;
import org.apache.hc.core5.http.nio.AsyncServerRequestHandler;
import org.apache.hc.core5.http.nio.entity.AsyncEntityProducers;
import org.apache.hc.core5.http.nio.support.AsyncResponseBuilder;
import org.apache.hc.core5.http.nio.support.BasicRequestConsumer;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http2.HttpVersionPolicy;
import org.apache.hc.core5.http2.impl.nio.bootstrap.H2ServerBootstrap;
import org.apache.hc.core5.http2.ssl.H2ServerTlsStrategy;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.reactor.ListenerEndpoint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Type;
import org.xbill.DNS.Zone;

/**
 * The DNS monitor (mt DNS, through the type to class dispatch of conf/classes.conf) against a name
 * server on loopback UDP that serves example.test.zone, and against a DNS-over-HTTPS endpoint
 * (HTTP/2 over TLS, application/dns-message) answering from the same zone.
 */
@Timeout(60)
class DNSDataCollectorTest {

	private static Zone zone;
	private static DatagramSocket dnsServer;
	private static HttpAsyncServer dohServer;
	private static String dohUrl;

	@BeforeAll
	static void startServers(@TempDir Path tmp) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		// the start runs the agent with -Dagent.probe=true; a probe queries the configured port
		ObjectHolder.setProbe(true);
		zone = new Zone(Name.fromString("example.test."), Paths.get(DNSDataCollectorTest.class.getResource("example.test.zone").toURI()).toString());

		dnsServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread udp = new Thread(() -> {
			byte[] buf = new byte[512];
			while (!dnsServer.isClosed()) {
				try {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					dnsServer.receive(in);
					byte[] out = answer(new Message(in.getData())).toWire(512);
					dnsServer.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				} catch (Exception e) {
					// closed at the end, or a bad packet
				}
			}
		});
		udp.setDaemon(true);
		udp.start();

		Path keystore = tmp.resolve("doh.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "doh", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
		assertTrue(keytool.waitFor(30, TimeUnit.SECONDS) && keytool.exitValue() == 0, "keytool");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		dohServer = H2ServerBootstrap.bootstrap()
				.setVersionPolicy(HttpVersionPolicy.FORCE_HTTP_2)
				.setCanonicalHostName("127.0.0.1")
				.setTlsStrategy(new H2ServerTlsStrategy(ssl))
				.register("/dns-query", new AsyncServerRequestHandler<org.apache.hc.core5.http.Message<HttpRequest, Void>>() {
					@Override
					public AsyncRequestConsumer<org.apache.hc.core5.http.Message<HttpRequest, Void>> prepare(HttpRequest request, EntityDetails entity, HttpContext context) {
						return new BasicRequestConsumer<>(() -> null);
					}

					@Override
					public void handle(org.apache.hc.core5.http.Message<HttpRequest, Void> request, ResponseTrigger trigger, HttpContext context) throws java.io.IOException, org.apache.hc.core5.http.HttpException {
						String query = request.getHead().getPath().replaceFirst(".*[?&]dns=", "").replaceFirst("&.*", "");
						byte[] out = answer(new Message(Base64.getUrlDecoder().decode(query))).toWire();
						trigger.submitResponse(AsyncResponseBuilder.create(200)
								.setEntity(AsyncEntityProducers.create(out, ContentType.create("application/dns-message"))).build(), context);
					}
				})
				.create();
		dohServer.start();
		ListenerEndpoint endpoint = dohServer.listen(new InetSocketAddress("127.0.0.1", 0), URIScheme.HTTPS).get();
		dohUrl = "https://127.0.0.1:" + ((InetSocketAddress) endpoint.getAddress()).getPort() + "/dns-query";
	}

	@AfterAll
	static void stopServers() {
		dnsServer.close();
		dohServer.close(CloseMode.IMMEDIATE);
	}

	/** An authoritative answer from the zone: the records, NXDOMAIN or no data. */
	private static Message answer(Message query) {
		Message response = new Message(query.getHeader().getID());
		response.getHeader().setFlag(Flags.QR);
		response.getHeader().setFlag(Flags.AA);
		Record question = query.getQuestion();
		response.addRecord(question, Section.QUESTION);
		SetResponse found = zone.findRecords(question.getName(), question.getType());
		if (found.isSuccessful()) {
			for (RRset set : found.answers()) {
				set.rrs().forEach(r -> response.addRecord(r, Section.ANSWER));
			}
		} else {
			if (found.isNXDOMAIN()) {
				response.getHeader().setRcode(Rcode.NXDOMAIN);
			}
			response.addRecord(zone.getSOA(), Section.AUTHORITY);
		}
		return response;
	}

	private static Hashtable<String, String> config(String server, String type) {
		Hashtable<String, String> config = new Hashtable<>();
		config.put("mt", "DNS");
		config.put("mid", "1");
		config.put("locid", "1");
		config.put("a", "example.test");
		config.put("server", server);
		config.put("port", String.valueOf(dnsServer.getLocalPort()));
		config.put("t", "5");
		config.put("lookupt", type);
		return config;
	}

	private static String collect(Hashtable<String, String> config) throws Exception {
		HashMap<?, ?> report = ObjectHolder.getDCInstance("DNS").startDatacollection(config);
		return String.valueOf(report.get("xmlResponse"));
	}

	// ipcheck="true" is the code's mismatch in both modes; the script_* and search attributes are
	// written only outside location-agent mode

	@Test
	void resolvesTheZoneRecordsAndReportsThem() throws Exception {
		Hashtable<String, String> config = config("127.0.0.1", "255");
		config.put("Search_Field", "Address");
		config.put("Search_Value", "192.0.2.10");
		config.put("tools", "true");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\"") && xml.contains(" ipcheck=\"false\""), xml);
		String records = new String(Base64.getDecoder().decode(xml.replaceFirst("(?s).* dnsrecords=\"([^\"]*)\".*", "$1")));
		for (String rr : new String[] {"A\t192.0.2.10", "AAAA\t2001:db8:0:0:0:0:0:10", "MX\t10 mail.example.test.", "TXT\t\"v=spf1 -all\"", "NS\tns1.example.test."}) {
			assertTrue(records.contains(rr), rr + " in " + records);
		}
	}

	@Test
	void reportsARecordThatDoesNotMatchAsMismatch() throws Exception {
		Hashtable<String, String> config = config("127.0.0.1", "1");
		config.put("Search_Field", "Address");
		config.put("Search_Value", "192.0.2.99");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" ipcheck=\"true\""), xml);

		config = config("127.0.0.1", "15");
		config.put("search_config", "[{\"target\":\"mx.other.test.\",\"priority\":\"10\"}]");
		xml = collect(config);
		assertTrue(xml.contains(" ipcheck=\"true\"") && xml.contains(" e0=\"rmw\""), xml);
	}

	// search_config does not drop the settings read after it, such as tools
	@Test
	void returnsTheToolsRecordsWithASearchConfig() throws Exception {
		Hashtable<String, String> config = config("127.0.0.1", "15");
		config.put("search_config", "[{\"target\":\"mail.example.test.\",\"priority\":\"10\"}]");
		config.put("tools", "true");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" dnsrecords=\""), xml);
	}

	@Test
	void findsASearchedPortThatTwoSrvRecordsShare() throws Exception {
		Hashtable<String, String> config = config("127.0.0.1", "33");
		config.put("a", "_sip._tcp.example.test");
		config.put("Search_Field", "Port");
		config.put("Search_Value", "5060");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" ipcheck=\"false\""), xml);
	}

	@Test
	void reportsFailedRecordsWithTheirOwnValues() throws Exception {
		Hashtable<String, String> config = config("127.0.0.1", "16");
		config.put("search_config", "[{\"rcdv\":\"a&b\"}]");
		String xml = collect(config);
		assertTrue(xml.contains(" failedRec=\"") && !xml.contains("a&b"), xml);

		config = config("127.0.0.1", "6");
		config.put("search_config", "[{\"pns\":\"ns1.example.test.\",\"admin\":\"other.example.test.\"}]");
		xml = collect(config);
		assertTrue(xml.contains("Refresh_Frequency:3600  Retry_Frequency:600"), xml);
	}

	@Test
	void looksUpOverDnsOverHttps() throws Exception {
		Hashtable<String, String> config = config(dohUrl, "15");
		config.put("Search_Field", "Target");
		config.put("Search_Value", "mail.example.test.");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" ipcheck=\"false\""), xml);
	}

	@Test
	void keepsTheDohUrlWhenTheIpTypeIsSet() throws Exception {
		XbillDohResolver resolver = new XbillDohResolver(dohUrl);
		resolver.ipType(0);
		assertEquals(dohUrl, resolver.getUriTemplate());
		Message reply = resolver.send(Message.newQuery(Record.newRecord(Name.fromString("example.test."), Type.MX, DClass.IN)));
		assertEquals(Rcode.NOERROR, reply.getRcode());
	}

	@Test
	void reportsAnUnsignedZoneAsDnssecTrouble() throws Exception {
		// the validator starts from the root's keys, which the loopback server does not hold
		Hashtable<String, String> config = config("127.0.0.1", "1");
		config.put("dnssec", "true");
		String xml = collect(config);
		assertTrue(xml.contains(" dnssec=\"false\"") && xml.contains(" dnssecTrouble=\"true\"") && xml.contains(" error_code=\"5621\""), xml);
	}

	@Test
	void reportsADnssecServerThatDoesNotAnswerAsDown() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Hashtable<String, String> config = config("127.0.0.1", "1");
			config.put("port", String.valueOf(silent.getLocalPort()));
			config.put("t", "1");
			config.put("dnssec", "true");
			String xml = collect(config);
			assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"5101\""), xml);
		}
	}
}
