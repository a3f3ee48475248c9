package com.calvodex.eum.ceph.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ceph monitor (mt CEPH through conf/classes.conf) over SSH to an SSH server on 127.0.0.1:22
 * (the port the monitor always uses) whose ceph command stands in for a cluster's and prints
 * apps/ceph-status.json: health, OSD, placement-group and capacity figures and the monitors, and
 * the authentication error that a failed login ends in.
 */
@Timeout(60)
class CEPHEUMDataCollectorTest {

	private static SshServer sshd;

	@BeforeAll
	static void startSshServer(@TempDir Path dir) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		String status = Paths.get("src/test/resources/apps/ceph-status.json").toAbsolutePath().toString();
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(22);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
		sshd.setPasswordAuthenticator((user, password, session) -> "ceph".equals(user) && "s3cret".equals(password));
		sshd.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel,
				command.startsWith("ceph ") ? "cat " + status : command));
		sshd.start();
	}

	@AfterAll
	static void stopSshServer() throws Exception {
		sshd.stop(true);
	}

	private static String collect(String password) throws Exception {
		Properties config = new Properties();
		config.put("mt", "CEPH");
		config.put("HostName", "127.0.0.1");
		config.put("userName", "ceph");
		config.put("password", password);
		return String.valueOf(ObjectHolder.getDCInstance("CEPH").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	void readsTheClusterStatusWithTheRightPasswordOnly() throws Exception {
		String xml = collect("s3cret");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" HEALTHSTATUS=\"HEALTH_WARN\"") && xml.contains(" OSDS=\"3\"")
				&& xml.contains(" PGs=\"128\"") && xml.matches("(?s).*<Value>mon-a</Value>\\s*<Value>10.0.0.11:6789/0</Value>.*"), xml);

		xml = collect("wrong");
		assertTrue(xml.contains(" script_availability=\"0\"") && xml.contains(" custom_dc_error_message=\"am.webclient.monitor.ceph.error.authentication\"")
				&& !xml.contains("HEALTHSTATUS"), xml);
	}
}
