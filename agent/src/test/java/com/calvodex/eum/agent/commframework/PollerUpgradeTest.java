package com.calvodex.eum.agent.commframework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.hc.core5.http.Method;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import com.calvodex.eum.agent.http5lite.Http5Client;
import com.calvodex.eum.agent.http5lite.Http5Request;
import com.calvodex.eum.agent.http5lite.Http5Response;
import com.sun.net.httpserver.HttpServer;

/**
 * Upgrade, rollback and plugin status from the poller's start, as start.sh runs it: the
 * data-center stand-in hands out an upgrade package (a folder it zips, with its SHA-256), the
 * agent takes the upgrade or rollback command with its first status update and exits with 99, and
 * the updater that start.sh runs before the next start (ProbeUpdator) deploys what was staged.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(240)
class PollerUpgradeTest {

	static final Path HOME = Paths.get("target/upgrade-home").toAbsolutePath();
	static final Path DC = Paths.get("target/upgrade-datacenter").toAbsolutePath();
	static Process dataCenter;
	static Process agent;

	@BeforeAll
	static void start() throws Exception {
		for (Path dir : new Path[] { HOME, DC }) {
			if (Files.exists(dir)) {
				try (Stream<Path> old = Files.walk(dir)) {
					old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				}
			}
		}
		Path source = Paths.get("../home").toAbsolutePath().normalize();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = HOME.resolve(source.relativize(p).toString());
				if (p.startsWith(source.resolve("logs")) || p.startsWith(source.resolve("temp"))) {
					continue;
				}
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path agentConfig = HOME.resolve("conf/serveragent.config");
		Files.writeString(agentConfig, Files.readString(agentConfig).replaceAll("SERVER_PORT=\\d+", "SERVER_PORT=" + port));
		// the package: a newer version with a new jar
		Files.createDirectories(DC.resolve("downloads/updateprobe/conf"));
		Files.createDirectories(DC.resolve("downloads/updateprobe/lib/jars"));
		Files.writeString(DC.resolve("downloads/updateprobe/conf/EUMServer.properties"), "agent.version=2.0.0\n");
		Files.writeString(DC.resolve("downloads/updateprobe/lib/jars/agent-2.0.0.jar"), "the new version's jar");
		// a setting changed on this poller, and the package's copy of its file, with a blank line
		Path vmwareConf = HOME.resolve("conf/vmware_monitoring.conf");
		Files.writeString(vmwareConf, Files.readString(vmwareConf).replace("SERVICE_INSTANCE_READ_TIMEOUT=60", "SERVICE_INSTANCE_READ_TIMEOUT=90"));
		Files.writeString(DC.resolve("downloads/updateprobe/conf/vmware_monitoring.conf"), "SERVICE_INSTANCE_READ_TIMEOUT=60\n\nCONF_FILE_REFRESH_INTERVAL_SECONDS=300000\n");
		Files.writeString(DC.resolve("monitors.xml"), "<MONITORS></MONITORS>");
		dataCenter = java(DC, "datacenter.log", "standin.datacenter.DataCenterStandIn", "monitors.xml", "--port", String.valueOf(port),
				"--out", "received");
		while (!Files.exists(DC.resolve("datacenter-truststore.p12"))) {
			assertTrue(dataCenter.isAlive(), "the stand-in ended");
			Thread.sleep(200);
		}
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

	static Process java(Path dir, String log, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve(log).toFile())).start();
	}

	// the agent with a command queued for its first status update
	static void startAgent(String requestType) throws Exception {
		Files.writeString(DC.resolve("commands/" + requestType + ".json"), "{\"REQUEST_TYPE\":\"" + requestType + "\"}");
		agent = java(HOME, "agent.log", "-Deum.home=" + HOME, "-Dagent.probe=true",
				"-Djavax.net.ssl.trustStore=" + DC.resolve("datacenter-truststore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
				"com.calvodex.eum.agent.startup.Starter");
	}

	// start.sh on exit status 99: the updater, then the next start
	static void awaitRestartAndUpdate() throws Exception {
		assertTrue(agent.waitFor(90, TimeUnit.SECONDS), "the agent did not exit for the restart");
		assertEquals(99, agent.exitValue());
		Process updater = java(HOME, "updater.log", "-Deum.home=" + HOME, ProbeUpdator.class.getName());
		assertTrue(updater.waitFor(90, TimeUnit.SECONDS));
	}

	static String awaitText(Path file, String text) throws Exception {
		while (true) {
			String content = Files.exists(file) ? Files.readString(file) : "";
			if (content.contains(text)) {
				return content;
			}
			Thread.sleep(300);
		}
	}

	static String version() throws IOException {
		return Files.readString(HOME.resolve("conf/EUMServer.properties")).trim();
	}

	@Test
	@Order(1)
	void aPackageWhoseChecksumDoesNotMatchIsRefused() throws Exception {
		Path checksum = DC.resolve("downloads/updateprobe.zip.sha256");
		Files.writeString(checksum, "0".repeat(64));
		startAgent("INITIATE_AGENT_UPGRADE");
		// the poller's self-monitoring report tells the data center (upgrade error 1: checksum)
		File received = DC.resolve("received").toFile();
		while (received.list() == null || Arrays.stream(received.listFiles()).noneMatch(f -> read(f).contains("upgradeErrorCode=\"1\""))) {
			assertTrue(agent.isAlive(), "the agent ended");
			Thread.sleep(300);
		}
		assertEquals("agent.version=1.0.0", version());
		assertFalse(Files.exists(HOME.resolve("update/update.zip")), "the refused package is deleted");
		// the plugin status the poller sends once started
		awaitText(DC.resolve("datacenter.log"), "POST /plus/PluginStatusUpdater");
		assertTrue(Files.readString(DC.resolve("datacenter.log")).matches("(?s).*PluginStatusUpdater.*posted \\{\"OPM\":\\{[^}]*\"prdcode\":\"OPM\".*"));
		agent.destroy();
		assertTrue(agent.waitFor(60, TimeUnit.SECONDS));
		Files.delete(checksum);
	}

	@Test
	@Order(2)
	void anUpgradeCommandInstallsTheServedPackageAtTheRestart() throws Exception {
		startAgent("INITIATE_AGENT_UPGRADE");
		awaitRestartAndUpdate();
		assertEquals("agent.version=2.0.0", version());
		assertTrue(Files.exists(HOME.resolve("lib/jars/agent-2.0.0.jar")));
		assertTrue(Files.readString(HOME.resolve("conf/vmware_monitoring.conf")).contains("SERVICE_INSTANCE_READ_TIMEOUT=90"), "the poller's setting is kept");
		try (Stream<Path> backups = Files.list(HOME.resolve("backup"))) {
			assertTrue(backups.anyMatch(b -> b.getFileName().toString().startsWith("1.0.0_")), "the previous version is backed up");
		}
	}

	@Test
	@Order(3)
	void aRollbackCommandRestoresThePreviousFiles() throws Exception {
		startAgent("ROLLBACK_UPGRADE");
		awaitRestartAndUpdate();
		assertEquals("agent.version=1.0.0", version());
		assertFalse(Files.exists(HOME.resolve("lib/jars/agent-2.0.0.jar")));
	}

	// a download recorder that sends the header name capitalized, as HTTP allows
	@Test
	void theDownloadUrlIsReadWhateverTheHeaderNameCase() throws Exception {
		System.getProperties().putIfAbsent("eum.home", HOME.toString());
		HttpServer recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		recorder.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("HeaderUrl", "https://127.0.0.1/downloads/updateprobe.zip");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		recorder.start();
		Http5Client client = new Http5Client();
		client.build();
		try {
			Http5Response response = new Http5Response(client.executeHttpRequest(
					new Http5Request(Method.GET, "http://127.0.0.1:" + recorder.getAddress().getPort() + "/", null, null).build()));
			assertEquals("https://127.0.0.1/downloads/updateprobe.zip", response.getHeader("headerurl"));
			response.close();
		} finally {
			client.close();
			recorder.stop(0);
		}
	}

	static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (IOException e) {
			return "";
		}
	}
}
