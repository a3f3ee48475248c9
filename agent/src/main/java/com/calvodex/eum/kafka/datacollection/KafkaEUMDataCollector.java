/*
 * Reads Kafka broker, per-topic and JVM metrics over JMX and records them as attributes and a
 * table on the XML root node inherited from GFDataCollector. startDatacollection creates the
 * document, calls the inherited getConnection, then runs getPerformanceData, which fans out to
 * getCount, getValue, getTopicTableAttributes, getAttributes and collectCompositedata. All of
 * these share the inherited server, doc and rootNode. Connection failures become error attributes
 * chosen by exception type or message text, the JMX connection is closed whether or not collection
 * succeeded, and the inherited getReponseInMap builds the returned map.
 */
package com.calvodex.eum.kafka.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/*
 * This class fetches the details of the Kafka instances.
 */
public class KafkaEUMDataCollector extends GFDataCollector implements DataCollectorInterface{
	
	/**
	 * Set from the "resourceid" entry on each startDatacollection call, and reset to "-1" when
	 * that entry is absent.
	 */
	public String resourceid     =  "-1";			

	public KafkaEUMDataCollector() {	
		
	}
	
	// The type → class dispatch hands on the monitor's configuration as a Hashtable
	public HashMap startDatacollection(Hashtable config) {
		Properties props = new Properties();
		// Properties is itself a Hashtable, so putAll copies every key and value unchanged; no
		// string conversion happens here.
		props.putAll(config);
		return startDatacollection(props);
	}

	public HashMap startDatacollection(Properties props) {
		// The cast runs outside the try, so a non-String resourceid throws ClassCastException
		// straight to the caller instead of becoming an error attribute.
		resourceid  = props.get("resourceid")!=null?(String)props.get("resourceid"):"-1"; 
		try {
			// The document is created before connecting so that a connection failure still has a
			// root node to carry the error attributes set below.
			createDocument();
			getConnection(props);
			getPerformanceData(props);
		} catch(ConnectException exc) {							
			// java.rmi.ConnectException is caught ahead of the general handler; only this branch
			// also sets a response time of -1 and passes the raw exception message as
			// script_message.
			rootNode.setAttribute("script_availability","1");
			rootNode.setAttribute("script_responsetime","-1");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
			rootNode.setAttribute("custom_dc_error_code", "error");
			EUMLog.log("Kafka Datacollector : RMI Server Exception. Message ="+ exc.getMessage()+ ", Host Name ="+props.get("HostName")+ ", Port ="+props.get("Port")+ ", Resource ID ="+props.get("resourceid"));
		}catch(Exception exc) {											
			// Other failures are told apart only by message text: a missing RMI server stub in the
			// naming lookup, then login or authentication failures, then anything else, including
			// a null message.
			if(exc.getMessage()!=null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")) {
				rootNode.setAttribute("script_availability","0" );
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Kafka Datacollector : RMI Server Stub JNDI path Exception. Message ="+ exc.getMessage()+ ", Host Name ="+props.get("HostName")+ ", Port ="+props.get("Port")+ ", Resource ID ="+props.get("resourceid"));
			}else if(exc.getMessage() != null && ((exc.getMessage().indexOf("LoginException") != -1) || (exc.getMessage().indexOf("Authentication failed") != -1))) {
				rootNode.setAttribute("script_availability","0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Kafka Datacollector : Login Exception. Message ="+ exc.getMessage()+ ", Host Name ="+props.get("HostName")+ ", Port ="+props.get("Port")+ ", Resource ID ="+props.get("resourceid"));
			}else {
				rootNode.setAttribute("script_availability","1");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Kafka Datacollector : Unable to Connect Exception. Message ="+ exc.getMessage()+ ", Host Name ="+props.get("HostName")+ ", Port ="+props.get("Port")+ ", Resource ID ="+props.get("resourceid"));
			}
		} finally {				         
			// Runs on success and failure alike; a failure while closing is only logged, so it
			// never replaces the attributes already written.
			if(jmxcon!=null) {
				try {
					jmxcon.close();	
				}catch(Exception ex) {
					EUMLog.log("Kafka Datacollector : Error while Closing JMX Connection. Message ="+ ex.getMessage()+ ", Host Name ="+props.get("HostName")+ ", Port ="+props.get("Port")+ ", Resource ID ="+props.get("resourceid"));
				}
			}	
		}
		return getReponseInMap( );
	}

