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
		JDBCUrl oracle = new JDBCUrl("jdbc:oracle:thin:@127.0.0.1:1522:ORCL");
		assertEquals("oracle|127.0.0.1|1522|ORCL", oracle.getDatabaseType() + "|" + oracle.getHostName() + "|" + oracle.getPortNumber() + "|" + oracle.getDatabase());

		JDBCUrl mysql = new JDBCUrl("jdbc:mysql://127.0.0.1:3307/shop");
		assertEquals("mysql|127.0.0.1|3307|shop", mysql.getDatabaseType() + "|" + mysql.getHostName() + "|" + mysql.getPortNumber() + "|" + mysql.getDatabase());

		JDBCUrl noPort = new JDBCUrl("jdbc:postgresql://127.0.0.1/shop");
		assertEquals("postgresql|127.0.0.1|5432|shop", noPort.getDatabaseType() + "|" + noPort.getHostName() + "|" + noPort.getPortNumber() + "|" + noPort.getDatabase());

		JDBCUrl jtds = new JDBCUrl("jdbc:jtds:sqlserver://127.0.0.1:1434/AMDB;appName=shop;ssl=request");
		assertEquals("sqlserver|1434|AMDB", jtds.getDatabaseType() + "|" + jtds.getPortNumber() + "|" + jtds.getDatabase());
		assertEquals(Map.of("appName", "shop", "ssl", "request"), jtds.getAttributes());
	}

	@Test
	void readsThePropertiesAfterASqlServerPortAndEachDb2Property() throws Exception {
		JDBCUrl sqlServer = new JDBCUrl("jdbc:sqlserver://127.0.0.1:1444;databaseName=shop;encrypt=false");
		assertEquals("sqlserver|1444", sqlServer.getDatabaseType() + "|" + sqlServer.getPortNumber());
		assertEquals(Map.of("databaseName", "shop", "encrypt", "false"), sqlServer.getAttributes());

		JDBCUrl db2 = new JDBCUrl("jdbc:db2://127.0.0.1:50001/shop:currentSchema=APP;fullyMaterializeLobData=true;");
		assertEquals("db2|50001|shop", db2.getDatabaseType() + "|" + db2.getPortNumber() + "|" + db2.getDatabase());
		assertEquals(Map.of("currentSchema", "APP", "fullyMaterializeLobData", "true"), db2.getAttributes());
	}
}
