package com.calvodex.eum.informix.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.FileReader;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Informix monitor (mt INFORMIX through conf/classes.conf) through the stand-in Informix
 * driver against an H2 TCP server on loopback that holds the server's sysmaster tables: every
 * table it sends (dbspaces, databases, sessions, chunks, transactions, logs, locks, shared memory,
 * HDR, backups, CPU, scans and sorts) has rows, and the errors for a wrong password and a server
 * that is down.
 */
@Timeout(60)
class InformixEUMDataCollectorTest {

	private static Server server;
	private static Connection sysmaster;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		sysmaster = DriverManager.getConnection("jdbc:h2:mem:ol_informix;DB_CLOSE_DELAY=-1", "informix", "in4mix");
		RunScript.execute(sysmaster, new FileReader("src/test/resources/apps/informix-sysmaster.sql"));
		server = Server.createTcpServer("-tcpPort", "0").start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
		sysmaster.close();
	}

	private static String collect(int port, String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "INFORMIX");
		config.put("hostname", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("informixserver", "ol_informix");
		config.put("username", "informix");
		config.put("password", password);
		config.put("logintimeout", "5000");
		return String.valueOf(ObjectHolder.getDCInstance("INFORMIX").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheServerWithTheRightPasswordOnly() throws Exception {
		String xml = collect(server.getPort(), "in4mix");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" BufferReads=\"987654\"") && xml.contains("<Value>datadbs</Value>")
				&& xml.contains("<Value>stores</Value>") && xml.contains("<Value>webapp</Value>") && xml.contains("<Value>RX</Value>")
				&& !xml.matches("(?s).*<TABULAR[^>]*>\\s*<Row>((?!</Row>).)*</Row>\\s*</TABULAR>.*"), xml);

		xml = collect(server.getPort(), "wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("Incorrect password or user informix is not valid."), xml);

		xml = collect(1, "in4mix");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" custom_dc_error_message=\"am.webclient.discovery.informix.hostporterror\""), xml);
	}
}
