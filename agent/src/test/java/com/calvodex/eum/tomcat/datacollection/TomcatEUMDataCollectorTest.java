package com.calvodex.eum.tomcat.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

import org.apache.catalina.Context;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.manager.JMXProxyServlet;
import org.apache.catalina.manager.StatusManagerServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.appservers.JmxHost;

/**
 * The Tomcat monitor (mt TOMCAT through conf/classes.conf) against an embedded Tomcat on loopback
 * with the manager's status and JMX proxy servlets behind Basic login (roles manager-status and
 * manager-jmx), and a data source registered as Tomcat registers one: the status, memory, thread
 * and request figures, the data source's JDBC row and connection details, and the authentication
 * error for a wrong password.
 */
@Timeout(60)
class TomcatEUMDataCollectorTest {

	private static Tomcat tomcat;
	private static ObjectName dataSource;

	@BeforeAll
	static void startTomcat() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setHostname("127.0.0.1");
		tomcat.getConnector().setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Context manager = tomcat.addContext("/manager", null);
		Tomcat.addServlet(manager, "status", new StatusManagerServlet());
		manager.addServletMappingDecoded("/status/*", "status");
		Tomcat.addServlet(manager, "jmxproxy", new JMXProxyServlet());
		manager.addServletMappingDecoded("/jmxproxy/*", "jmxproxy");
		for (String[] area : new String[][] {{"/status/*", "manager-status"}, {"/jmxproxy/*", "manager-jmx"}}) {
			SecurityCollection collection = new SecurityCollection();
			collection.addPatternDecoded(area[0]);
			SecurityConstraint constraint = new SecurityConstraint();
			constraint.addCollection(collection);
			constraint.addAuthRole(area[1]);
			manager.addConstraint(constraint);
			manager.addSecurityRole(area[1]);
			tomcat.addRole("tomcat", area[1]);
		}
		LoginConfig login = new LoginConfig();
		login.setAuthMethod("BASIC");
		manager.setLoginConfig(login);
		manager.getPipeline().addValve(new BasicAuthenticator());
		tomcat.addUser("tomcat", "s3cret");
		tomcat.start();
		dataSource = new ObjectName("Catalina:type=DataSource,host=localhost,context=/shop,class=javax.sql.DataSource,name=\"jdbc/shop\"");
		ManagementFactory.getPlatformMBeanServer().registerMBean(new JmxHost.Bean().attr("url", () -> "jdbc:postgresql://localhost:5433/shop")
				.attr("numActive", () -> 3).attr("numIdle", () -> 2).attr("maxTotal", () -> 20).attr("maxIdle", () -> 8), dataSource);
	}

	@AfterAll
	static void stopTomcat() throws Exception {
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(dataSource);
		tomcat.stop();
		tomcat.destroy();
	}

	private static Properties config(String password) {
		Properties config = new Properties();
		config.put("mt", "TOMCAT");
		config.put("host", "127.0.0.1");
		config.put("port", String.valueOf(tomcat.getConnector().getLocalPort()));
		config.put("version", "7");
		config.put("tomcatmanagerurl", "manager");
		config.put("username", "tomcat");
		config.put("password", password);
		return config;
	}

	@Test
	void readsTheManagerWithTheRightPasswordOnly() throws Exception {
		Hashtable<Object, Object> config = new Hashtable<>(config("s3cret"));
		Properties components = new Properties();
		for (String component : new String[] {"MEMORYPOOL", "WEBAPP", "SERVLET", "GLOBALREQUESTPROCESSOR", "JDBC", "THREAD", "GCINFO", "STUCKTHREADS"}) {
			components.put(component, Boolean.TRUE);
		}
		config.put("DCComponents", components);
		String xml = String.valueOf(ObjectHolder.getDCInstance("TOMCAT").startDatacollection(config).get("xmlResponse"));
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains("<Value>jdbc/shop_/shop</Value>"), xml);

		xml = String.valueOf(ObjectHolder.getDCInstance("TOMCAT").startDatacollection(new Hashtable<>(config("wrong"))).get("xmlResponse"));
		assertTrue(xml.contains(" script_health=\"1\"") && xml.contains("custom_dc_error_message=\"am.webclient.discovery.tomcat.checkauthentication.text\""), xml);
	}

	@Test
	void readsTheMemoryPoolsUsage() throws Exception {
		Hashtable<Object, Object> config = new Hashtable<>(config("s3cret"));
		Properties components = new Properties();
		components.put("MEMORYPOOL", Boolean.TRUE);
		config.put("DCComponents", components);
		String xml = String.valueOf(ObjectHolder.getDCInstance("TOMCAT").startDatacollection(config).get("xmlResponse"));
		assertTrue(xml.matches("(?s).*<TABULAR tableName=\"MemoryUsage\">.*<Value>Heap</Value>\\s*<Value>[1-9][0-9]*</Value>.*"), xml);
	}

	@Test
	void givesTheDataSourcesDatabaseAsConnectionDetails() {
		List<Map<String, String>> jdbc = new TomcatEUMDataCollector().getConnectionDetails(config("s3cret")).get("CONNECTION_DETAILS").get("JDBC");
		assertEquals(1, jdbc.size(), jdbc.toString());
		assertEquals("postgresql", jdbc.get(0).get("DB_TYPE"));
		assertEquals("127.0.0.1", jdbc.get(0).get("destinationIp"));
		assertEquals("5433", jdbc.get(0).get("destinationPort"));
		assertEquals("shop", jdbc.get(0).get("DATABASE"));
	}
}
