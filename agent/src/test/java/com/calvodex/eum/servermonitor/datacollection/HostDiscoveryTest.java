package com.calvodex.eum.servermonitor.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.eum.agent.commframework.MessageProcessor;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data center's HOST_DISCOVERY request, as its status answer brings it (the JSONObject
 * dispatch), logs in to a loopback SSH server (Apache SSHD running the commands in a local shell)
 * through the CLI session and runs the initial command there.
 */
@Timeout(60)
class HostDiscoveryTest {

	static SshServer sshd;
	static final List<String> commands = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void startSshServer(@TempDir Path dir) throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey.ser")));
		sshd.setPasswordAuthenticator((user, password, session) -> "monitor".equals(user) && "secret".equals(password));
		sshd.setCommandFactory((channel, command) -> {
			commands.add(command);
			return ProcessShellCommandFactory.INSTANCE.createCommand(channel, command);
		});
		sshd.start();
	}

	@AfterAll
	static void stopSshServer() throws Exception {
		sshd.stop(true);
	}

	static Properties discover(String password) {
		JSONObject request = new JSONObject().put("REQUEST_TYPE", "HOST_DISCOVERY").put("AGENT_REQUEST_ID", "1").put("HOSTNAME", "127.0.0.1")
				.put("MODE", "1").put("UNAME", "monitor").put("PWD", password).put("CMD", "$").put("PORT", String.valueOf(sshd.getPort()));
		return ((HostDiscovery) MessageProcessor.getMessageProcessor(request)).handleMessage();
	}

	@Test
	void hostThatTakesTheLoginIsDiscovered() {
		commands.clear();
		Properties response = discover("secret");
		assertEquals("1", response.getProperty("responsecode"), response.toString());
		assertEquals(List.of("uname -s"), commands);
	}

	@Test
	void refusedLoginDiscoversNothing() {
		assertNull(discover("wrong").getProperty("responsecode"));
	}
}
