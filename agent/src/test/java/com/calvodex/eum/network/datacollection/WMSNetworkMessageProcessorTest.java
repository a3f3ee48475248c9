package com.calvodex.eum.network.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.commframework.MessageProcessor;
import com.calvodex.eum.agent.startup.MEOpmanagerController;
import com.calvodex.eum.agent.util.ServerAgentConstants;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.network.NetworkServerStandIn;

/**
 * The network plugin against the network-management server stand-in (its folder at the agent's
 * <eum.home>/<OPM.homeDir>, its REST API on loopback): the data center's ADDDEVICE request reaches
 * the server's API with the key the admin login gave, and the collection keeps only the managed
 * routers, switches and firewalls, with the ids the data center (its stand-in, a process on
 * loopback) gave them.
 */
@Timeout(60)
class WMSNetworkMessageProcessorTest {

	static final String DATA = "{'userName':'admin','password':'admin','apiKey':'key-1','addDevice':{'message':'Device added'},"
			+ "'listDevices':[{'ipaddress':'10.0.0.1','category':'Routers','numericStatus':'1','status':'Clear'},"
			+ "{'ipaddress':'10.0.0.2','category':'Switches','numericStatus':'7'},{'ipaddress':'10.0.0.3','category':'Servers','numericStatus':'1'}],"
			+ "'getDeviceSummary':{'10.0.0.1':{'ipaddress':'10.0.0.1','statusImg':'clear.png','responseTime':'12 msec'}},"
			+ "'getInterfaces':{'10.0.0.1':[{'name':'IF-1','imagePath':'if.png'}]},"
			+ "'getInterfaceSummary':{'IF-1':{'name':'IF-1','inTraffic':'1.5 KB','ifAlias':'uplink'}}}";

	@Test
	void addDeviceReachesTheServerAndItsManagedDevicesAreCollected(@TempDir Path tmp) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		File home = new File(NetUtils.PORT_PROPERTIES_FILE_PATH).getParentFile().getParentFile();
		Path ids = Paths.get(System.getProperty("eum.home"), "conf", "Site24x7_id.conf");
		assertFalse(home.exists() || Files.exists(ids), "left from an earlier run: " + home + ", " + ids);
		Files.writeString(tmp.resolve("network.json"), DATA.replace('\'', '"'));
		Files.writeString(tmp.resolve("ids.json"), "{\"devices\":{\"10.0.0.1\":\"5001\"}}");
		NetworkServerStandIn server = new NetworkServerStandIn(home, tmp.resolve("network.json").toFile(), 0);
		Properties agentConfig = ServerAgentConstants.getAgentConfig();
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process dataCenter = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"standin.datacenter.DataCenterStandIn", "monitors.xml", "--port", String.valueOf(port), "--network_ids", "ids.json")
				.directory(tmp.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("datacenter.log").toFile()).start();
		try {
			JSONObject request = new JSONObject().put("REQUEST_TYPE", "ADDDEVICE").put("AGENT_REQUEST_ID", "1").put("CONFIGURATION", "{\"deviceName\":\"10.0.0.9\"}");
			String result = ((WMSNetworkMessageProcessor) MessageProcessor.getMessageProcessor(request)).handleMessage().getProperty("resultString");
			// the uploads it scheduled would go to the data center
			MEOpmanagerController.getNetworkScheduler().waitingTaskAfterShutdDown();
			new MEOpmanagerController().shutDown();
			assertEquals("{\"message\":\"Device added\"}", result);
			assertTrue(server.requests.contains("POST /api/json/discovery/addDevice {deviceName=10.0.0.9} -> 200"), server.requests.toString());

			// the ids, as UPDATESITE24X7ID has IDUpdator fetch them
			while (!Files.exists(tmp.resolve("datacenter-truststore.p12"))) {
				assertTrue(dataCenter.isAlive(), "the data-center stand-in ended");
				Thread.sleep(200);
			}
			System.setProperty("javax.net.ssl.trustStore", tmp.resolve("datacenter-truststore.p12").toString());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			Properties toDataCenter = ServerAgentConstants.getAgentConfig();
			toDataCenter.setProperty("SERVER_HOST", "127.0.0.1");
			toDataCenter.setProperty("SERVER_PORT", String.valueOf(port));
			ServerAgentConstants.setAgentConfig(toDataCenter);
			new IDUpdator().run();

			String report = tmp.resolve("report").toString();
			assertTrue(NetworkDataCollector.collectData(report));
			JSONArray devices = new JSONArray(Files.readString(Paths.get(report, "device_list")));
			assertTrue(devices.similar(new JSONArray("[{\"ipaddress\":\"10.0.0.1\",\"category\":\"Routers\",\"numericStatus\":\"1\",\"s247Id\":\"5001\"}]")), devices.toString());
			assertTrue(new JSONObject(Files.readString(Paths.get(report, "device_details"))).similar(new JSONObject("{\"10.0.0.1\":{\"ipaddress\":\"10.0.0.1\",\"responseTime\":\"12\"}}")));
			assertTrue(new JSONObject(Files.readString(Paths.get(report, "interface_list"))).similar(new JSONObject("{\"10.0.0.1\":[{\"name\":\"IF-1\",\"s247Id\":\"-1\"}]}")));
			assertTrue(new JSONObject(Files.readString(Paths.get(report, "interface_details"))).similar(new JSONObject("{\"IF-1\":{\"name\":\"IF-1\",\"inTraffic\":1536.0}}")));
		} finally {
			server.stop();
			dataCenter.destroy();
			ServerAgentConstants.setAgentConfig(agentConfig);
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			Files.delete(ids);
			try (Stream<Path> files = Files.walk(home.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	@Test
	void aScriptThatPrintsMuchStillEnds(@TempDir Path tmp) throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		File home = new File(NetUtils.PORT_PROPERTIES_FILE_PATH).getParentFile().getParentFile();
		assertFalse(home.exists(), "left from an earlier run: " + home);
		Files.writeString(tmp.resolve("network.json"), "{}");
		NetworkServerStandIn server = new NetworkServerStandIn(home, tmp.resolve("network.json").toFile(), 0);
		try {
			Files.writeString(new File(home, "bin/stopPgSQL.sh").toPath(), "yes | head -c 1000000\nexit 0\n");
			assertEquals(0, NetUtils.stopPgSQL());
		} finally {
			server.stop();
			try (Stream<Path> files = Files.walk(home.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
