/*
 * Polls a Neo4j server over Bolt and turns JMX and cluster data into attributes on rootNode.
 * startDatacollection opens a Driver and stores it in the driver field, which every query method
 * reads; getPerformanceData then runs a series of dbms.queryJmx calls and closes the driver. Each
 * JMX call builds a Cypher RETURN list from attribute names and takes the first record's text.
 * processJSON splits that text into name/value pairs, and setOutput writes them. Failures that
 * reach startDatacollection are mapped by exception type to availability and error-message
 * attributes before the collected map is returned.
 */
package com.calvodex.eum.neo4j.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.driver.v1.AuthTokens;
import org.neo4j.driver.v1.Driver;
import org.neo4j.driver.v1.GraphDatabase;
import org.neo4j.driver.v1.Record;
import org.neo4j.driver.v1.Session;
import org.neo4j.driver.v1.StatementResult;
import org.neo4j.driver.v1.Values;
import org.neo4j.driver.v1.exceptions.AuthenticationException;
import org.neo4j.driver.v1.exceptions.ClientException;
import org.neo4j.driver.v1.exceptions.DatabaseException;
import org.neo4j.driver.v1.exceptions.Neo4jException;
import org.neo4j.driver.v1.exceptions.NoSuchRecordException;
import org.neo4j.driver.v1.exceptions.UntrustedServerException;

/**
 * The driver field is replaced on each startDatacollection call, so the query methods only work
 * after getConnectionforNeo4j has run; every value lands on the rootNode inherited from
 * GFDataCollector.
 */
public class Neo4jEUMDataCollector extends GFDataCollector implements DataCollectorInterface {
	// Driver object
	public Driver driver;
	// Variable to store ResourceID of Neo4j EUM Resource
	public Long resourceid = -1L;

	// The type → class dispatch hands on the monitor's configuration as a Hashtable
	public HashMap startDatacollection(Hashtable config) {
		// Copies the Hashtable entries into a Properties so both overloads share one
		// implementation.
		Properties props = new Properties();
		props.putAll(config);
		return startDatacollection(props);
	}

