/*
 * Collects monitoring data for one Azure Service Bus namespace and returns it as a single XML
 * string under the key "xmlResponse". startDatacollection copies the incoming settings and stores
 * the resource id and namespace in fields. getResponseInXML then asks a MetricsClient whether the
 * namespace answers. If it does, it gathers namespace configuration, queue, topic, subscription,
 * event hub and relay data and entity counts into one DCXmlResponseCreator. The failure messages
 * read the namespace field, so startDatacollection must set it before getResponseInXML runs.
 */
package com.calvodex.eum.azure.servicebus.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.azure.servicebus.client.MetricsClient;
import com.calvodex.eum.azure.servicebus.util.ServiceBusUtil;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.windowsazure.internal.http.HttpWebResponse;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.table.DefaultTableModel;

import org.json.JSONObject;

public class AzureServiceBusAgentDC implements
		DataCollectorInterface {

	String resourceid;
	String namespace;

	@Override
	public HashMap startDatacollection(Hashtable props) {
		HashMap<String, String> toreturn = new HashMap<String, String>();

		// Copying into Properties lets getProperty return the String settings, and the same
		// Properties object is then handed to MetricsClient.
		Properties connectionProps = new Properties();
		connectionProps.putAll(props);
		// The lookup keys differ in case ("resourceid" against "Namespace"); a missing key leaves
		// the field null, which prints as "null" in failure messages.
		resourceid = connectionProps.getProperty("resourceid");
		namespace = connectionProps.getProperty("Namespace");

		// The returned map holds only this one entry.
		toreturn.put("xmlResponse", getResponseInXML(connectionProps));

		return toreturn;
	}

	private String getResponseInXML(Properties connectionProps) {

		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		Hashtable<String, String> dcAttributeMap = new Hashtable<String, String>();
		// These defaults describe success; each failure branch overwrites them, with availability
		// 1 meaning failure and 0 success.
		String dcErrorCode = "information";
		String dcErrorMsg = "Data Collection Successful";
		int availability = 0;

		MetricsClient metricsclient = null;
		HttpWebResponse response = null;
		try {
			metricsclient = new MetricsClient(connectionProps, false);
			// This first request decides the branch: data is collected only when the response is
			// non-null and reports success.
			response = metricsclient.getNamespaceResponse();

			if (response != null && response.isSuccess()) {
				if (metricsclient != null) {

					String delimiter = "|";
					metricsclient.collectNamespaceConfigurationValues(xmlCreator);

					// Fetch all the Queue properties as a JSON object
					DefaultTableModel queueMetricsTable = new DefaultTableModel();
					JSONObject queueConfigObj = metricsclient.getQueueMetrics();
					// An empty result adds no table, so the XML only holds sections that have
					// data.
					if (queueConfigObj.length() > 0) {
						ServiceBusUtil.storeTableData(queueConfigObj,
								queueMetricsTable, "Queue Metrics");
						xmlCreator.setTabularNodes("Queue Metrics", delimiter,
								queueMetricsTable);
					}
					// Fetch all the Topic properties as a JSON object
					DefaultTableModel topicMetricsTable = new DefaultTableModel();
					JSONObject topicMetricsObj = metricsclient.getTopicMetrics();
					if (topicMetricsObj.length() > 0) {
						ServiceBusUtil.storeTableData(topicMetricsObj,
								topicMetricsTable, "Topic Metrics");
						xmlCreator.setTabularNodes("Topic Metrics", delimiter,
								topicMetricsTable);
					}

					// Collect subscription metrics for each configured topic
					JSONObject tempSubMetricsObj = new JSONObject();
					JSONObject subMetricsObj = new JSONObject();
					// Subscriptions are fetched per topic, using the keys of the topic metrics
					// object as topic names, so there is no subscription table without topics.
					// When two topics' results share a key, the value already in subMetricsObj is
					// kept, because mergeJSONObjects lets its second argument win.
					if (topicMetricsObj.length() > 0) {
						String topicsList[] = JSONObject.getNames(topicMetricsObj);
						for (String topic : topicsList) {
							tempSubMetricsObj = metricsclient
									.getSubscriptionMetrics(topic);
							subMetricsObj = ServiceBusUtil.mergeJSONObjects(
									tempSubMetricsObj, subMetricsObj);
						}
					}
					DefaultTableModel subMetricsTable = new DefaultTableModel();
					if (subMetricsObj.length() > 0) {
						ServiceBusUtil.storeTableData(subMetricsObj,
								subMetricsTable, "Subscription Metrics");
						xmlCreator.setTabularNodes("Subscription Metrics",
								delimiter, subMetricsTable);
					}

					// Collect metrics for Azure Event Hub service
					DefaultTableModel eventHubTable = new DefaultTableModel();
					JSONObject eventHubObj = metricsclient.getEventHubMetrics();
					if (eventHubObj.length() > 0) {
						ServiceBusUtil.storeTableData(eventHubObj,
								eventHubTable, "EventHub Metrics");
						xmlCreator.setTabularNodes("EventHub Metrics",
								delimiter, eventHubTable);
					}

					// Collect metrics for Azure Relay service
					DefaultTableModel relayTable = new DefaultTableModel();
					JSONObject relayObj = metricsclient.getRelayMetrics();
					if (relayObj.length() > 0) {
						ServiceBusUtil.storeTableData(relayObj, relayTable,
								"Relay Listeners");
						xmlCreator.setTabularNodes("Relay Listeners",
								delimiter, relayTable);
					}

					// Collect entity counts of configured entities
					metricsclient.getEntityCountInfo(xmlCreator);
					availability = 0;
				}
			} else {
				availability = 1;
				// A non-null failed response adds its status message to the text, while a null
				// response only names the namespace.
				if (response != null) {
					dcAttributeMap.put(
							"script_message",
							(new StringBuilder())
									.append("Failed to connect to Azure Service Bus Namespace  '")
									.append(namespace).append("' : ")
									.append("Error : ")
									.append(response.getErrorStatusMessage())
									.toString());
					dcErrorCode = "error";
					dcErrorMsg = (new StringBuilder())
							.append("Failed to connect to Azure Service Bus Namespace  '")
							.append(namespace).append("' : ")
							.append("Error : ")
							.append(response.getErrorStatusMessage()).toString();
				} else {
					dcErrorCode = "error";
					dcErrorMsg = (new StringBuilder())
							.append("Failed to connect to Azure Service Bus Namespace  '")
							.append(namespace).append("'.").toString();
					dcAttributeMap.put("script_message", dcErrorMsg);
				}
			}
		} catch (Exception e) {
			// Tables added to xmlCreator before the exception stay in the output next to the error
			// attributes.
			dcAttributeMap.put(
					"script_message",
					(new StringBuilder())
							.append("Failed to connect to Azure Service Bus Namespace  '")
							.append(namespace).append("'.").append("Error : ")
							.append(e.getMessage()).toString());
			dcErrorCode = "error";
			dcErrorMsg = (new StringBuilder())
					.append("Failed to connect to Azure Service Bus Namespace  '")
					.append(namespace).append("'.").append("Error : ")
					.append(e.getMessage()).toString();
			e.printStackTrace();
			availability = 1;
		} finally {
			// Runs on every path, including after an exception, whenever a response was obtained.
			if (response != null) {
				response.close();
			}
		}
		dcAttributeMap.put("script_availability", availability + "");
		// Response time is not measured here and is always reported as -1.
		dcAttributeMap.put("script_responsetime", "-1");
		dcAttributeMap.put("custom_dc_error_code", dcErrorCode);
		dcAttributeMap.put("custom_dc_error_message", dcErrorMsg);
		xmlCreator.setDCAttributes(dcAttributeMap);
		return xmlCreator.getXMLResponseString();
	}

	/**
	 * Runs only the namespace request, on a client built with true as its second argument. It
	 * returns the response without closing it, so closing it is left to the caller, and any
	 * exception from the client propagates.
	 */
	public HttpWebResponse checkNamespaceAvailability(Properties props)
			throws Exception {
		MetricsClient m = new MetricsClient(props, true);
		return m.getNamespaceResponse();
	}
}
