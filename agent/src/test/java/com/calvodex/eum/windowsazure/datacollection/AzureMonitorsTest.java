package com.calvodex.eum.windowsazure.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.azure.servicebus.datacollection.AzureServiceBusAgentDC;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.azure.AzureStandIn;

/**
 * The Service Bus and Windows Azure collectors (no monitor type names them, so they are made directly) against the
 * Azure stand-in (examples/azure.json) on 127.0.0.1:443, the hosts the code names being pointed at 127.0.0.1 in
 * /etc/hosts (.ci/run): namespace, queue, topic and subscription figures; hosted services with their role instances;
 * an instance's counters and a stopped instance; an unknown namespace is reported as the failed connection.
 */
@Timeout(60)
class AzureMonitorsTest {

	private static AzureStandIn azure;
	private static String keystore;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// the hosts the code fixes must lead to this machine (.ci/run points them there in /etc/hosts)
		Assumptions.assumeTrue(java.net.InetAddress.getByName("management.core.windows.net").isLoopbackAddress());
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		keystore = dir.resolve("azure.p12").toString();
		azure = new AzureStandIn(new File("../examples/azure.json"), 443, new File(keystore), "changeit");
	}

	@AfterAll
	static void stop() {
		if (azure != null) {
			azure.stop();
		}
	}

	private static Element collect(DataCollectorInterface collector, String... keyValues) throws Exception {
		Hashtable<String, String> config = new Hashtable<String, String>();
		for (String key : new String[] { "KeyStoreFile", "TrustStoreFile" }) {
			config.put(key, keystore);
		}
		config.put("KeyStorePassword", "changeit");
		config.put("TrustStorePassword", "changeit");
		config.put("AliasName", "standin");
		config.put("Timeout", "20");
		config.put("SubscriptionId", "sub-1234");
		config.put("SubscriptionID", "sub-1234");
		config.put("AccountName", "standinacct");
		config.put("AccountKey", "c3RhbmRpbi1rZXk=");
		config.put("https", "Yes");
		for (int i = 0; i < keyValues.length; i += 2) {
			config.put(keyValues[i], keyValues[i + 1]);
		}
		String xml = (String) collector.startDatacollection(config).get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	/** The values of a row (1 = the first after the header) of the named table, joined by "|". */
	private static String row(Element dc, String table, int index) {
		NodeList tables = dc.getElementsByTagName("TABULAR");
		for (int i = 0; i < tables.getLength(); i++) {
			Element tabular = (Element) tables.item(i);
			if (tabular.getAttribute("tableName").equals(table)) {
				NodeList values = ((Element) tabular.getElementsByTagName("Row").item(index)).getElementsByTagName("Value");
				StringBuilder row = new StringBuilder();
				for (int j = 0; j < values.getLength(); j++) {
					row.append(j == 0 ? "" : "|").append(values.item(j).getTextContent());
				}
				return row.toString();
			}
		}
		return null;
	}

	private static String scalar(Element dc, String name) {
		NodeList values = dc.getElementsByTagName("COLLECTEDVALUE");
		for (int i = 0; i < values.getLength(); i++) {
			if (((Element) values.item(i)).getAttribute("Name").equals(name)) {
				return ((Element) values.item(i)).getAttribute("Value");
			}
		}
		return null;
	}

	@Test
	void serviceBusNamespace() throws Exception {
		Element namespace = collect(new AzureServiceBusAgentDC(), "Namespace", "sbns1", "resourceid", "sb1", "pollintervalinmin", "5");
		assertEquals("0", namespace.getAttribute("script_availability"));
		assertEquals("West Europe", scalar(namespace, "Namespace-Region"));
		// sizes in KB from the entity description; message counts summed over the metric points, others the last point
		assertEquals("orders|5|1048571|1048576|-|-|-|-|7|5|2|0|0|0|Active|10|8|-|-|1|-|-|-", row(namespace, "Queue Metrics", 1));
		assertEquals("audit|3|5|2|0|0|0|Active|events|3|-|-|-|-|-", row(namespace, "Subscription Metrics", 1));
		assertEquals("1", scalar(namespace, "TopicCount"));

		Element unknown = collect(new AzureServiceBusAgentDC(), "Namespace", "nons", "resourceid", "sb2", "pollintervalinmin", "5");
		assertEquals("1", unknown.getAttribute("script_availability"));
		assertEquals("error", unknown.getAttribute("custom_dc_error_code"));
	}

	@Test
	void hostedServicesAndRoleInstances() throws Exception {
		Element main = collect(new WindowsAzureMainAgentDC());
		assertEquals("0", main.getAttribute("script_availability"));
		assertEquals("d3adb33f_WebRole1_IN_1|WebRole1_IN_1|d3adb33f|WebRole1|WebRole1_IN_1|webapp|webapp v1.2|true", row(main, "AzureRoleInstance", 2));
		assertEquals("Web App", ((Element) main.getElementsByTagName("MonitorGroup").item(0)).getAttribute("DisplayName"));

		String[] instance = { "DeploymentId", "d3adb33f", "DeploymentName", "webapp v1.2", "IsProduction", "true", "RoleName", "WebRole1",
				"ServiceName", "webapp", "pollInterval", "300" };
		Element ready = collect(new WindowsAzureRoleInstanceAgentDC(), concat(instance, "RoleInstanceName", "WebRole1_IN_0"));
		assertEquals("0", ready.getAttribute("script_availability"));
		assertEquals("37.5", scalar(ready, "TotalProcessorTime"));
		assertEquals("2048", scalar(ready, "AvailableMemory"));
		Element stopped = collect(new WindowsAzureRoleInstanceAgentDC(), concat(instance, "RoleInstanceName", "WebRole1_IN_1"));
		assertEquals("1", stopped.getAttribute("script_availability"));
		assertEquals("dc.errorcode.2001", stopped.getAttribute("script_message"));
	}

	private static String[] concat(String[] first, String... more) {
		String[] all = java.util.Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}
}
