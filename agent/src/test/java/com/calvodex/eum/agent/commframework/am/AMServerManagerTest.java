package com.calvodex.eum.agent.commframework.am;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.ReportCollector;
import com.calvodex.eum.agent.startup.RBMStartup;
import com.calvodex.eum.agent.startup.Starter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.apmserver.APMServerStandIn;

/**
 * The APPMANAGER and RBM modules from the agent's start (Starter, cwd = eum.home = a copy of the
 * home folder) against the APM-server stand-in, which has no licence for agents.
 */
@Timeout(60)
class AMServerManagerTest {

	static final Path HOME = Paths.get("target/apm-home").toAbsolutePath();
	static APMServerStandIn apm;
	static Process agent;

	@BeforeAll
	static void start() throws Exception {
		if (Files.exists(HOME)) {
			try (Stream<Path> old = Files.walk(HOME)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Path source = Paths.get("../home").toAbsolutePath().normalize();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, HOME.resolve(source.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		apm = new APMServerStandIn(0, HOME.resolve("apm.p12").toFile(), HOME.resolve("apm-trust.p12").toFile(), "changeit");
		Files.writeString(HOME.resolve("conf/modules.conf"),
				"APPMANAGER=" + AMServerManager.class.getName() + "\nRBM=" + RBMStartup.class.getName() + "\n");
		Path appServer = HOME.resolve("conf/AppServer.xml");
		Files.writeString(appServer, Files.readString(appServer).replace("port=\"8444\"", "port=\"" + apm.getPort() + "\""));
		agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Deum.home=" + HOME, "-Dserver.dir=" + HOME, "-Deum.http.port=9090",
				"-Djavax.net.ssl.trustStore=" + HOME.resolve("apm-trust.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
				Starter.class.getName()).directory(HOME.toFile()).redirectErrorStream(true).redirectOutput(HOME.resolve("agent.out").toFile()).start();
	}

	@AfterAll
	static void stop() throws Exception {
		if (agent != null) {
			agent.destroy();
			if (!agent.waitFor(30, TimeUnit.SECONDS)) {
				agent.destroyForcibly().waitFor();
			}
		}
		if (apm != null) {
			apm.stop();
		}
	}

	static String await(String file, String text) throws Exception {
		while (true) {
			Path path = HOME.resolve(file);
			String content = Files.exists(path) ? Files.readString(path) : "";
			if (content.contains(text)) {
				return content;
			}
			assertTrue(agent.isAlive(), "the agent ended");
			Thread.sleep(300);
		}
	}

	@Test
	void registrationRefusedForWantOfALicenceIsTriedAgain() throws Exception {
		String log = await("logs/agentlog0.txt", "[ Update Agent Connection Failed ][ Waiting for 2 min to retry ]");
		assertTrue(log.contains("[ Problem in UpdateAgent ] ERROR : ADDON NOT PRESENT License Error"), log);
		// the version check, then the registration
		assertEquals(Arrays.asList("checkforupdate", "updateagent"), apm.requests.stream().map(r -> r.split(" ")[1]).collect(Collectors.toList()));
	}

	@Test
	void theRbmModuleStartsTheBrowserTestServer() throws Exception {
		await("agent.out", "[MainServer stand-in] started, args=[RBM, true, RBMAGENT, true], port=5001");
		await("agent.out", "[ START ][     RBM SERVER    ] [ Started ]");
	}

	@Test
	void theReportsForPort80LeaveThoseForPort8080() {
		ReportCollector.updateReport("APPSERVER_0_127.0.0.1_8080_URL_2", "<DC mid=\"2\"/>");
		ReportCollector.updateReport("APPSERVER_0_127.0.0.1_80_URL_1", "<DC mid=\"1\"/>");
		assertFalse(ReportCollector.getReportForHost("APPSERVER_0", "127.0.0.1_80").contains("mid=\"2\""));
		assertTrue(ReportCollector.getReportForHost("APPSERVER_0", "127.0.0.1_8080").contains("mid=\"2\""));
	}
}