	// Starts Data Collection
	public HashMap startDatacollection(Properties props) {
		// Collects only when a resource ID is given
		if (props.get("resourceid") != null) {
			try {
				createDocument();
				getConnectionforNeo4j(props, "Availability");
				// Only failures after the driver exists are caught here. The driver is closed and
				// the exception rethrown so the outer handlers still classify it; on success
				// getPerformanceData closes the driver itself.
				try {
					getPerformanceData(props);
				} catch (RuntimeException exc) {
					if (driver != null) {
						driver.close();
					}
					throw exc;
				}
			} catch (AuthenticationException exc) {
				// Handlers run from specific driver exceptions to Neo4jException and then
				// Exception, so the first matching type wins. Each writes availability, a
				// localized message and the code "error", then logs host, port and resource ID.
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message1"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : Failed to authenticate the driver to the server due to bad credentials provided. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			} catch (ClientException exc) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message2"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : The client has carried out an operation incorrectly. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			} catch (DatabaseException exc) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message3"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : There is a problem within the underlying database. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			} catch (Neo4jException exc) {
				// Unlike the other driver-specific branches, this one and the final Exception
				// branch write availability "1".
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message4"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : Unable to connect to remote Neo4j server. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			} catch (NoSuchRecordException exc) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message5"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : Record not available. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			} catch (UntrustedServerException exc) {
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.neo4j.authentication.message6"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : The remote server cannot be verified as Neo4j. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			} catch (Exception exc) {
				// Also receives non-driver failures, such as a NullPointerException from a missing
				// UserName or Password, or a NumberFormatException from setOutput.
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
				rootNode.setAttribute("custom_dc_error_code", "error");
				EUMLog.log("Neo4j Datacollector : Unable to Connect Exception. Message =" + exc.getMessage() + ", Host Name =" + props.get("HostName") + ", Port =" + props.get("Port") + ", Resource ID =" + props.get("resourceid"));
			}
		}
		// Reached on every path; when resourceid is absent, nothing is connected or written.
		return getReponseInMap();
	}

	/**
	 * All reads need the open driver, which is closed only at the end. Each getAttributes call
	 * writes its attribute names straight onto rootNode.
	 */
	private void getPerformanceData(Properties props) {
		String clusteringAttr[] = { "RaftLogSize", "ReplicatedStateSize", "Role" };
		String lockingAttr[] = { "NumberOfAvertedDeadlocks" };
		String pageCacheAttr[] = { "BytesRead", "BytesWritten", "EvictionExceptions", "Evictions", "Faults", "FileMappings", "FileUnmappings", "Flushes", "HitRatio", "Hits", "Pins", "Unpins", "UsageRatio" };
		String primitiveCountAttr[] = { "NumberOfNodeIdsInUse", "NumberOfPropertyIdsInUse", "NumberOfRelationshipIdsInUse", "NumberOfRelationshipTypeIdsInUse" };
		String storeSizeAttr[] = { "ArrayStoreSize", "IndexStoreSize", "CountStoreSize", "LabelStoreSize", "NodeStoreSize", "PropertyStoreSize", "RelationshipStoreSize", "SchemaStoreSize", "TotalStoreSize", "TransactionLogsSize" };
		String kernelAttr[] = { "ReadOnly", "DatabaseName", "KernelStartTime", "KernelVersion", "StoreCreationDate", "StoreId", "StoreLogVersion", "StringStoreSize" };
		String transactionAttr[] = { "LastCommittedTxId", "NumberOfCommittedTransactions", "NumberOfOpenedTransactions", "NumberOfOpenTransactions", "NumberOfRolledBackTransactions", "PeakNumberOfConcurrentTransactions" };
		String osAttr[] = { "FreePhysicalMemorySize", "FreeSwapSpaceSize", "TotalPhysicalMemorySize", "TotalSwapSpaceSize", "CommittedVirtualMemorySize" };
		String threadingAttr[] = { "DaemonThreadCount", "PeakThreadCount", "ThreadCount", "TotalStartedThreadCount" };
		String runTimeAttr[] = { "BootClassPath", "ClassPath", "SpecVendor", "SpecVersion", "VmName", "VmVendor", "Uptime" };
		String compositeName[] = { "committed", "init", "max", "used" };
		String memoryName[] = { "HeapMemoryUsage", "NonHeapMemoryUsage" };
		getAttributes("org.neo4j:instance=kernel#0,name=Causal Clustering", clusteringAttr);
		getAttributes("org.neo4j:instance=kernel#0,name=Locking", lockingAttr);
		getAttributes("org.neo4j:instance=kernel#0,name=Page cache", pageCacheAttr);
		getAttributes("org.neo4j:instance=kernel#0,name=Primitive count", primitiveCountAttr);
		getAttributes("org.neo4j:instance=kernel#0,name=Store sizes", storeSizeAttr);
		getAttributes("org.neo4j:instance=kernel#0,name=Kernel", kernelAttr);
		getAttributes("org.neo4j:instance=kernel#0,name=Transactions", transactionAttr);
		getAttributes("java.lang:type=OperatingSystem", osAttr);
		getAttributes("java.lang:type=Threading", threadingAttr);
		getAttributes("java.lang:type=Runtime", runTimeAttr);
		// That overload catches its own errors, so a failing call stores whatever text was
		// gathered before the failure, possibly an empty string, without aborting collection.
		rootNode.setAttribute("cluster", getAttributes("CALL dbms.cluster.overview()"));
		// Memory failures are printed and skipped, so the driver close below still runs.
		try {
			ObjectName objectName;
			objectName = new ObjectName("java.lang:type=Memory");
			collectCompositedata(compositeName, memoryName, objectName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The driver is closed here when every step above returns without throwing; otherwise
		// startDatacollection closes it.
		try {
			if (driver != null) {
				driver.close();
			}
		} catch (Exception exec) {
			exec.printStackTrace();
			EUMLog.log("neo4j Datacollector : Error while closing Driver for Neo4j for ResourceID =" + resourceid + " Host Details =" + props.get("HostName") + ":" + props.get("Port") + " Message =" + exec.getMessage());
		}
	}

	/**
	 * Runs a raw statement and, for each record, takes the second double-quoted substring of the
	 * record's text, joining them with commas; records yielding "a" and "b" give a,b.
	 */
	public String getAttributes(String statement) {
		String output = "";
		try (Session session = driver.session()) {
			StatementResult rs = session.run(statement, Values.parameters("x", "A"));
			Record record = null;
			StringBuilder sb = new StringBuilder();
			while (rs.hasNext()) {
				record = rs.next();
				// substringsBetween returns null when there is no quoted text, and a one-element
				// array has no index 1; both throw, and the catch keeps the records already
				// joined.
				String[] str = StringUtils.substringsBetween(record.toString(), "\"", "\"");
				sb.append(str[1]);
				sb.append(",");
				// Recomputed after each record so output never carries the trailing comma appended
				// above.
				output = sb.substring(0, sb.length() - 1);
			}
			closeSession(session);
		} catch (Exception exe) {
			EUMLog.log("neo4j Datacollector : Error while retreiving the attributes Message =" + exe.getMessage());
			exe.printStackTrace();
		}
		return output;
	}

	/*
	 * This method is to extract the result from neo4j server
	 */
	public void getAttributes(String objectName, String[] attrs) {
		// For Locking this builds CALL dbms.queryJmx("org.neo4j:instance=kernel#0,name=Locking")
		// YIELD attributes RETURN attributes.NumberOfAvertedDeadlocks.value. Unlike the other
		// overload, errors here propagate to the caller.
		StringBuilder attributestoFetch = new StringBuilder();
		attributestoFetch.append("CALL dbms.queryJmx(\"");
		attributestoFetch.append(objectName);
		attributestoFetch.append("\") YIELD attributes RETURN ");
		attributestoFetch.append(constructAttributeNames(attrs));
		String jsonOutput = getJsonOutput(attributestoFetch.toString());
		Map<String, String> m = processJSON(jsonOutput, attrs, null);
		// A null map means the query returned no record, so nothing is written.
		if (m == null)
			return;
		setOutput(m);
	}

	/*
	 * This method will process JSON parameter and segregate the key,value pairs and set them as response for root element
	 */
	private HashMap<String, String> processJSON(String jsonOutput, String[] attrs, String memory) {
		// Removes every space, including spaces inside quoted values such as VmName.
		jsonOutput = jsonOutput.replace(" ", "");
		String temp = "0";
		// Splits on commas outside double quotes, because the lookahead requires an even number of
		// quotes after the comma: a:"x,y",b:1 becomes a:"x,y" and b:1.
		List<String> output = Arrays.asList(jsonOutput.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"));
		// Empty input splits into one empty string, whose list prints as [], so empty output
		// returns null.
		if ("[]".equals(output.toString()))
			return null;
		int i;
		Map<String, String> map = new HashMap<>();
		if (memory == null) {
			for (i = 0; i < output.size(); i++) {
				// The value is everything after the first colon; any later colons stay in the
				// value.
				temp = output.get(i).substring(output.get(i).indexOf(":") + 1);
				if ("null".equalsIgnoreCase(temp) || "-1".equalsIgnoreCase(temp))
					temp = "0";
				if (!temp.startsWith("\"")) {
					// Keys arrive as attributes.<name>.value, so cutting 11 characters
					// ("attributes.") from the front and 6 (".value") before the colon leaves the
					// name: attributes.Hits.value:42 maps Hits to 42.
					map.put(output.get(i).substring(11, (output.get(i).indexOf(":")) - 6), temp);
				} else {
					// Quoted values lose their surrounding quotes.
					map.put(output.get(i).substring(11, (output.get(i).indexOf(":")) - 6), temp.substring(1, temp.length() - 1));
				}

			}
		} else {
			for (i = 0; i < output.size(); i++) {
				// Composite keys are bare, so they get a prefix instead: used:1234 with memory
				// HeapMemoryUsage becomes HeapMemoryUsage_used=1234, with no null or quote
				// handling.
				map.put(memory + "_" + output.get(i).substring(0, (output.get(i).indexOf(":"))), output.get(i).substring(output.get(i).indexOf(":") + 1));
			}
		}
		return (HashMap) map;
	}

	private void setOutput(Map<String, String> m) {
		Iterator<Map.Entry<String, String>> itr = m.entrySet().iterator();
		String temp;
		// One iterator is advanced m.size() times, so each entry is visited once; a null map
		// throws here.
		for (int i = 0; i < m.size(); i++) {
			Map.Entry<String, String> entry = itr.next();
			// These two values are epoch milliseconds, formatted in the JVM's default zone and
			// locale; 0 gives 01 Jan 1970 00:00 under UTC. A null that processJSON turned into 0
			// therefore shows that epoch date.
			if ("KernelStartTime".equals(entry.getKey()) || "StoreCreationDate".equals(entry.getKey())) {
				DateFormat simple = new SimpleDateFormat("dd MMM yyyy HH:mm");
				Date d = new Date(Long.parseLong(entry.getValue()));
				temp = simple.format(d);
				rootNode.setAttribute(entry.getKey(), temp);
				continue;
			}
			rootNode.setAttribute(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Hits and Pins give attributes.Hits.value,attributes.Pins.value; an empty array gives empty
	 * text.
	 */
	private StringBuilder constructAttributeNames(String[] attrs) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < attrs.length; i++) {
			s.append("attributes.");
			s.append(attrs[i]);
			s.append(".value");
			if (i < attrs.length - 1) {
				s.append(",");
			}
		}
		return s;
	}

	/**
	 * Uses only the first record and returns "" when there is none; driver errors are not caught
	 * and pass up through getAttributes.
	 */
	private String getJsonOutput(String statement) {
		try (Session session = driver.session()) {
			StatementResult rs = session.run(statement, Values.parameters("x", "A"));
			Record record = null;
			if (rs.hasNext()) {
				record = rs.next();
				// Strips the wrapper text around the returned values of the record
				closeSession(session);
				// The session is closed before returning, and try-with-resources closes it again
				// on exit.
				return record.toString().substring(8, record.toString().length() - 2);
			}
			closeSession(session);
			return "";
		}
	}

	/**
	 * Reads heap usage, then non-heap usage, through fixed statements; the parameters passed in
	 * are not consulted.
	 */
	public void collectCompositedata(String[] compData, String[] memoryName, ObjectName obj) {
		Map m;
		String callStatement = "CALL dbms.queryJmx('java.lang:type=Memory') yield attributes RETURN attributes.HeapMemoryUsage.value";
		// A null result makes setOutput throw; getPerformanceData catches this, so non-heap usage
		// is skipped too.
		m = (HashMap) getCompositeOutput(105, callStatement, "HeapMemoryUsage");
		setOutput(m);
		// The values are already on rootNode, so clearing is harmless, and m is then replaced by
		// the next result.
		m.clear();
		callStatement = "CALL dbms.queryJmx('java.lang:type=Memory') yield attributes RETURN attributes.NonHeapMemoryUsage.value";
		m = getCompositeOutput(108, callStatement, "NonHeapMemoryUsage");
		setOutput(m);
	}

	private Map getCompositeOutput(int offset, String callStatement, String memory) {
		String values = "";
		String[] keys = { "init", "committed", "used", "max" };
		try (Session session = driver.session()) {
			StatementResult rs = session.run(callStatement, Values.parameters("x", "A"));
			if (rs.hasNext()) {
				Record record = rs.next();
				// Cuts the record text from the given offset to four characters before its end.
				// The memory name then prefixes each parsed key.
				values = record.toString().substring(offset, record.toString().length() - 4);
				closeSession(session);
			} else {
				closeSession(session);
				// No record gives null, which the caller does not check.
				return null;
			}
		}
		return processJSON(values, keys, memory);
	}

	/*
	 * This method helps to connect to Neo4j server and keeps the driver for later queries
	 */
	public void getConnectionforNeo4j(Properties props, String type) {
		// respTime covers only the GraphDatabase.driver call, in wall-clock milliseconds.
		long currTime = System.currentTimeMillis();
		driver = GraphDatabase.driver("bolt://" + props.get("HostName") + ":" + props.get("Port"), AuthTokens.basic(props.get("UserName").toString(), props.get("Password").toString()));
		long respTime = System.currentTimeMillis() - currTime;
		// Only the Availability type records availability and response time; other types only open
		// the driver.
		if ("Availability".equals(type)) {
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_responsetime", respTime + "");
		}
	}

	/**
	 * Close failures are logged and swallowed, so they do not discard a result already read.
	 */
	private void closeSession(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception exec) {
				EUMLog.log("neo4j Datacollector : Error while closing the session Message =" + exec.getMessage());
				exec.printStackTrace();
			}
		}
	}
}
