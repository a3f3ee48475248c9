package com.calvodex.eum.adm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database type, port, database and properties read from each form of JDBC URL.
 */
class JDBCUrlTest {

	@BeforeAll
	static void setHome() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
	}

	@Test
	void readsTypePortAndDatabaseOfEachForm() throws Exception {
		JDBCUrl oracle = new JDBCUrl("jdbc:oracle:thin:@db.test:1522:ORCL");
		assertEquals("oracle|db.test|1522|ORCL", oracle.getDatabaseType() + "|" + oracle.getHostName() + "|" + oracle.getPortNumber() + "|" + oracle.getDatabase());

		JDBCUrl mysql = new JDBCUrl("jdbc:mysql://db.test:3307/shop");
		assertEquals("mysql|db.test|3307|shop", mysql.getDatabaseType() + "|" + mysql.getHostName() + "|" + mysql.getPortNumber() + "|" + mysql.getDatabase());

		JDBCUrl noPort = new JDBCUrl("jdbc:postgresql://db.test/shop");
		assertEquals("postgresql|db.test|5432|shop", noPort.getDatabaseType() + "|" + noPort.getHostName() + "|" + noPort.getPortNumber() + "|" + noPort.getDatabase());

		JDBCUrl jtds = new JDBCUrl("jdbc:jtds:sqlserver://db.test:1434/AMDB;appName=shop;ssl=request");
		assertEquals("sqlserver|1434|AMDB", jtds.getDatabaseType() + "|" + jtds.getPortNumber() + "|" + jtds.getDatabase());
		assertEquals(Map.of("appName", "shop", "ssl", "request"), jtds.getAttributes());
	}
}
