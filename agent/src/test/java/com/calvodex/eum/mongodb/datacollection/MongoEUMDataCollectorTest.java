package com.calvodex.eum.mongodb.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.mongo.MongoStandIn;

/**
 * The MongoDB monitor (mt MONGODB through conf/classes.conf) against the wire-protocol stand-in on
 * loopback: server status, connections and per-database statistics after a SCRAM login, and the
 * codes for a wrong password (12401 is the code's own for a failed login; the driver reports it on
 * the first command, so 12400) and for a login the server asks for but the monitor does not give.
 */
@Timeout(60)
class MongoEUMDataCollectorTest {

	private static MongoStandIn server;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = new MongoStandIn(new File("src/test/resources/apps/mongodb.json"), 0);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	private static String collect(String authreq, String password) throws Exception {
		return collect(server.getPort(), "2001", authreq, password);
	}

	private static String collect(int port, String mid, String authreq, String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "MONGODB");
		config.put("mid", mid);
		config.put("hostname", "127.0.0.1");
		config.put("port", String.valueOf(port));
		config.put("authreq", authreq);
		config.put("username", "admin");
		if (password != null) {
			config.put("password", password);
		}
		return String.valueOf(ObjectHolder.getDCInstance("MONGODB").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheServerAfterTheLoginOnly() throws Exception {
		String xml = collect("Yes", "s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" hostname=\"db1:27017\"") && xml.contains(" usedConnections=\"5\"")
				&& xml.matches("(?s).*<Value>shop</Value>\\s*<Value>3</Value>\\s*<Value>1500</Value>.*"), xml);

		xml = collect("Yes", "wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" error_code=\"12400\""), xml);

		xml = collect("No", "");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" error_code=\"12400\""), xml);
	}

	// A login asked for without a password fails before any command and is reported down
	@Test
	void aLoginWithoutAPasswordIsReportedDown() throws Exception {
		String xml = collect("Yes", null);
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains(" error_code=\"12401\""), xml);
	}

	// A secondary whose last write is 120 s behind the primary's lags 2 minutes
	@Test
	void replicationLagOfASecondaryIsCountedFromThePrimary(@TempDir Path tmp) throws Exception {
		Path data = tmp.resolve("mongodb.json");
		Files.writeString(data, Files.readString(Paths.get("src/test/resources/apps/mongodb.json"))
				.replace("\"process\": \"mongod\",", "\"process\": \"mongod\", \"repl\": {\"setName\": \"rs0\", \"ismaster\": false, \"secondary\": true, \"me\": \"db2:27017\"},")
				.replace("\"replSetGetStatus\": {\"ok\": 0.0, \"errmsg\": \"not running with --replSet\", \"code\": 76, \"codeName\": \"NoReplicationEnabled\"}",
						"\"replSetGetStatus\": {\"set\": \"rs0\", \"members\": [{\"name\": \"db1:27017\", \"stateStr\": \"PRIMARY\", \"optime\": {\"ts\": {\"$timestamp\": {\"t\": 1765936800, \"i\": 1}}}},"
						+ " {\"name\": \"db2:27017\", \"stateStr\": \"SECONDARY\", \"optime\": {\"ts\": {\"$timestamp\": {\"t\": 1765936680, \"i\": 1}}}}], \"ok\": 1.0}"));
		MongoStandIn replica = new MongoStandIn(data.toFile(), 0);
		try {
			String xml = collect(replica.getPort(), "2002", "Yes", "s3cret");
			assertTrue(xml.contains(" ThisNode=\"db2:27017\"") && xml.contains(" ReplicationLag=\"2.0\""), xml);
		} finally {
			replica.stop();
		}
	}
}
