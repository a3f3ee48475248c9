/*
 * Collects monitoring data for one Windows Azure role instance and returns it as a single XML
 * response string. startDatacollection copies the incoming Hashtable into Properties and calls
 * getResponseInXML, which fills one shared DCXmlResponseCreator in two steps: performance counters
 * read from the WADPerformanceCountersTable, then instance availability read through the service
 * management client. Counter rows are deduplicated, renamed to canonical counter paths, converted
 * to units, and mapped to attribute names before being written as scalar nodes. Each step catches
 * its own client failures, so one step failing still lets the other step write its data.
 */
package com.calvodex.eum.windowsazure.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.DCXmlResponseCreator;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.windowsazure.client.management.ServiceManagementClient;
import com.calvodex.eum.windowsazure.client.management.internal.Deployment;
import com.calvodex.eum.windowsazure.client.storage.TableStorageClient;
import com.calvodex.eum.windowsazure.constants.InstanceAvailabilityStatus;
import com.calvodex.eum.windowsazure.exception.AMAzureStorageXMLParserException;
import com.calvodex.eum.windowsazure.internal.table.TableServiceEntityColumn;
import com.calvodex.eum.windowsazure.internal.table.TableServiceEntityRow;
import com.calvodex.eum.windowsazure.utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;

public class WindowsAzureRoleInstanceAgentDC implements DataCollectorInterface {

	@Override
	public HashMap startDatacollection(Hashtable props) {
		HashMap<String, String> toRet = new HashMap<String, String>();
		Properties connectionProps = new Properties();
		connectionProps.putAll(props);
		toRet.put("xmlResponse", getResponseInXML(connectionProps));
		return toRet;
	}

	public String getResponseInXML(Properties connectionProps) {
		DCXmlResponseCreator xmlCreator = new DCXmlResponseCreator();
		// Counters run first and availability second, and both write into the same xmlCreator. A
		// failure while building the table client only skips the counter nodes; the availability
		// attributes are still added.
		getPerformanceCounterData(connectionProps, xmlCreator);
		getAvailabilityForInstance(connectionProps, xmlCreator);
		return xmlCreator.getXMLResponseString();
	}