	public void getPerformanceData(Properties props) {
		try {		
			// Each constants map pairs an MBean ObjectName with the attribute name to write on the
			// root node; the map is wrapped in a one-element list, and getCount reads each bean's
			// "Count".
			ArrayList<HashMap<ObjectName, String>> listCount = new ArrayList<HashMap<ObjectName, String>>();
			listCount.add(KafkaConstants.hashCount);
			for (HashMap<ObjectName, String> entry : listCount) {
				Set<ObjectName> keys = entry.keySet();
				for (ObjectName key : keys) {
					String value = entry.get(key);
					getCount(key, value);
				}
			}
			// getValue reads each bean's "Value" attribute instead.
			ArrayList<HashMap<ObjectName, String>> listValue = new ArrayList<HashMap<ObjectName, String>>();
			listValue.add(KafkaConstants.hashValue);
			for (HashMap<ObjectName, String> entry : listValue) {
				Set<ObjectName> keys = entry.keySet();
				for (ObjectName key : keys) {
					String value = entry.get(key);
					getValue(key, value);
				}
			}		
			// Each helper catches its own errors, so one bad bean is logged and the rest still
			// run; only an exception escaping a step reaches the catch below and skips the steps
			// after it.
			getTopicTableAttributes();
			getAttributes("java.lang:type=OperatingSystem",
					KafkaConstants.operatingSystem);
			getAttributes("java.lang:type=Threading", KafkaConstants.Threading);
			getAttributes("java.lang:type=Runtime", KafkaConstants.runTime);
			collectCompositedata(KafkaConstants.data,
					KafkaConstants.memories, new ObjectName("java.lang:type=Memory"));
		} catch (Exception exe) {
			EUMLog.log("Kafka DataCollector : kafka.server:type=ReplicaManager,name=IsrExpandsPerSec error Message =" + exe.getMessage());
		}
	}

	/**
	 * Each value is written under the attribute name returned with it. A failing index is logged
	 * and skipped. Returns null if the whole request fails.
	 */
	public AttributeList getAttributes(String objectName, String[] attrs) {
		AttributeList list = null;
		try {
			ObjectName obj = new ObjectName(objectName);
			// The server returns only the attributes it could read, so the list can be shorter
			// than attrs; names are taken from each returned Attribute, not from attrs.
			list = server.getAttributes(obj, attrs);
			for (int i = 0; i < list.size(); i++) {
				try {
					Attribute att = (Attribute) list.get(i);
					rootNode.setAttribute(att.getName(), att.getValue().toString());
				} catch (Exception e) {
					EUMLog.log("Kafka Datacollector : Error in Getting Particular Attribute value. Message = " + e.getMessage() + ", ObjectName=" + objectName + ", Attributes=" +Arrays.asList(attrs));
				}
			}
		} catch (Exception e) {
			EUMLog.log("Kafka Datacollector : Error in Getting Attributes. Message = " + e.getMessage() + ", ObjectName=" + objectName + ", Attributes=" +Arrays.asList(attrs));
		}
		return list;
	}

	public void getCount(ObjectName obj, String attr) {
		try {
			// The configured name becomes the root-node attribute; a null Count throws on toString
			// and is only logged, leaving that attribute unset.
			rootNode.setAttribute(attr, server.getAttribute(obj, "Count").toString());
		} catch (Exception exe) {
			EUMLog.log("Kafka DataCollector : while getting attribute" + attr + " error Message =" + exe.getMessage());
		}
	}

	public void getValue(ObjectName obj, String attr) {
		try {
			rootNode.setAttribute(attr, server.getAttribute(obj, "Value").toString());
		} catch (Exception exe) {
			EUMLog.log("Kafka DataCollector : while getting attribute" + attr + " error Message =" + exe.getMessage());
		}
	}

	public static Element addTabluarNode(Document doc, Element rootNode,String tableName) {
		// Creates a TABULAR element named by its tableName attribute and appends it to rootNode;
		// callers add ROW children to the returned element.
		Element tabularNode = doc.createElement("TABULAR");
		tabularNode.setAttribute("tableName", tableName);
		rootNode.appendChild(tabularNode);
		return tabularNode;
	}

