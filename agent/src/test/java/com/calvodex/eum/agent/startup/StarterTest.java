package com.calvodex.eum.agent.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The on-premise poller from its start, as start.sh runs it: the data-center stand-in and the
 * agent (Starter, -Dagent.probe=true, cwd = eum.home = a copy of the home folder) as processes on
 * loopback. One run serves the start and the core jobs after it, in order; the stand-in refuses
 * the first two uploads (503), so the first report goes the failed-report way.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class StarterTest {

	static final Path HOME = Paths.get("target/poller-home").toAbsolutePath();
	static final String MONITORS = "<MONITORS>"
			+ "<MONITOR mid=\"1001\" mt=\"PORT\" locid=\"AGENTKEY1\" pollinterval=\"1\" ut=\"1\" discovery=\"true\"><CONFIG a=\"127.0.0.1\" port=\"%d\" t=\"10\" use_ssl=\"false\"/></MONITOR>"
			+ "<MONITOR mid=\"1002\" mt=\"PORT\" locid=\"AGENTKEY1\" pollinterval=\"1\" ut=\"1\" discovery=\"true\"><CONFIG a=\"127.0.0.1\" port=\"%d\" t=\"10\" use_ssl=\"false\"/></MONITOR>"
			+ "</MONITORS>";
	static Process dataCenter;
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
				Path to = HOME.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		int port = freePort();
		Path agentConfig = HOME.resolve("conf/serveragent.config");
		Files.writeString(agentConfig, Files.readString(agentConfig).replace("SERVER_PORT=8443", "SERVER_PORT=" + port));
		// reports collected each second, failed ones resent every two
		Files.writeString(HOME.resolve("conf/report.conf"),
				"IMMEDIATE_REPORT_COLLECTOR_INTERVAL_MILLISECONDS=1000\nFAILED_REPORT_SENDER_INTERVAL_MILLISECONDS=2000\n");
		// the open port is the stand-in's own, the closed one a free port nobody listens on
		Files.writeString(HOME.resolve("monitors.xml"), String.format(MONITORS, port, freePort()));

		dataCenter = java("datacenter.log", "standin.datacenter.DataCenterStandIn", "monitors.xml", "--port", String.valueOf(port),
				"--out", "received", "--fail_reports", "2");
		Path trustStore = HOME.resolve("datacenter-truststore.p12");
		while (!Files.exists(trustStore)) {
			assertTrue(dataCenter.isAlive(), "the stand-in ended");
			Thread.sleep(200);
		}
		agent = java("agent.log", "--add-exports", "java.security.jgss/sun.security.krb5=ALL-UNNAMED", "-Deum.home=" + HOME,
				"-Dagent.probe=true", "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
				Starter.class.getName());
	}

	@AfterAll
	static void stop() throws Exception {
		for (Process p : new Process[] { agent, dataCenter }) {
			if (p != null) {
				p.destroy();
				if (!p.waitFor(30, TimeUnit.SECONDS)) {
					p.destroyForcibly().waitFor();
				}
			}
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static Process java(String log, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(HOME.toFile()).redirectErrorStream(true).redirectOutput(HOME.resolve(log).toFile()).start();
	}

	// the first DC element (as its attributes) of the reports the stand-in wrote from the collector
	// named (all with ""), that is wanted; waits for it
	static Map<String, String> awaitDc(String collector, Predicate<Map<String, String>> wanted) throws Exception {
		while (true) {
			File[] reports = HOME.resolve("received").toFile().listFiles((dir, name) -> name.contains(collector) && name.endsWith(".xml"));
			for (File report : reports == null ? new File[0] : reports) {
				NodeList dcs;
				try {
					dcs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report).getElementsByTagName("DC");
				} catch (Exception stillBeingWritten) {
					continue;
				}
				for (int i = 0; i < dcs.getLength(); i++) {
					Map<String, String> dc = new HashMap<>();
					NamedNodeMap attributes = dcs.item(i).getAttributes();
					for (int j = 0; j < attributes.getLength(); j++) {
						dc.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
					}
					if (wanted.test(dc)) {
						return dc;
					}
				}
			}
			Thread.sleep(500);
		}
	}

	@Test
	@Order(1)
	void startRunsTheConfiguredPortMonitors() throws Exception {
		assertEquals("1", awaitDc("", dc -> "1001".equals(dc.get("mid"))).get("availability"));
		assertEquals("0", awaitDc("", dc -> "1002".equals(dc.get("mid"))).get("availability"));
		assertFalse(Files.readString(HOME.resolve("logs/poller.log")).contains("Error purging"), "report folders missing at start");
	}

	@Test
	@Order(2)
	void aReportTheDataCenterRefusedIsSentAgain() throws Exception {
		// refused twice (the HTTP client repeats a 503 once), the report waits in a failed folder
		awaitDc("PollerFailedReportCollector", dc -> true);
		assertTrue(Files.readString(HOME.resolve("datacenter.log")).contains("/poller/PollerImmediateReportCollector -> 503"));
	}

	@Test
	@Order(3)
	void selfMonitoringReportsThisMachinesCpuAndMemory() throws Exception {
		Map<String, String> probe = awaitDc("", dc -> dc.containsKey("systemTotalMemoryInMBV2"));
		long memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal:"))
				.mapToLong(l -> Long.parseLong(l.replaceAll("\\D", "")) / 1024).findFirst().getAsLong();
		assertEquals(memTotal, Long.parseLong(probe.get("systemTotalMemoryInMBV2")), 1);
		long swapTotal = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("SwapTotal:"))
				.mapToLong(l -> Long.parseLong(l.replaceAll("\\D", "")) / 1024).findFirst().getAsLong();
		assertEquals(swapTotal, Long.parseLong(probe.get("TotalSwapSpace")), 1);
		long free = Long.parseLong(probe.get("systemFreeMemoryInMBV2"));
		assertTrue(free > 0 && free <= memTotal, probe.toString());
		double cpu = Double.parseDouble(probe.get("systemCpuInPercentageV2").replace(',', '.'));
		assertTrue(cpu >= 0 && cpu <= 100, probe.toString());
	}

	@Test
	@Order(4)
	void aQueuedPollNowRunsTheMonitorAtOnce() throws Exception {
		Path queued = HOME.resolve("commands/pollnow.tmp");
		Files.writeString(queued, "{\"REQUEST_TYPE\":\"POLL_NOW\",\"mid\":\"1001\",\"mt\":\"PORT\"}");
		Files.move(queued, HOME.resolve("commands/pollnow.json"), StandardCopyOption.ATOMIC_MOVE);
		// taken with the next status update (each minute); the result goes out at once
		Map<String, String> dc = awaitDc("PollerImmediateReportCollector", d -> "1001".equals(d.get("mid")) && "true".equals(d.get("pollNow")));
		assertEquals("1", dc.get("availability"));
		while (!Files.readString(HOME.resolve("datacenter.log")).matches("(?s).*RESULT \\{[^}]*REQUEST_TYPE=POLL_NOW.*")) {
			Thread.sleep(500);
		}
	}

	@Test
	@Order(5)
	void stoppingTheAgentSendsTheShutdownReport() throws Exception {
		agent.destroy();
		assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
		Map<String, String> dc = awaitDc("PollerShutdownReportCollector", d -> true);
		assertEquals("AGENTKEY1", dc.get("mid"));
		assertEquals("0", dc.get("availability"));
	}
}