	/**
	 * Starts with availability 0, response time -1 and error code 0. These defaults are reported
	 * unchanged whenever the lookup throws or no instance matches. The response time is never
	 * changed from -1.
	 */
	private void getAvailabilityForInstance(Properties connectionProps, DCXmlResponseCreator xmlCreator) {

		EUMLog.log("DEBUG", "inside getAvailabilityForInstance........... connectionProps=" + connectionProps);
		int availability = 0;
		int responseTime = -1;
		int errorCode = 0;
		String subScriptionId = connectionProps.getProperty("SubscriptionID");
		String deploymentId = connectionProps.getProperty("DeploymentId");
		String roleName = connectionProps.getProperty("RoleName");
		String roleInstanceName = connectionProps.getProperty("RoleInstanceName");
		String hostedServiceName = connectionProps.getProperty("ServiceName");
		String deploymentName = connectionProps.getProperty("DeploymentName");
		// This is parsed outside the try block, so a non-numeric Timeout value throws out of this
		// method.
		int timeOutInSeconds = Integer.parseInt(connectionProps.getProperty("Timeout", "30"));

		// IsProduction is compared with "true"; any other value reads the staging deployment. If
		// the key is missing, the NullPointerException is caught below and the defaults are
		// reported.
		String resourceName = deploymentId + "_" + roleInstanceName;

		try {
			ServiceManagementClient client = new ServiceManagementClient(connectionProps);
			String isProduction = connectionProps.getProperty("IsProduction");
			Deployment depObj = null;
			if (isProduction.equals("true")) {
				depObj = client.getProductionDeploymentDetails(hostedServiceName);
			} else {
				depObj = client.getStagingDeploymentDetails(hostedServiceName);
			}
			if (depObj != null) {
				List<Properties> instanceList = depObj.getRoleInstanceList();
				EUMLog.log("DEBUG", "instanceList=" + instanceList.size());
				for (Properties props : instanceList) {
					EUMLog.log("DEBUG", "props=" + props + "\troleInstanceName=" + roleInstanceName);
					// containsValue matches roleInstanceName against every property value of the
					// instance, not only its name. The loop does not stop at a match, so when
					// several instances match, the last one sets the result.
					if (props.containsValue(roleInstanceName)) {
						String status = props.getProperty("InstanceStatus");
						EUMLog.log("DEBUG", "status====" + status);
						InstanceAvailabilityStatus statusObj = InstanceAvailabilityStatus.getStatusInfo(status);
						if (statusObj != null) {
							availability= statusObj.getAvailability();
							EUMLog.log("DEBUG", "availability====" + availability);
							// The status's error code is copied only when that status maps to
							// availability 1. For any other availability, errorCode stays 0 and no
							// message is written.
							if (availability == 1) {
								errorCode = statusObj.getErrorCode();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Hashtable<String, String> defaultTable = new Hashtable<String, String>();
		defaultTable.put("script_availability",
				String.valueOf(availability));
		defaultTable.put("script_responsetime",
				String.valueOf(responseTime));
		EUMLog.log("DEBUG","errorCode====" + errorCode);
		// Only codes of 2000 or higher get a script_message, looked up by Util.getApmErrKey and
		// XML-escaped. For example, code 0 adds just the availability and response time.
		if (errorCode >= 2000) {
			String errMsg = Util.getApmErrKey(errorCode);
			EUMLog.log("DEBUG","errMsg====" + errMsg);
			defaultTable.put("script_message",
					Util.escapeXML(errMsg));
		}
		xmlCreator.setDCAttributes(defaultTable);
	}

	private void getPerformanceCounterData(Properties connectionProps, DCXmlResponseCreator xmlCreator) {

		String accountName = connectionProps.getProperty("AccountName");
		String accountKey = connectionProps.getProperty("AccountKey");
		// The "https" property must be present, or this line throws before any try block. Only the
		// exact string "Yes" enables HTTPS.
		boolean enableHttps = connectionProps.getProperty("https").equals("Yes") ? true
				: false;
		String resourceID = connectionProps.getProperty("resourceid");
		String deploymentId = connectionProps.getProperty("DeploymentId");
		String roleName = connectionProps.getProperty("RoleName");
		String roleInstanceName = connectionProps.getProperty("RoleInstanceName");

		String pollInterval = connectionProps.getProperty("pollInterval",
				"300");	
		// The interval is in seconds and integer division turns it into minutes. The default "300"
		// gives 5, and "90" gives 1. This value becomes the time window of the filter query.
		int pollIntervalInMinute = Integer.parseInt(pollInterval) / 60;
		EUMLog.log("DEBUG", "Poll Interval in minutes :" + pollIntervalInMinute);
		

		int timeOutInSeconds = Integer.parseInt(connectionProps.getProperty("Timeout", "30"));
		
		String tableName = "WADPerformanceCountersTable()";
		String[] selectedEntity = new String[] { "CounterName","CounterValue" };

		boolean isValueBetweenTimeRange = false;
		boolean isTopValue = true;
		int topValue = 1;
		int timeRangeDifferenceInMinutes = 0;
		Properties queryProps = new Properties();
		queryProps.setProperty("DeploymentId", deploymentId);
		queryProps.setProperty("Role", roleName);
		queryProps.setProperty("RoleInstance", roleInstanceName);

		// This flag is set on connectionProps, which startDatacollection built as a copy. The
		// table client also receives it through connectionProps.
		connectionProps.setProperty("getAllCountersInSingleRequest", "true");
		// Creating Client Instance here
		TableStorageClient client = null;
		try {
			client = new TableStorageClient(accountName, accountKey, enableHttps, timeOutInSeconds,
					connectionProps);
		} catch (Exception e) {
			e.printStackTrace();
			// Without a client, no counter data is written, and the method returns before touching
			// xmlCreator.
			return;
		}
		String counterName = null;
		Hashtable<String, String> dataTable = null;
		if (connectionProps.containsKey("getAllCountersInSingleRequest")) {
			// The query asks for every row in the last pollIntervalInMinute minutes for this
			// deployment, role and instance, not just a top row.
			isValueBetweenTimeRange = true;	
            isTopValue=false;
			timeRangeDifferenceInMinutes = pollIntervalInMinute;
			String filterQuery = Utilities.getFilterQueryString(queryProps, isValueBetweenTimeRange,
					timeRangeDifferenceInMinutes, isTopValue, topValue);
			List<TableServiceEntityRow> rowList = null;
			try {
				rowList = client.queryEntity(tableName, filterQuery, null, selectedEntity);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (AMAzureStorageXMLParserException e) {
				e.printStackTrace();
			}
			// When the query threw, rowList stays null and dataTable stays null, so no scalar
			// nodes are added. isTopValue is switched back to true because
			// processOutputAndGetAllCounterValues returns an empty table when that flag is false.
			if (rowList != null) {
				isTopValue=true;
				dataTable = processOutputAndGetAllCounterValues(rowList, isValueBetweenTimeRange, isTopValue);
			}
		} else {
			Properties attributeProps = new Properties();
			if (connectionProps.containsKey("CounterName")) {
				attributeProps.setProperty("CounterName", connectionProps.getProperty("CounterName"));
			} else if (connectionProps.containsKey("AttributeNameList")) {
				attributeProps = (Properties) connectionProps.get("AttributeNameList");
			}
			// Each attribute gets its own query, filtered by that counter name. dataTable is
			// reassigned on every pass, so only the table from the last queried attribute reaches
			// xmlCreator.
			Enumeration enu = attributeProps.keys();
			while (enu.hasMoreElements()) {
				String attributeID = (String) enu.nextElement();
				counterName = attributeProps.getProperty(attributeID);
				queryProps.setProperty("CounterName", counterName);
				String filterQuery = Utilities.getFilterQueryString(queryProps, isValueBetweenTimeRange,
						timeRangeDifferenceInMinutes, isTopValue, topValue);
				List<TableServiceEntityRow> rowList = null;
				try {
					rowList = client.queryEntity(tableName, filterQuery, null, selectedEntity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (AMAzureStorageXMLParserException e) {
					e.printStackTrace();
				}
				if (rowList != null) {
					dataTable = processOutputAndGetScalarValue(counterName, rowList, isValueBetweenTimeRange,
							isTopValue, topValue);
				}
			}
		}

		if (dataTable != null) {
			xmlCreator.setScalarNodes("=", dataTable);
		}
		EUMLog.log("DEBUG", "WINDOWS AZURE ROLE INSTANCE,COLLECTED VALUE of " + resourceID + " IS : " + xmlCreator.toString());

	}

	/**
	 * Keeps only the first row seen for each counter name. A counter that matches one of seven
	 * request-related substrings is renamed to one fixed canonical path, so convertToItsUnitValue
	 * can find it in the attribute map. Rows whose names are not in that map are dropped there.
	 */
	private Hashtable<String, String> processOutputAndGetAllCounterValues(List<TableServiceEntityRow> rowList,
			boolean isValueBetweenTimeRange, boolean getTopValue) {
		Hashtable<String, String> toRet = new Hashtable<String, String>();
		ArrayList counterNameList = new ArrayList();
		// Each entry starts at 0 and is written back unchanged. The sums below therefore equal the
		// parsed row value.
		Hashtable<String, Long> versionCompatibleCounterMapping = new Hashtable<String, Long>();
		long initialValue=0;
		versionCompatibleCounterMapping.put("Request Execution Time", initialValue);
		versionCompatibleCounterMapping.put("Requests Queued", initialValue);
		versionCompatibleCounterMapping.put("Requests Rejected", initialValue);
		versionCompatibleCounterMapping.put("Requests Total", initialValue);
		versionCompatibleCounterMapping.put("Requests/Sec", initialValue);
		versionCompatibleCounterMapping.put("Request Wait Time", initialValue);
		versionCompatibleCounterMapping.put("Requests Current", initialValue);
		if (getTopValue) {
			int rowSize = rowList.size();
			for (int i = 0; i < rowSize; i++) {
				TableServiceEntityRow row = rowList.get(i);
				String counterName = row.getValueMatchingColumnName("CounterName");
				String counterValue = row.getValueMatchingColumnName("CounterValue");
				String name=counterName;
				// Doubling each backslash changes only the key used to skip duplicates;
				// counterName itself keeps single backslashes for the mapping lookup.
				name=name.replaceAll("\\\\", "\\\\\\\\");			
				if (!counterNameList.contains(name)) {
					counterNameList.add(name);
					// The match is by substring, so any category prefix containing "Request
					// Execution Time" maps to "\ASP.NET\Request Execution Time". Long.parseLong
					// requires an integral value string for these counters.
					if (counterName.indexOf("Request Execution Time") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Request Execution Time");
						counterValue = (Long.parseLong(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET\\Request Execution Time";
						versionCompatibleCounterMapping.put("Request Execution Time", tempValue);
					} else if (counterName.indexOf("Requests Queued") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Requests Queued");
						counterValue = (Long.parseLong(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET\\Requests Queued";
						versionCompatibleCounterMapping.put("Requests Queued", tempValue);
					} else if (counterName.indexOf("Requests Rejected") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Requests Rejected");
						counterValue = (Long.parseLong(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET\\Requests Rejected";
						versionCompatibleCounterMapping.put("Requests Rejected", tempValue);
					} else if (counterName.indexOf("Requests Total") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Requests Total");
						counterValue = (Long.parseLong(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET Applications(__Total__)\\Requests Total";
						versionCompatibleCounterMapping.put("Requests Total", tempValue);
					} else if (counterName.indexOf("Requests/Sec") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Requests/Sec");
						// Requests/Sec is parsed as a float: "12.5" plus 0 gives "12.5". The other
						// request counters use Long.parseLong.
						counterValue = (Float.parseFloat(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET Applications(__Total__)\\Requests/Sec";
						versionCompatibleCounterMapping.put("", tempValue);
					} else if (counterName.indexOf("Request Wait Time") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Request Wait Time");
						counterValue = (Long.parseLong(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET\\Request Wait Time";
						versionCompatibleCounterMapping.put("", tempValue);
					} else if (counterName.indexOf("Requests Current") != -1) {
						long tempValue=versionCompatibleCounterMapping.get("Requests Current");
						counterValue = (Long.parseLong(counterValue) + tempValue) + "";
						counterName = "\\ASP.NET\\Requests Current";
						versionCompatibleCounterMapping.put("", tempValue);
					}

					// Each row adds at most one entry. When a later counter maps to the same
					// attribute name, putAll overwrites the earlier value.
					toRet.putAll(convertToItsUnitValue(counterName, counterValue));
				}
			}

		}
		return toRet;
	}

	/**
	 * The map is keyed by the full performance counter path and must match exactly, backslashes
	 * and instance names included. It is rebuilt on every call to convertToItsUnitValue.
	 */
	private HashMap<String, String> getAttributeCounterMapper() {
		HashMap<String, String> attributeMap = new HashMap<String, String>();
		attributeMap.put("\\Processor(_Total)\\% Processor Time", "TotalProcessorTime");
		attributeMap.put("\\Memory\\Available Bytes", "AvailableMemory"); 
		attributeMap.put("\\Memory\\Committed Bytes", "CommitedMemory");
		attributeMap.put("\\.NET CLR Exceptions(_Global_)\\# Exceps Thrown / sec", "ExceptionThrown");
		attributeMap.put("\\.NET CLR Memory(_Global_)\\% Time in GC", "GarbageCollectionTime");
		attributeMap.put("\\ASP.NET\\Application Restarts", "ApplicationRestarts");
		attributeMap.put("\\ASP.NET\\Request Execution Time", "RequestExecTime");
		attributeMap.put("\\ASP.NET\\Requests Disconnected", "RequestDisconnected");
		attributeMap.put("\\ASP.NET\\Worker Process Restarts", "ProcessRestarts");
		attributeMap.put("\\ASP.NET Applications(__Total__)\\Requests Total", "TotalRequests");
		attributeMap.put("\\ASP.NET Applications(__Total__)\\Requests/Sec", "RequestsExecutedPerSec");
		attributeMap.put("\\ASP.NET\\Request Wait Time", "RequestWaitTime");
		attributeMap.put("\\ASP.NET\\Requests Current", "RequestsCurrent");
		attributeMap.put("\\ASP.NET\\Requests Queued", "RequestsQueued");
		attributeMap.put("\\ASP.NET\\Requests Rejected", "RequestsRejected");
		attributeMap.put("\\ASP.NET\\Applications Running", "ApplicationsRunning");
		
		attributeMap.put("\\TCPv4\\Connection Failures", "ConnectionFailures");
		attributeMap.put("\\TCPv4\\Connections Established", "ConnectionEstablished");		
		attributeMap.put("\\TCPv4\\Connections Reset", "ConnectionReset");		
		attributeMap.put("\\TCPv4\\Segments Sent/sec", "SegmentSentPerSec");
		attributeMap.put("\\Network Interface(*)\\Bytes Received/sec", "TotalBytesReceivedPerSec");		
		attributeMap.put("\\Network Interface(*)\\Bytes Sent/sec", "TotalBytesSendPerSec");
		attributeMap.put("\\Network Interface(Microsoft Virtual Machine Bus Network Adapter _2)\\Bytes Received/sec",
				"VMBusBytesReceivedPerSec");
		attributeMap.put("\\Network Interface(Microsoft Virtual Machine Bus Network Adapter _2)\\Bytes Sent/sec",
				"VMBusBytesSentPerSec");
		attributeMap.put("\\Network Interface(Microsoft Virtual Machine Bus Network Adapter _2)\\Bytes Total/sec",
				"VMBusBytesTotalPerSec");		
		return attributeMap;
	}

	/**
	 * Returns a table with at most one entry: the attribute name mapped to the value. Memory
	 * counters are converted to megabytes first, and unmapped names give an empty table.
	 */
	private Hashtable<String, String> convertToItsUnitValue(String counterName, String counterValue) {
		HashMap<String, String> counterAttributeMapper = getAttributeCounterMapper();
		Hashtable<String, String> toRet = new Hashtable<String, String>();
		if ((counterName.indexOf("Memory\\Available") != -1)
				|| (counterName.indexOf("Memory\\Committed") != -1)) {
			long counterIntValue = Long.parseLong(counterValue);
			// The unit is the text after the last space. "\Memory\Available Bytes" with 2147483648
			// becomes 2147483648/1048576 = 2048. "\Memory\Available KBytes" with 2097152 becomes
			// 2097152/1024 = 2048 and is renamed to "... Bytes". Any other unit keeps its value
			// and is only renamed.
			int byteIndex = counterName.lastIndexOf(" ");
			String byteString = counterName.substring(byteIndex + 1, counterName.length());
			if (byteString.equals("KBytes")) {
				counterValue = String.valueOf((counterIntValue / (1024)));
			} else if (byteString.equals("Bytes")) {
				counterValue = String.valueOf((counterIntValue / (1024 * 1024)));
			}
			counterName = counterName.replace(byteString, "Bytes");
			EUMLog.log("DEBUG", "counterName:" + counterName + "\tcounterValue=" + counterValue);
		}
		EUMLog.log("DEBUG", "counterName:" + counterName + "\tcounterValue=" + counterValue);
		String previousCounterName = counterName;
		// A counter name without an entry in the map is logged and skipped, and no key is added.
		counterName = counterAttributeMapper.get(counterName);
		if (counterName == null) {
			EUMLog.log("COUNTERNAME" + " : " + previousCounterName + "is not supported in Applications Manager");
		} else {
			toRet.put(counterName, counterValue);
		}
		return toRet;
	}

	/**
	 * Gives a result only when the top-one query returned exactly one row. It then stores the
	 * first column's value under counterName. Zero rows, several rows, or isTopValue false give an
	 * empty table.
	 */
	private Hashtable<String, String> processOutputAndGetScalarValue(String counterName,
			List<TableServiceEntityRow> rowList, boolean isValueBetweenTimeRange, boolean isTopValue, int topValue) {
		Hashtable<String, String> toRet = new Hashtable<String, String>();
		String counterValue = null;
		if (isTopValue) {
			if (topValue == 1) {
				if (rowList.size() == 1) {
					TableServiceEntityRow row = rowList.get(0);
					List<TableServiceEntityColumn> columnList = row.getColumnValues();
					TableServiceEntityColumn column = columnList.get(0);
					counterValue = column.getValue();
					toRet.put(counterName, counterValue);
				}
			}
		}
		return toRet;
	}

}
