package com.calvodex.eum.nginx.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The Nginx monitor (mt NGINX through conf/classes.conf) against Debian's nginx, which .ci/run
 * starts with stub_status on 127.0.0.1:48081/nginx_status behind a Basic login: the connection and
 * request counters, and the errors for a wrong password and a wrong status path.
 */
@Timeout(60)
class NginxEUMDataCollectorTest {

	@BeforeAll
	static void home() {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
	}

	private static String collect(String statusUrl, String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "NGINX");
		config.put("hostname", "127.0.0.1");
		config.put("port", "48081");
		config.put("nginxstatusurl", statusUrl);
		config.put("username", "monitor");
		config.put("password", password);
		return String.valueOf(ObjectHolder.getDCInstance("NGINX").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheStatusPageWithTheRightPasswordOnly() throws Exception {
		String xml = collect("/nginx_status", "s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.matches("(?s).* activeConnections=\"[1-9].*") && xml.matches("(?s).* requests=\"[1-9].*"), xml);

		xml = collect("/nginx_status", "wrong");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("nginx.error401"), xml);

		xml = collect("/status", "s3cret");
		assertTrue(xml.contains(" script_availability=\"1\"") && xml.contains("nginx.error404"), xml);
	}
}