	public static void addRowToTableNode(Document doc, Element tableNode,ArrayList<Object> values) {
		Element row = doc.createElement("ROW");
		// One Value child per list item, in list order; a null item throws before the row is
		// appended, so no partial row is added.
		for (int i = 0; i < values.size(); i++) {
			addRowElement(doc, row, values.get(i).toString());
		}
		tableNode.appendChild(row);
	}

	public static void addRowElement(Document doc, Element row, String text) {
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	@SuppressWarnings("unused")
	public void getTopicTableAttributes() {
		try {		
			Element tableNode = addTabluarNode(doc, rootNode, "TopicDetails");
			ArrayList<Object> header = new ArrayList<Object>();

			// Rows carry no column names, so this order must match the order the getAttribute
			// calls below add values; the header row is TopicName plus these five, six cells in
			// all.
			String[] data = { "MessagesInPerSec","FailedProduceRequestsPerSec","FailedFetchRequestsPerSec", 
					"BytesOutPerSec","BytesInPerSec" };
			header.add("TopicName");
			for (int i=0;i<data.length;i++) {
				header.add(data[i]);
			}
			addRowToTableNode(doc, tableNode, header);
			// The topic=* pattern finds one bean per topic that has a MessagesInPerSec metric; the
			// other four metrics are then read by building each name from that topic.
			Set<ObjectName> objList = server.queryNames(new ObjectName("kafka.server:type=BrokerTopicMetrics,name=MessagesInPerSec,topic=*"), null);
			for (ObjectName object : objList) {
				// A topic whose bean or Count is missing throws before addRowToTableNode, so it
				// gets no row and the loop moves on to the next topic.
				try {
					ArrayList<Object> arrList = new ArrayList<Object>();			
					String topic = object.getKeyProperty("topic").toString();					
					arrList.add(topic);
					arrList.add(server.getAttribute(new ObjectName("kafka.server:type=BrokerTopicMetrics,name=MessagesInPerSec,topic="+ topic), "Count").toString());
					arrList.add(server.getAttribute(new ObjectName("kafka.server:type=BrokerTopicMetrics,name=FailedProduceRequestsPerSec,topic="+ topic), "Count").toString());
					arrList.add(server.getAttribute(new ObjectName("kafka.server:type=BrokerTopicMetrics,name=FailedFetchRequestsPerSec,topic="+ topic), "Count").toString());
					arrList.add(server.getAttribute(new ObjectName("kafka.server:type=BrokerTopicMetrics,name=BytesOutPerSec,topic="+ topic), "Count").toString());
					arrList.add(server.getAttribute(new ObjectName("kafka.server:type=BrokerTopicMetrics,name=BytesInPerSec,topic="+ topic), "Count").toString());		
					addRowToTableNode(doc, tableNode, arrList);
				} catch (Exception exe) {
					EUMLog.log("Kafka Datacollector : Error in Table Data Collection." + exe.getMessage());
					exe.printStackTrace();	
				}
			}
		} catch (Exception exe) {
			EUMLog.log("Kafka Datacollector : Error in Table Data Collection." + exe.getMessage());
			exe.printStackTrace();
		}
	}

	public void collectCompositedata(String[] data, String[] memories,ObjectName obj) {
		try {
			for (int i = 0; i < memories.length; i++) {
				// A failed read or cast here leaves both loops, so the remaining memory attributes
				// are skipped; a failing key below only skips that key.
				CompositeData composite = (CompositeData) server.getAttribute(obj, memories[i]);
				for (int j = 0; j < data.length; j++) {
					try {
						// Names join the two arrays, e.g. "HeapMemoryUsage" and "used" would give
						// "HeapMemoryUsage_used"; composite.get throws for a key the CompositeData
						// lacks.
						rootNode.setAttribute(memories[i] + "_" + data[j], composite.get(data[j]).toString());
					} catch (Exception e) {
						EUMLog.log("Kafka DataCollector : Datacollection error while getting Composite data Exception =" + e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("Kafka DataCollector : Datacollection failed while retrieving JVM Data Exception =" + e.getMessage());
		}
	}
}
