package com.calvodex.eum.poller.midserver;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A mid server and a poller that reaches its data center through it, both from their start: the
 * mid server poller (resource type MID_SERVER) starts the mid server with the configuration the
 * data center sends and reports on it, the other poller's mid server client sends its requests
 * through it, and a STOP_MID_SERVER request stops it. Each poller has its own data-center stand-in.
 */
@Timeout(180)
class MidServerTest {

	static final Path TARGET = Paths.get("target").toAbsolutePath();
	static final List<Process> processes = new ArrayList<>();

	@AfterAll
	static void stop() throws Exception {
		for (Process p : processes) {
			p.destroy();
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly().waitFor();
			}
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static Path fresh(String name) throws IOException {
		Path dir = TARGET.resolve(name);
		if (Files.exists(dir)) {
			try (Stream<Path> old = Files.walk(dir)) {
				old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		return Files.createDirectories(dir);
	}

	static Process java(Path dir, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		processes.add(p);
		return p;
	}

	// a data-center stand-in in its own folder, serving the given configuration
	static int dataCenter(Path dir, String configuration) throws Exception {
		Files.writeString(dir.resolve("config"), configuration);
		int port = freePort();
		Process dc = java(dir, "standin.datacenter.DataCenterStandIn", "config", "--port", String.valueOf(port), "--out", "received");
		while (!Files.exists(dir.resolve("datacenter-truststore.p12"))) {
			assertTrue(dc.isAlive(), "the stand-in ended");
			Thread.sleep(200);
		}
		return port;
	}

	// a poller whose eum.home is a copy of the home folder, against the data center in dataCenterDir
	static void poller(Path home, int dataCenterPort, Path dataCenterDir, String confFile, String conf) throws Exception {
		Path source = Paths.get("../home").toAbsolutePath().normalize();
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.startsWith(source.resolve("logs"))) {
					Path to = home.resolve(source.relativize(p).toString());
					if (Files.isDirectory(p)) {
						Files.createDirectories(to);
					} else {
						Files.copy(p, to);
					}
				}
			}
		}
		Path agentConfig = home.resolve("conf/serveragent.config");
		Files.writeString(agentConfig, Files.readString(agentConfig).replaceAll("SERVER_PORT=\\d+", "SERVER_PORT=" + dataCenterPort));
		Files.writeString(home.resolve("conf/" + confFile), conf);
		java(home, "-Deum.home=" + home, "-Dagent.probe=true", "-Djavax.net.ssl.trustStore=" + dataCenterDir.resolve("datacenter-truststore.p12"),
				"-Djavax.net.ssl.trustStorePassword=changeit", "com.calvodex.eum.agent.startup.Starter");
	}

	static boolean listens(int port) {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// until a file in dir holds text
	static void await(Path dir, String text) throws Exception {
		while (true) {
			File[] files = dir.toFile().listFiles();
			for (File f : files == null ? new File[0] : files) {
				if (f.isFile() && new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(text)) {
					return;
				}
			}
			Thread.sleep(500);
		}
	}

	@Test
	void aPollerReachesItsDataCenterThroughTheMidServerUntilItIsStopped() throws Exception {
		Path midServerDc = fresh("midserver-dc"), clientDc = fresh("midserver-client-dc");
		Path midServerHome = fresh("midserver-home"), clientHome = fresh("midserver-client-home");
		int midServerPort = freePort();
		int port = dataCenter(midServerDc, "{\"host\":\"127.0.0.1\"}");
		poller(midServerHome, port, midServerDc, "resource.config",
				"RESOURCE_TYPE=MID_SERVER\nMID_SERVER_PORT=" + midServerPort + "\nMID_SERVER_GROUP_KEY=group1\n");
		while (!listens(midServerPort)) {
			Thread.sleep(300);
		}

		int clientDcPort = dataCenter(clientDc, "<MONITORS></MONITORS>");
		poller(clientHome, clientDcPort, clientDc, "midserverclient.config",
				"ENABLED=true\nHOST=127.0.0.1\nPORT=" + midServerPort + "\nPROTOCOL=http\n");
		await(clientDc, "GET /plus/PollerConfigReceiver");
		await(midServerHome.resolve("nginx/logs"), "\"request\":\"CONNECT 127.0.0.1:" + clientDcPort + " HTTP/1.1\"");
		// the mid server's self-monitoring report
		await(midServerDc.resolve("received"), "midServerHandledReqPerMin=");

		Files.writeString(midServerDc.resolve("commands/stop.json"), "{\"REQUEST_TYPE\":\"STOP_MID_SERVER\"}");
		while (listens(midServerPort)) {
			Thread.sleep(500);
		}
	}
}
