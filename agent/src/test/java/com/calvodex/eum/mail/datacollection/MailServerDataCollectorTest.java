package com.calvodex.eum.mail.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The mail monitors (mt SMTP, POP, IMAP and the round trip MAIL, through conf/classes.conf)
 * against SMTP, POP3 and IMAP servers on loopback: SMTP sends the test mail, POP and IMAP find it
 * by its subject and delete it, the round trip does both.
 */
@Timeout(60)
class MailServerDataCollectorTest {

	private static GreenMail mail;

	@BeforeAll
	static void startServers() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		mail.setUser("user@mail.example", "user", "secret");
	}

	@AfterAll
	static void stopServers() {
		mail.stop();
	}

	@BeforeEach
	void emptyTheMailbox() throws Exception {
		mail.purgeEmailFromAllMailboxes();
	}

	private static Hashtable<String, String> config(String mt, int port, String subject) {
		Hashtable<String, String> config = new Hashtable<>();
		config.put("mt", mt);
		config.put("mid", "12");
		config.put("locid", "1");
		config.put("ut", "1");
		config.put("a", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("userName", "user");
		config.put("password", "secret");
		config.put("mailSubject", subject);
		config.put("t", "10");
		return config;
	}

	private static String collect(Hashtable<String, String> config) throws Exception {
		return String.valueOf(ObjectHolder.getDCInstance(config.get("mt")).startDatacollection(config).get("xmlResponse"));
	}

	private static void deliver(String subject) {
		GreenMailUtil.sendTextEmail("user@mail.example", "probe@mail.example", subject, "Test Message", mail.getSmtp().getServerSetup());
	}

	@Test
	void smtpSendsTheTestMail() throws Exception {
		Hashtable<String, String> config = config("SMTP", mail.getSmtp().getPort(), "Probe SMTP");
		config.put("fetchEnabled", "true");
		config.put("authRequired", "true");
		config.put("fromEmailId", "probe@mail.example");
		config.put("toEmailId", "user@mail.example");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\""), xml);
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Probe SMTP", received[0].getSubject());
	}

	// without fromEmailId the test mail goes out from the collector's own sender, not the recipient
	@Test
	void smtpSendsFromTheDefaultSenderWithoutFromEmailId() throws Exception {
		Hashtable<String, String> config = config("SMTP", mail.getSmtp().getPort(), "Probe SMTP sender");
		config.put("fetchEnabled", "true");
		config.put("authRequired", "true");
		config.put("toEmailId", "user@mail.example");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\""), xml);
		assertEquals("noreply@mail.example", mail.getReceivedMessages()[0].getFrom()[0].toString());
	}

	// with sslEnabled the greeting check goes to sslPort, where the server speaks SSL
	@Test
	void smtpChecksTheGreetingOnTheSslPort() throws Exception {
		GreenMail smtps = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
		smtps.start();
		Path trust = Files.createTempFile("greenmail", ".p12");
		try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
			Files.copy(in, trust, StandardCopyOption.REPLACE_EXISTING);
			System.setProperty("javax.net.ssl.trustStore", trust.toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			Hashtable<String, String> config = config("SMTP", mail.getSmtp().getPort(), "Probe SMTPS");
			config.put("sslEnabled", "true");
			config.put("sslPort", String.valueOf(smtps.getSmtps().getPort()));
			String xml = collect(config);
			assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\""), xml);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			Files.delete(trust);
			smtps.stop();
		}
	}

	@Test
	void popFindsTheMailByItsSubjectAndDeletesIt() throws Exception {
		deliver("Probe POP");
		long before = System.currentTimeMillis();
		String xml = collect(config("POP", mail.getPop3().getPort(), "Probe POP"));
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\""), xml);
		// ct is the time of the collection, not the configuration's ut
		assertTrue(Long.parseLong(xml.replaceFirst("(?s).* ct=\"(\\d+)\".*", "$1")) >= before, xml);
		assertEquals(0, mail.getReceivedMessages().length);

		Hashtable<String, String> config = config("POP", mail.getPop3().getPort(), "Probe POP");
		config.put("password", "wrong");
		xml = collect(config);
		assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"5502\""), xml);
	}

	@Test
	void imapFindsTheMailByItsSubjectAndDeletesIt() throws Exception {
		deliver("Probe IMAP");
		Hashtable<String, String> config = config("IMAP", mail.getImap().getPort(), "Probe IMAP");
		config.put("tlsEnabled", "false");
		String xml = collect(config);
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\""), xml);
		assertEquals(0, mail.getReceivedMessages().length);

		config.put("password", "wrong");
		xml = collect(config);
		assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"5502\""), xml);
	}

	@Test
	void roundTripFindsTheMailItSentOverPopAndImap() throws Exception {
		String[][] fetches = {{"1", String.valueOf(mail.getPop3().getPort()), "popRespTime"}, {"2", String.valueOf(mail.getImap().getPort()), "imapRespTime"}};
		for (String[] fetch : fetches) {
			Hashtable<String, String> config = config("MAIL", mail.getSmtp().getPort(), "Probe round trip " + fetch[0]);
			config.put("fetchEnabled", "true");
			config.put("fetchType", fetch[0]);
			config.put("fromEmailId", "probe@mail.example");
			config.put("toEmailId", "user@mail.example");
			config.put("fsHost", "127.0.0.1");
			config.put("fsport", fetch[1]);
			config.put("fsUserName", "user");
			config.put("fsPassword", "secret");
			String xml = collect(config);
			assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" error_code=\"0\"") && xml.contains(" " + fetch[2] + "=\""), xml);
			assertEquals(0, mail.getReceivedMessages().length);
		}
	}
}
