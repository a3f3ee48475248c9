package com.calvodex.eum.ldap.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The LDAP monitor (mt LDAP through conf/classes.conf) against an in-memory directory on loopback:
 * bind, search and compare an attribute of the entries found.
 */
@Timeout(60)
class LDAPServerDataCollectorTest {

	private static InMemoryDirectoryServer directory;

	@BeforeAll
	static void startDirectory() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		ObjectHolder.setProbe(true);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=test", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
		directory.add("dn: uid=jdoe,dc=example,dc=test", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe", "mail: jdoe@example.test");
		directory.startListening();
	}

	@AfterAll
	static void stopDirectory() {
		directory.shutDown(true);
	}

	private static String collect(String password, String condition, String expected) throws Exception {
		Hashtable<String, String> config = new Hashtable<>();
		config.put("mt", "LDAP");
		config.put("mid", "12");
		config.put("locid", "7");
		config.put("LDAP_Server", "127.0.0.1");
		config.put("LDAP_Server_Port", String.valueOf(directory.getListenPort()));
		config.put("UserName", "cn=admin,dc=example,dc=test");
		config.put("Password", password);
		config.put("Is_Secured", "no");
		config.put("Timeout", "10");
		config.put("Search_Base", "dc=example,dc=test");
		config.put("Search_Filter", "(uid=jdoe)");
		config.put("Filter_Condition", condition);
		config.put("Matching_Attribute", "mail");
		config.put("Search_Result", expected);
		return String.valueOf(ObjectHolder.getDCInstance("LDAP").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void bindsAndFindsTheExpectedValueWithTheRightPasswordOnly() throws Exception {
		String xml = collect("secret", "equals", "JDOE@example.test");
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" searchmatching=\"success\"") && xml.contains(" searchrowcount=\"1\""), xml);
		assertTrue(xml.contains(" location_Id=\"7\""), xml);

		xml = collect("wrong", "equals", "jdoe@example.test");
		assertTrue(xml.contains(" availability=\"0\"") && xml.contains(" error_code=\"5037\""), xml);
	}

	@Test
	void reportsASearchThatMatchesNothingAsFailed() throws Exception {
		String xml = collect("secret", "contains", "JDOE");
		assertTrue(xml.contains(" availability=\"1\"") && xml.contains(" searchmatching=\"Failed : No matches found"), xml);
	}
}
