package com.calvodex.eum.docker.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

import standin.docker.DockerEngineStandIn;

/**
 * The Docker host and container collectors (no monitor type names them, so they are made directly) against the
 * Docker engine stand-in (examples/docker.json): running and crashed counts and the container list, a container's
 * state and usage; an exited container and one the engine does not know are down.
 */
@Timeout(60)
class DockerEUMDataCollectorTest {

	private static DockerEngineStandIn docker;

	@BeforeAll
	static void start() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		docker = new DockerEngineStandIn(new File("../examples/docker.json"), 0, null, null);
	}

	@AfterAll
	static void stop() {
		docker.stop();
	}

	private static Element collect(DockerEUMDataCollector collector, String... keyValues) throws Exception {
		Hashtable<String, String> config = new Hashtable<String, String>();
		config.put("HostName", "127.0.0.1");
		config.put("Port", String.valueOf(docker.getPort()));
		config.put("isSSLEnabled", "false");
		for (int i = 0; i < keyValues.length; i += 2) {
			config.put(keyValues[i], keyValues[i + 1]);
		}
		HashMap<?, ?> result = collector.startDatacollection(config);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(((String) result.get("xmlResponse")).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void hostAndItsContainers() throws Exception {
		Element host = collect(new DockerEUMDataCollector(), "AddContainers", "2");
		assertEquals("1", host.getAttribute("Running"));
		assertEquals("1", host.getAttribute("Crashed"));
		assertEquals("/batch : Exited (137) 3 minutes ago", host.getAttribute("CrashedContainersErrorMessage"));
		assertEquals("24.0.7", host.getAttribute("Version"));
		// the container list names each container by its Names entry
		assertEquals(4, host.getElementsByTagName("Row").getLength());
		assertEquals("c0ffee01web", host.getElementsByTagName("Row").item(1).getTextContent());

		Element web = collect(new DockerContainerEUMDataCollector(), "resourcename", "c0ffee01");
		assertEquals("Running", web.getAttribute("State"));
		assertEquals("80.0", web.getAttribute("CPUUsage"));
		assertEquals("25.0", web.getAttribute("MemoryUsagePercent"));
		assertEquals("1024", web.getAttribute("NetworkRxBytes"));
	}

	@Test
	void exitedAndUnknownContainersAreDown() throws Exception {
		Element exited = collect(new DockerContainerEUMDataCollector(), "resourcename", "c0ffee02");
		assertEquals("1", exited.getAttribute("script_availability"));
		assertEquals("Container Down as the state is Exited with ExitCode 137", exited.getAttribute("script_message"));
		Element unknown = collect(new DockerContainerEUMDataCollector(), "resourcename", "c0ffee99");
		assertEquals("am.docker.container.notRunning.msg", unknown.getAttribute("script_message"));
	}

	@Test
	void downContainerWithoutExitCodeOrConfigKeepsItsState() throws Exception {
		Element old = collect(new DockerContainerEUMDataCollector(), "resourcename", "c0ffee04");
		assertEquals("1|Exited", old.getAttribute("script_availability") + "|" + old.getAttribute("State"));
	}
}
