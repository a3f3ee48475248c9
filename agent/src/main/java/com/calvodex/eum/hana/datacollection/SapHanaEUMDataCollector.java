/*
 * Collects monitoring data from a SAP HANA database over one JDBC Statement and builds it into an
 * XML DOM. The root element DC holds single readings as attributes and one TABULAR child per
 * table, each with a header Row followed by data Rows. startDataCollection creates the document,
 * opens the Statement, then calls the collector methods in a fixed order; each runs its own query,
 * reads every row, writes to the document and closes its result set before the next one starts.
 * getServiceDetails fills hostPortServiceMap, which later collectors use to turn a host and port
 * into a service name, so it must run before them. Per-table switches come from the DCComponents
 * properties, and each collector logs and swallows its own failures so one failing query does not
 * stop the others.
 */
package com.calvodex.eum.hana.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every collector reads the document, root and Statement from fields, so calls of
 * startDataCollection on one instance must not overlap; the document and Statement are replaced on
 * each call, while hostPortServiceMap only gains or overwrites entries.
 */
public class SapHanaEUMDataCollector {

	DocumentBuilderFactory docFactory;
	DocumentBuilder docBuilder;
	/**
	 * Document and its DC root, created by createDocument; every collector appends to these, so
	 * they must exist before any collector runs.
	 */
	Document doc;
	Element rootNode;
	/**
	 * Single Statement shared by all collectors; under JDBC, running a new query on it closes the
	 * previous ResultSet, so each collector finishes reading its rows before it returns.
	 */
	Statement stmt;
	/**
	 * Label from the nameToPrint property, used only as a prefix in log messages.
	 */
	String nameToPrint = "";
	/**
	 * Maps host_port to the SERVICE_NAME read by getBasicServiceDetails; other collectors build
	 * the same key and fall back to the bare port when it is absent, e.g. host hana1 and port
	 * 30003 with no entry give 30003.
	 */
	Map<String, String> hostPortServiceMap = new HashMap<String, String>();
	/**
	 * Per-table switches keyed by table name with Boolean values; a missing key leaves a table
	 * enabled, except TableMemoryDetails, which must be present and true.
	 */
	Properties dcComponents = new Properties();
	/**
	 * Set to true by analyseErrorTrace when a failing query's message contains the marker it
	 * checks for; nothing here sets it back to false, and startDataCollection writes it onto the
	 * root at the end.
	 */
	boolean isPasswordChangeRequired = false;

	/**
	 * Returns whatever Util.getReponseInMap builds from the document and the still-empty data map
	 * on every path, so after a failure the caller gets a response built from the partial
	 * document.
	 */
	public HashMap startDataCollection(Properties props, Connection con) {

		HashMap data = new HashMap();
		try {
			nameToPrint = props.getProperty("nameToPrint");
			// Must come first, since every collector writes into doc and rootNode.
			createDocument();

			try {
				stmt = con.createStatement();
			} catch (Exception ex) {
				ex.printStackTrace();
				EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint
						+ " Error While creating statement");
				return Util.getReponseInMap(doc, data);
			}

			if (props.containsKey("DCComponents")) {
				// Replaces the default empty switches; the value must be a Properties object, or
				// the cast throws and the outer catch ends collection.
				dcComponents = (Properties) props.get("DCComponents");
			}

			// A missing or non-numeric lastPolledTime throws here, and the outer catch then skips
			// every collector and leaves isPasswordChangeRequired unwritten.
			long lastPolledTime = Long.parseLong((String)props.get("lastPolledTime"));

			// Order matters: getServiceDetails fills hostPortServiceMap before the disk volume,
			// volume IO and cache collectors look service names up in it, and TABULAR children
			// appear in the document in this call order.
			getOverviewdetails();// Basic Details
			getMemoryDetails();
			getServiceDetails();
			getConnectionDetails();
			getTransactionDetails();
			getBlockedTransactions();
			getDiskDetails();
			getDiskVolumeDetails();
			getVolumeIOStatistics();
			getBackupCatalog();
			getLastSuccessfulBackup();
			getBackupConfigDetails();
			getLongRunningJobs();
			getCacheDetails();
			getAlerts(lastPolledTime);
			getExpensiveStatements(); // Sql Statements

			getSchemaDetails(); // Schema
			// Written last so that an analyseErrorTrace call from the overview, service, workload
			// or replication queries is reflected in the output.
			rootNode.setAttribute("isPasswordChangeRequired",
					String.valueOf(isPasswordChangeRequired));
		} catch (Exception ex) {
			EUMLog.log("DEBUG", "SAPHANA:" + nameToPrint + " Error While data Collection.");
			ex.printStackTrace();
		} finally {
			// The Statement is closed only here, after all collectors have used it; a failure to
			// close is only printed.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return Util.getReponseInMap(doc, data);
	}

	/**
	 * Adds the volumeIOStatistics table unless it is switched off: one row per result row, keyed
	 * by host_type_path, with the port replaced by the service name when one is known.
	 */
	private void getVolumeIOStatistics() {
		ResultSet rs = null;
		try {
			String tableName = "volumeIOStatistics";
			// Skips only on an explicit false; a non-Boolean value makes the cast throw, and the
			// outer catch logs it, which also leaves the table out.
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			// The TABULAR node and its header row go into the document before the query runs, so a
			// failing query leaves a table that has only its header.
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_VOLUME_IOSTATISTICS);

			rs = stmt.executeQuery(SapHanaConstants.volumneIOstatistics);
			// Rows whose length differs from this header count are logged and dropped by
			// addRowToTabularElement instead of being written.
			int columnCount = SapHanaConstants.COLUMNS_VOLUME_IOSTATISTICS.length;
			while (rs.next()) {
				// The per-row try keeps one bad row from ending the loop, and the next rs.next
				// call moves on to the following row.
				try{
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String type = rs.getString("TYPE");
					// Example: HOST hana1, TYPE DATA and PATH /data/ give the key
					// hana1_DATA_/data/.
					String primaryColumn = host + "_" + type + "_" + rs.getString("PATH");
					String hostPortKey = host + "_" + port;
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?hostPortServiceMap.get(hostPortKey):port;
					String []rowValues = new String[] {primaryColumn,rs.getString("HOST"),serviceName,rs.getString("VOLUME_ID")
							,rs.getString("PATH")
							,rs.getString("TYPE")
							,rs.getString("BLOCKED_WRITE_REQUESTS")
							,rs.getString("TOTAL_READS")
							,rs.getString("TOTAL_FAILED_READS")
							,rs.getString("TOTAL_READ_SIZE")
							,rs.getString("TOTAL_READ_TIME")
							,rs.getString("TOTAL_APPENDS")
							,rs.getString("TOTAL_WRITES")
							,rs.getString("TOTAL_FAILED_WRITES")
							,rs.getString("TOTAL_WRITE_SIZE")
							,rs.getString("TOTAL_WRITE_TIME")
							,rs.getString("TOTAL_IO_TIME")
							,rs.getString("MB_PER_SECOND")};
					addRowToTabularElement(tabularNode,rowValues,columnCount);
					
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Volume IO Statistics details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing volumneIOstatistics query:"+ SapHanaConstants.volumneIOstatistics);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds the diskVolume table, one row per file keyed by host and file name, with a computed
	 * free percentage.
	 */
	private void getDiskVolumeDetails() {
		ResultSet rs = null;
		try {
			String tableName = "diskVolume";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_DISK_VOLUME);


			rs = stmt.executeQuery(SapHanaConstants.diskVolumeQuery);
			int columnCount = SapHanaConstants.COLUMNS_DISK_VOLUME.length;
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String hostPortKey = host + "_" + port;
					String primaryColumn = host + "_" + rs.getString("FILE_NAME");
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?hostPortServiceMap.get(hostPortKey):port;
					// Free share of the file rounded to a whole number: TOTAL_SIZE 200 and
					// USED_SIZE 150 give (50/200)*100 = 25, and the cell holds 25.0 because
					// Math.round's long is widened to double. With both sizes zero, 0/0 is NaN and
					// Math.round turns it into 0.
					double freePercentage = Math.round(((rs.getDouble("TOTAL_SIZE")-rs.getDouble("USED_SIZE"))/rs.getDouble("TOTAL_SIZE"))*100);
					String []rowValues = new String[] {primaryColumn,host,serviceName,rs.getString("VOLUME_ID")
							,rs.getString("FILE_TYPE")
							,rs.getString("FILE_NAME")
							,rs.getString("TOTAL_SIZE")
							,rs.getString("USED_SIZE")
							,freePercentage+""
							,rs.getString("STATE") != null?rs.getString("STATE"):"" };
					
					addRowToTabularElement(tabularNode,rowValues,columnCount);
					
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing diskVolume details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing diskVolume query:"+ SapHanaConstants.diskVolumeQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Copies backup configuration from the first result row onto root attributes; further rows are
	 * ignored, and an empty result sets nothing.
	 */
	private void getBackupConfigDetails() {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.backupConfig);
			if (rs.next()) {
				try {
					rootNode.setAttribute("maxrecoveryfileage", rs.getString("MAX_RECOVERY_FILE_AGE"));
					// Column labels are read exactly as given, including the one with an embedded
					// space; a label that is missing from the result throws, and the inner catch
					// then leaves the remaining attributes unset while earlier ones stay.
					rootNode.setAttribute("logreplaystepsize", rs.getString("LOG_REPLAY_STEP_SIZE MB"));
					rootNode.setAttribute("maxrecoverybackintchannels",rs.getString("MAX_RECOVERY_BACKINT_CHANNELS"));
					rootNode.setAttribute("backintexecutablelink",rs.getString("BACKINT_EXECUTABLE_LINK"));
					rootNode.setAttribute("backintexecutable", rs.getString("BACKINT_EXECUTABLE"));
					rootNode.setAttribute("backintdatabackuppath",rs.getString("BACKINT_DATA_BACKUP_PATH"));
					rootNode.setAttribute("filedatabackuppath", rs.getString("FILE_DATA_BACKUP_PATH"));
					rootNode.setAttribute("filelogbackuppath", rs.getString("FILE_LOG_BACKUP_PATH"));
				} catch (Exception ex) {
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing backup Config details");
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing backupConfig query:"+ SapHanaConstants.backupConfig);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Records the first row of the last-successful-backup query as latestBackup attributes on the
	 * root; with no row, none of them appear.
	 */
	private void getLastSuccessfulBackup() {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.lastSucessfulBackup);
			if (rs.next()) {
				try {
					rootNode.setAttribute("latestBackupID", rs.getString("BACKUP_ID"));
					rootNode.setAttribute("latestBackupStartTime",rs.getString("SYS_START_TIME"));
					rootNode.setAttribute("latestBackupEndTime", rs.getString("SYS_END_TIME"));
					rootNode.setAttribute("latestBackupEntryType",rs.getString("ENTRY_TYPE_NAME"));
					rootNode.setAttribute("latestBackupDestiType",rs.getString("DESTINATION_TYPE_NAME"));
					rootNode.setAttribute("latestBackupSize",rs.getString("BACKUP_SIZE"));

				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing LatestSuccessful details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing lastSucessfulBackup query:"+ SapHanaConstants.lastSucessfulBackup);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Reads the overview query's SECTION, NAME, STATUS and VALUE rows and turns the recognised
	 * combinations into root attributes; other rows are ignored.
	 */
	private void getOverviewdetails() {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.overviewquery);
			while (rs.next()) {
				try {
					// All four columns are trimmed, so a null in any of them throws and the inner
					// catch skips that row.
					String section = rs.getString("SECTION").trim();
					String name = rs.getString("NAME").trim();
					String status = rs.getString("STATUS").trim();
					String value = rs.getString("VALUE").trim();

					if ("System".equalsIgnoreCase(section)) {
						if ("Distributed".equalsIgnoreCase(name)) {
							// Any value other than No, ignoring case, counts as Distributed.
							String systemType = "No".equalsIgnoreCase(value) ? "Single Host" : "Distributed";
							rootNode.setAttribute("SystemType", systemType);
						} else if ("Version".equalsIgnoreCase(name)) {
							rootNode.setAttribute("version", value);
						} else if ("Platform".equalsIgnoreCase(name)) {
							rootNode.setAttribute("platform", value);
						} else if ("Instance ID".equalsIgnoreCase(name)) {
							rootNode.setAttribute("instanceID", value);
						}
					} else if ("Memory".equalsIgnoreCase(section)
							&& "Memory".equalsIgnoreCase(name)) {
						Map<String, String> attrName = new HashMap<String, String>();
						attrName.put("Physical", "totalMemory");
						attrName.put("Swap", "swapMemory");
						attrName.put("Used", "usedMemory");
						// splitAndGetValues sets totalMemory, swapMemory and usedMemory on the
						// root from the comma-separated VALUE text, and the percentage below reads
						// two of them back.
						splitAndGetValues(value, attrName);
						// Example: usedMemory 50 and totalMemory 200 give 25.0. If either
						// attribute was not set, getAttribute returns an empty string,
						// Double.valueOf throws and the row's catch logs it.
						double memoryUsedPercent = (Double
								.valueOf(rootNode.getAttribute("usedMemory")
										.trim()) / Double.valueOf(rootNode
										.getAttribute("totalMemory").trim())) * 100;
						rootNode.setAttribute("memoryUsedPercent",
								String.valueOf(memoryUsedPercent));
					} else if ("CPU".equalsIgnoreCase(section)
							&& "CPU".equalsIgnoreCase(name)) {
						Map<String, String> attrName = new HashMap<String, String>();
						attrName.put("Available", "cpuAvailable");
						attrName.put("Used", "cpuUsed");
						splitAndGetValues(value, attrName);
						// Same pattern as memory: cpuUsed 4 over cpuAvailable 16 gives 25.0.
						double cpuPercent = (Double.valueOf(rootNode
								.getAttribute("cpuUsed").trim()) / Double
								.valueOf(rootNode.getAttribute("cpuAvailable")
										.trim())) * 100;
						rootNode.setAttribute("cpuPercent",
								String.valueOf(cpuPercent));
					} else if ("Services".equalsIgnoreCase(section)
							&& "All Started".equalsIgnoreCase(name)
							&& "OK".equalsIgnoreCase(status)) {
						// Written only when STATUS is OK; otherwise allServicesStarted is absent
						// rather than NO.
						rootNode.setAttribute("allServicesStarted",
								"YES".equalsIgnoreCase(value) ? "YES" : "NO");
					}
				} catch (Exception ex) {
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing overview details "+ SapHanaConstants.overviewquery);
					ex.printStackTrace();
				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();
			// A failure of this first query is checked for the marker that sets
			// isPasswordChangeRequired.
			analyseErrorTrace(ex);

		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Builds memoryTable by merging several per-host queries into one map keyed by host, then
	 * writing one row per host.
	 */
	private void getMemoryDetails() {
		try {
			HashMap<String,HashMap<String,String>> allhostDetails =  new HashMap<String,HashMap<String,String>>();
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName","memoryTable");
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_MEMORY);
			
			// getMemoryOfHost runs first because it puts a new map for each host it reads, which
			// would discard values an earlier query had stored; the later helpers only add keys to
			// existing maps.
			getMemoryOfHost(allhostDetails);//basic
			getMemoryFromServices(allhostDetails);// HANA Used

			// Column and row table memory is read only when TableMemoryDetails is present and
			// true, so by default those cells are empty.
			if(dcComponents != null && dcComponents.containsKey("TableMemoryDetails")){
				if((Boolean) dcComponents.get("TableMemoryDetails")){
					getColumnTablesMemory(allhostDetails);
					getRowTablesMemory(allhostDetails);
				}
			}
			getPeakMemory(allhostDetails);
			// Rows come out in HashMap order, not in query order.
			addDataToTableFromMap(tabularNode,SapHanaConstants.COLUMNS_MEMORY,allhostDetails);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Adds columnTablesMemory to each host's map, creating a new map for a host not seen before;
	 * such a map has no host entry, so its host cell is empty.
	 */
	private void getColumnTablesMemory(HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.columntableSizeQuery);
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					HashMap<String,String> hostDetails = new HashMap<String,String>();
					if(allhostDetails.containsKey(host)){
						hostDetails=allhostDetails.get(host);
					}
					hostDetails.put("columnTablesMemory", rs.getString("COLUMN TABLES GB"));
					allhostDetails.put(host,hostDetails);
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Error While executing: Hana Used columntableSizeQuery "+ SapHanaConstants.columntableSizeQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}

	}

	/**
	 * Same merge as getColumnTablesMemory, for rowTablesMemory.
	 */
	private void getRowTablesMemory(HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.rowtablesizequery);
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					HashMap<String,String> hostDetails = new HashMap<String,String>();
					if(allhostDetails.containsKey(host)){
						hostDetails=allhostDetails.get(host);
					}
					hostDetails.put("rowTablesMemory", rs.getString("ROW TABLES GB"));
					allhostDetails.put(host,hostDetails);
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Error while executing: Hana Used rowtableSizeQuery "+ SapHanaConstants.rowtablesizequery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Same merge, for peakMemory; it runs whatever the TableMemoryDetails switch says.
	 */
	private void getPeakMemory(HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.peakMemory);
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					HashMap<String,String> hostDetails = new HashMap<String,String>();
					if(allhostDetails.containsKey(host)){
						hostDetails=allhostDetails.get(host);
					}
					hostDetails.put("peakMemory", rs.getString("PEAK MEMORY USED GB"));
					allhostDetails.put(host,hostDetails);
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Error while executing: Hana Used peakMemory "+ SapHanaConstants.peakMemory);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds databaseResident and codeStackMemory per host to the shared map, creating a map for
	 * hosts the host query did not return.
	 */
	private void getMemoryFromServices(HashMap<String, HashMap<String, String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.hanaMemoryQuery);
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					HashMap<String,String> hostDetails = new HashMap<String,String>();
					if(allhostDetails.containsKey(host)){
						hostDetails=allhostDetails.get(host);
					}
					hostDetails.put("databaseResident", rs.getString("DATABASE RESIDENT GB"));
					hostDetails.put("codeStackMemory", rs.getString("CODE AND STACK GB"));
					allhostDetails.put(host,hostDetails);
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " ExecuteQueryError: Hana Used MemoryQuery "+ SapHanaConstants.hanaMemoryQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Starts each host's entry with a new map and overwrites any earlier one for that host, so
	 * with duplicate host rows only the last row's values remain.
	 */
	private void getMemoryOfHost(HashMap<String,HashMap<String,String>> allhostDetails) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.hanaHostMemoryQuery);
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					HashMap<String,String> eachHostDetails = new HashMap<String,String>();
					// The map is stored before it is filled, so a read failure part way through
					// keeps the values set so far.
					allhostDetails.put(host, eachHostDetails);
					eachHostDetails.put("host", host);
					eachHostDetails.put("physicalMemory", rs.getString("PHYSICAL MEMORY GB"));
					eachHostDetails.put("hostUsedMemory", rs.getString("RESIDENT GB"));
					eachHostDetails.put("freeMemory", rs.getString("FREE PHYSICAL GB"));
					eachHostDetails.put("allocationLimit", rs.getString("ALLOCATION LIMIT GB"));
					eachHostDetails.put("swapSpace", rs.getString("SWAP SPACE GB"));
					eachHostDetails.put("usedSwapSpace", rs.getString("USED SWAP SPACE GB"));
					eachHostDetails.put("hanaUsedMemory", rs.getString("HANA USED GB"));

				} catch (Exception ex) {
					EUMLog.log("DEBUG","SAPHANA: Exception While parsing Memory details");
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " ExecuteQueryError: MemoryQuery "+ SapHanaConstants.hanaHostMemoryQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}

	}

	/**
	 * Adds the expensiveStatements table, one row per result row, with statement and error text
	 * cut to 250 characters.
	 */
	private void getExpensiveStatements() {
		ResultSet rs = null;
		try {
			String tableName = "expensiveStatements";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_EXPENSIVE_ST);

			rs = stmt.executeQuery(SapHanaConstants.expensiveQuery);
			int columnCount = SapHanaConstants.COLUMNS_EXPENSIVE_ST.length;
			while (rs.next()) {
				try {
					String []rowValues = new String[] {rs.getString("STATEMENT_ID")
							,rs.getString("DURATION_MICROSEC")
							,rs.getString("RECORDS")
							,rs.getString("MEMORY_SIZE")
							,rs.getString("CPU_TIME")
							,rs.getString("DB_USER")
							,rs.getString("OPERATION")
							,truncateString(rs.getString("STATEMENT_STRING"))
							,rs.getString("ERROR_CODE")
							,truncateString(rs.getString("ERROR_TEXT"))};

					addRowToTabularElement(tabularNode,rowValues,columnCount);
				} catch (Exception e) {
					EUMLog.log("DEBUG","SAPHANA: Exception While parsing ExpensiveStatements details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing expensiveQuery: "+ SapHanaConstants.expensiveQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Returns the first 250 characters of a longer string and the input unchanged otherwise; a
	 * null input throws inside the try, is printed, and null is returned, which
	 * addRowToTabularElement later turns into an empty cell. Example: a 300-character statement
	 * yields its first 250 characters.
	 */
	private String truncateString(String str) {
		String toReturn = str;
		try {
			final int length = 250;
			if (str.length() > length) {
				toReturn = str.substring(0, length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return toReturn;
	}

	/**
	 * Builds the Services table from three queries merged into one map keyed by host_serviceName.
	 */
	private void getServiceDetails() {
		try {
			HashMap<String,HashMap<String,String>> servicesMap =  new HashMap<String,HashMap<String,String>>();
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName","Services");
			rootNode.appendChild(tabularNode);
			// The header row goes through Util.addRowElement directly, so its cells are not
			// null-checked as data rows are.
			Element row = doc.createElement("Row");
			Util.addRowElement(doc,row,SapHanaConstants.COLUMNS_SERVICES);
			tabularNode.appendChild(row);

			// Must run first: it fills hostPortServiceMap, which the workload and replication
			// queries need to form matching host_serviceName keys.
			getBasicServiceDetails(servicesMap);
			getWorkLoadDetails(servicesMap);
			getReplicationDetails(servicesMap);
			addDataToTableFromMap(tabularNode,SapHanaConstants.COLUMNS_SERVICES,servicesMap);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Merges replication fields into the service entries and records on the root whether any
	 * replication row was read.
	 */
	private void getReplicationDetails(HashMap<String, HashMap<String, String>> servicesMap) {
		ResultSet rs = null;
		try {
			boolean isReplicated = false;
			rs = stmt.executeQuery(SapHanaConstants.replicationQuery);
			while (rs.next()) {
				try {
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String hostPortKey = host + "_" + port;
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?hostPortServiceMap.get(hostPortKey):port;
					// When getBasicServiceDetails saw this host and port, the key matches that
					// entry; otherwise it is host_port and a separate row is created that lacks
					// the basic service fields.
					String primaryColumn = host + "_" + serviceName ;
					
					HashMap<String,String> detailsMap = new HashMap<String,String>();
					if(servicesMap.containsKey(primaryColumn)){
						detailsMap=servicesMap.get(primaryColumn);
					}					
					detailsMap.put("site_name", rs.getString("SITE_NAME"));
					detailsMap.put("secondary_host", rs.getString("SECONDARY_HOST"));
					detailsMap.put("secondary_site_name", rs.getString("SECONDARY_SITE_NAME"));
					detailsMap.put("replicationStatus", rs.getString("REPLICATION_STATUS"));
					servicesMap.put(primaryColumn,detailsMap);
					// Set only after a row's values were read without error, so one good row is
					// enough for true.
					isReplicated = true;
				} catch (Exception ex) {
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing replication details");
					ex.printStackTrace();
				}
			}
			// Written only when the query and loop complete; if the query fails the attribute is
			// absent.
			rootNode.setAttribute("isReplicated",String.valueOf(isReplicated));
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing replicationQuery." + SapHanaConstants.replicationQuery);
			ex.printStackTrace();
			// Checked like the overview query, so this failure can also set
			// isPasswordChangeRequired.
			analyseErrorTrace(ex);
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds the current_ rate columns to service entries under the same host_serviceName key rule
	 * as getReplicationDetails.
	 */
	private void getWorkLoadDetails(HashMap<String, HashMap<String, String>> servicesMap) {
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery(SapHanaConstants.workloadQuery);
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String hostPortKey = host + "_" + port;
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?hostPortServiceMap.get(hostPortKey):port;
					String primaryColumn = host + "_" + serviceName ;
					
					HashMap<String,String> detailsMap = new HashMap<String,String>();
					if(servicesMap.containsKey(primaryColumn)){
						detailsMap=servicesMap.get(primaryColumn);
					}
					detailsMap.put("current_execution_rate", rs.getString("CURRENT_EXECUTION_RATE"));
					detailsMap.put("current_compilation_rate", rs.getString("CURRENT_COMPILATION_RATE"));
					detailsMap.put("current_transaction_rate", rs.getString("CURRENT_TRANSACTION_RATE"));
					detailsMap.put("current_commit_rate", rs.getString("CURRENT_COMMIT_RATE"));
					detailsMap.put("current_rollback_rate", rs.getString("CURRENT_ROLLBACK_RATE"));
					detailsMap.put("current_memory_usage_rate", rs.getString("CURRENT_MEMORY_USAGE_RATE"));
					servicesMap.put(primaryColumn,detailsMap);
				}catch(Exception ex ){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Workload details");
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing Workload query:"+ SapHanaConstants.workloadQuery);
			ex.printStackTrace();
			analyseErrorTrace(ex);
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Creates one entry per service and records each host_port to SERVICE_NAME pair for the other
	 * collectors.
	 */
	private void getBasicServiceDetails(HashMap<String, HashMap<String, String>> servicesMap) {
		ResultSet rs = null;
		try {

			rs = stmt.executeQuery(SapHanaConstants.servicesQuery);
			while (rs.next()) {
				try{
					String host = rs.getString("HOST");
					String port = rs.getString("PORT");
					String serviceName = rs.getString("SERVICE_NAME");
					String primaryColumn = host + "_" + serviceName ;
					String key = host + "_" + port;
					// A duplicate host_port row overwrites the earlier name, and entries stay in
					// the map across calls on the same instance.
					hostPortServiceMap.put(key, serviceName);
					
					// A new map replaces any earlier entry with the same host_serviceName key,
					// which is why this method runs before the workload and replication merges.
					HashMap<String,String> detailsMap = new HashMap<String,String>();
					detailsMap.put("PrimaryColumn", primaryColumn);
					detailsMap.put("host", host);
					detailsMap.put("port", port );
					detailsMap.put("serviceName", serviceName);
					detailsMap.put("cpuUsage", rs.getString("PROCESS_CPU"));
					detailsMap.put("physicalMemory", rs.getString("PHYSICAL_MEMORY"));
					detailsMap.put("requestsPerSec", rs.getString("REQUESTS_PER_SEC"));
					detailsMap.put("responseTime", rs.getString("RESPONSE_TIME"));
					detailsMap.put("activeRequestCount", rs.getString("ACTIVE_REQUEST_COUNT"));
					detailsMap.put("pendingRequestCount", rs.getString("PENDING_REQUEST_COUNT"));
					detailsMap.put("activethreadCount", rs.getString("ACTIVE_THREAD_COUNT"));
					detailsMap.put("openFileCount", rs.getString("OPEN_FILE_COUNT"));
					detailsMap.put("coordinatorType", rs.getString("COORDINATOR_TYPE"));
					detailsMap.put("ActiveStatus", rs.getString("ACTIVE_STATUS"));
					servicesMap.put(primaryColumn,detailsMap);

				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA: Exception While parsing basic servvices details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While servicesQuery: "+ SapHanaConstants.servicesQuery);
			ex.printStackTrace();
			analyseErrorTrace(ex);
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds the hanaAlerts table for alerts selected relative to the last poll time.
	 */
	private void getAlerts(long lastPolledTime) {
		ResultSet rs = null;
		String queryToExecute = "";
		try {
			String tableName = "hanaAlerts";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_ALERTS);
			// The query template carries #1 and #2 placeholders, replaced below with the quoted
			// poll time and the matching database format pattern.
			queryToExecute = SapHanaConstants.alertQuery;
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			Date lastPollDate = new Date(lastPolledTime);
			// Formats in the JVM's default time zone. Example: lastPolledTime 0 gives 1970-01-01
			// 00:00:00 when that zone is UTC.
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat,Locale.ENGLISH);
			String lastPollDateStr = sdf.format(lastPollDate);
			
			queryToExecute  = queryToExecute.replace("#1", "'"+lastPollDateStr+"'");
			queryToExecute  = queryToExecute.replace("#2", "'YYYY-MM-DD HH:MI:SS'");
			rs = stmt.executeQuery(queryToExecute);
			
			
			int columnCount = SapHanaConstants.COLUMNS_ALERTS.length;
			while (rs.next()) {
				try{
					int alertId = rs.getInt("ALERT_RATING");
					// Ratings not found in alertRatingMap become empty cells.
					String alertRating = SapHanaConstants.alertRatingMap.get(alertId);
					Timestamp alertTime = rs.getTimestamp("ALERT_TIMESTAMP");
					// The same formatter renders the alert time; a null timestamp makes format
					// throw and the row is skipped.
					String alertTimeString = sdf.format(alertTime);
					// The first cell, ALERT_ID joined to the raw timestamp text, serves as the row
					// key.
					String []rowValues = new String [] {
							rs.getString("ALERT_ID") + "_" +  rs.getString("ALERT_TIMESTAMP")
							,rs.getString("ALERT_ID")
							,alertRating != null ? alertRating :""
							,alertTimeString
							,truncateString(rs.getString("ALERT_DETAILS"))};
					addRowToTabularElement(tabularNode,rowValues,columnCount);
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Alerts details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing Alert Query: "+ queryToExecute);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds cacheTable, one row per cache per service, keyed by host_service_cacheId, which is the
	 * last cell.
	 */
	private void getCacheDetails() {

		ResultSet rs = null;
		try {
			String tableName = "cacheTable";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}
			

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_CACHES);

			rs = stmt.executeQuery(SapHanaConstants.cacheQuery);
			int columnCount = SapHanaConstants.COLUMNS_CACHES.length;
			while (rs.next()) {
				try{
					String hostPortKey = rs.getString("HOST")+"_"+rs.getString("PORT");
					// Falls back to the bare port when the service was not seen, as the other
					// collectors do.
					String serviceName = hostPortServiceMap.containsKey(hostPortKey)?hostPortServiceMap.get(hostPortKey):rs.getString("PORT");
					String primaryKey = rs.getString("HOST") + "_" + serviceName + "_" + rs.getString("CACHE_ID");
					String []rowValues = new String [] {rs.getString("HOST")
							,rs.getString("TOTAL_SIZE_GB")
							,rs.getString("USED_SIZE_GB")
							,rs.getString("HIT_COUNT")
							,rs.getString("MISS_COUNT")
							,serviceName
							,rs.getString("CACHE_ID")
							,primaryKey };
					addRowToTabularElement(tabularNode,rowValues,columnCount);
					
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Cache details");
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing cache query: "+ SapHanaConstants.cacheQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds the job table directly from the job query rows, unless it is switched off.
	 */
	private void getLongRunningJobs() {
		ResultSet rs = null;
		try {
			String tableName = "job";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_JOBS);
			rs = stmt.executeQuery(SapHanaConstants.jobQuery);
			int columnCount = SapHanaConstants.COLUMNS_JOBS.length;
			while (rs.next()) {
				try{
					String rowValues[] = new String [] {rs.getString("HOST")
							,rs.getString("PORT")
							,rs.getString("CONNECTION_ID")
							,rs.getString("SCHEMA_NAME")
							,rs.getString("OBJECT_NAME")
							,rs.getString("JOB_NAME")
							,rs.getString("START_TIME")
							,rs.getString("CURRENT_PROGRESS")};
					addRowToTabularElement(tabularNode,rowValues,columnCount);
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Long Running jobs details");
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing job query:"+ SapHanaConstants.jobQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Adds backupCatalog with a duration computed from each entry's start and end timestamps.
	 */
	private void getBackupCatalog() {
		ResultSet rs = null;
		try {
			String tableName = "backupCatalog";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_BACKUPCATALOG);

			rs = stmt.executeQuery(SapHanaConstants.backupCatalog);
			int columnCount = SapHanaConstants.COLUMNS_BACKUPCATALOG.length;
			while (rs.next()) {
				try{
					Timestamp startTime = rs.getTimestamp("SYS_START_TIME");
					Timestamp endTime = rs.getTimestamp("SYS_END_TIME");
					String timeTaken = getDurationbetweenTimeStamps(endTime,startTime);
					String []rowValues = new String [] {rs.getString("ENTRY_ID")
							,rs.getString("BACKUP_SIZE")
							,rs.getString("SOURCE_TYPE_NAME")
							,rs.getString("SERVICE_TYPE_NAME")
							,rs.getString("ENTRY_TYPE_NAME")
							,rs.getString("STATE_NAME")
							,rs.getString("SYS_START_TIME")
							,timeTaken
							};
					addRowToTabularElement(tabularNode,rowValues,columnCount);
					
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing backup catalog details");
					e.printStackTrace();
				}
				
			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint+ " Exception While executing backupCatalog query:" + SapHanaConstants.backupCatalog);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Returns end minus start in milliseconds divided by 10 as text, e.g. 5000 ms gives 500, with
	 * integer division dropping any remainder; a null timestamp throws inside the try and -1 is
	 * returned.
	 */
	private String getDurationbetweenTimeStamps(Timestamp endTime,Timestamp startTime) {
		String timeTaken = "-1";
		try{
			long time = (endTime.getTime()-startTime.getTime())/10;
			timeTaken = String.valueOf(time);
			
		}catch(Exception e){
			
		}
		return timeTaken;
	}

	/**
	 * Adds diskTable with a free percentage computed as in getDiskVolumeDetails, e.g. TOTAL DISK
	 * SIZE 1000 and USED DISK SIZE 900 give 10.0.
	 */
	private void getDiskDetails() {
		ResultSet rs = null;
		try {
			String tableName = "diskTable";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_DISK);
			rs = stmt.executeQuery(SapHanaConstants.diskQuery);
			int columnCount = SapHanaConstants.COLUMNS_DISK.length;
			while (rs.next()) {
				try{
					// Row key is host_usageType_path, placed in the second cell after the host.
					String primaryColumn = rs.getString("HOST")+"_"+rs.getString("USAGE_TYPE")+ "_" + rs.getString("PATH");
					double freePercentage = Math.round(((rs.getDouble("TOTAL DISK SIZE")-rs.getDouble("USED DISK SIZE"))/rs.getDouble("TOTAL DISK SIZE"))*100);
					String []rowValues = new String [] {
							rs.getString("HOST")
							,primaryColumn
							,rs.getString("USAGE_TYPE")
							,rs.getString("DATA VOLUME SIZE")
							,rs.getString("TOTAL DISK SIZE")
							,rs.getString("USED DISK SIZE")
							,String.valueOf(freePercentage)
							,rs.getString("PATH")
							};
					addRowToTabularElement(tabularNode,rowValues,columnCount);
					
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Disk details");
					e.printStackTrace();
				}

			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing disk query:"+ SapHanaConstants.diskQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}

	}

	/**
	 * Adds blockedTransaction rows, with the blocked statement cut to 250 characters.
	 */
	private void getBlockedTransactions() {

		ResultSet rs = null;
		try {
			String tableName = "blockedTransaction";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}

			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_BLOCKEDTRANS);
			rs = stmt.executeQuery(SapHanaConstants.blockedTrans);
			int columnCount = SapHanaConstants.COLUMNS_BLOCKEDTRANS.length;
			while (rs.next()) {
				try{
					String []rowValues = new String [] {
							rs.getString("BLOCKED_TRANSACTION_ID")
							,rs.getString("LOCK_OWNER_TRANSACTION_ID")
							,rs.getString("BLOCKED_TIME")
							,rs.getString("WAITING_SCHEMA_NAME")
							,rs.getString("WAITING_OBJECT_NAME")
							,rs.getString("LOCK_TYPE")
							,rs.getString("LOCK_MODE")
							,truncateString(rs.getString("STATEMENT_STRING"))};
					addRowToTabularElement(tabularNode,rowValues,columnCount);
					
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing blocked trans details");
					e.printStackTrace();
				}

			}

		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing blocked transaction query:"+ SapHanaConstants.blockedTrans);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Turns per-status transaction counts into root attributes for the six statuses listed; other
	 * statuses are ignored.
	 */
	private void getTransactionDetails() {
		ResultSet rs = null;
		try {
			HashSet<String> transSet = new HashSet<String>();
			transSet.add("active");
			transSet.add("inactive");
			transSet.add("precommited");
			transSet.add("aborting");
			transSet.add("partial_aborting");
			transSet.add("active_prepare_commit");
			rs = stmt.executeQuery(SapHanaConstants.transQuery);
			while (rs.next()) {
				try{
					String status = rs.getString("TRANSACTION_STATUS");
					String count = rs.getString("TOTAL_COUNT");
					if (transSet.contains(status.toLowerCase())) {
						// Example: ACTIVE becomes activeTransactions and PARTIAL_ABORTING becomes
						// partial_abortingTransactions. A null status throws and the row is
						// skipped.
						status = status.toLowerCase().concat("Transactions");
						rootNode.setAttribute(status, count);
					}
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Transaction details");
					e.printStackTrace();
				}

			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While executing transaction count query:"+ SapHanaConstants.transQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Sets activeConnections from the RUNNING row and idleConnections from any other status; with
	 * several non-running rows the last one read wins.
	 */
	private void getConnectionDetails() {
		ResultSet rs = null;
		try {

			rs = stmt.executeQuery(SapHanaConstants.connectionQuery);
			while (rs.next()) {
				try{
					String status = rs.getString("CONNECTION_STATUS").trim();
					String count = rs.getString("TOTAL_COUNT");
					if ("RUNNING".equalsIgnoreCase(status)) {
						rootNode.setAttribute("activeConnections", count);
					} else {
						rootNode.setAttribute("idleConnections", count);
					}
				}catch(Exception e){
					EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception While parsing Connections details");
					e.printStackTrace();
				}

			}
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint+ " Exception While executing connection count query:"+ SapHanaConstants.connectionQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Builds schemaDetails, merging a schema's row-table and column-table result rows into one
	 * entry.
	 */
	private void getSchemaDetails() {
		ResultSet rs = null;
		try {

			String tableName = "schemaDetails";
			if (dcComponents != null && dcComponents.containsKey(tableName)) {
				if (!(Boolean) dcComponents.get(tableName)) {
					return;
				}
			}
			Element tabularNode = doc.createElement("TABULAR");
			tabularNode.setAttribute("tableName",tableName);
			rootNode.appendChild(tabularNode);
			addRowToTabularElement(tabularNode,SapHanaConstants.COLUMNS_SCHEMA);

			HashMap<String,HashMap<String,String>> schema = new HashMap<String,HashMap<String,String>>();
			rs = stmt.executeQuery(SapHanaConstants.schemaQuery);
			while (rs.next()) {
				try{
					String schemaName = rs.getString("SCHEMA_NAME");
					String size = rs.getString("SIZE IN MB");
					String tablesCount = rs.getString("TABLES COUNT");

					HashMap<String,String> detailsMap = new HashMap<String,String>();
					if(schema.containsKey(schemaName)){
						detailsMap = schema.get(schemaName);
					}else{
						// The new map is stored before it is filled, so the values put below reach
						// the stored entry.
						schema.put(schemaName,detailsMap);
						detailsMap.put("schemaname", schemaName );
					}

					// Any TABLE_TYPE containing ROW fills the row fields and every other type
					// fills the column fields; a null type throws after the entry was created,
					// leaving only its name.
					if (rs.getString("TABLE_TYPE").indexOf("ROW") != -1) {
						detailsMap.put("rowTablecount", tablesCount);
						detailsMap.put("rowTableSize", size);
					} else {
						detailsMap.put("columnTablecount", tablesCount);
						detailsMap.put("columnTableSize", size);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}

			}
			addDataToTableFromMap(tabularNode,SapHanaConstants.COLUMNS_SCHEMA,schema);
		} catch (Exception ex) {
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint+ " Exception While executing schema query:"+ SapHanaConstants.schemaQuery);
			ex.printStackTrace();
		} finally {
			closeResultset(rs);
		}
	}

	/**
	 * Turns per-key maps into rows whose cells follow columnKeys, which are also the map keys
	 * read. Missing keys give "", and values over 250 characters are cut to 250. Row order follows
	 * HashMap iteration and is unspecified. A null value gives an empty cell.
	 */
	private void addDataToTableFromMap(Element tabularNode,String []columnKeys,HashMap<String,HashMap<String,String>> tableDetailsMap) {
		try {
			// Outer map keys are not written themselves; a key shows up only if it was also stored
			// under one of columnKeys, as getMemoryOfHost does with host.
			for (Map.Entry<String,HashMap<String,String>> entry : tableDetailsMap.entrySet()) {
				HashMap<String,String> rowValueMap = entry.getValue();
				String [] rowValues = new String[columnKeys.length];
				int i = 0;
				for(String col: columnKeys){
					if(rowValueMap.containsKey(col)){
						String value  = rowValueMap.get(col);
						if(value != null && value.length()>250){
							value=value.substring(0,250);
						}
						rowValues[i] = value;
					}else{
						rowValues[i] = "";
					}
					i++;

				}
				addRowToTabularElement(tabularNode,rowValues);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Closes a result set if one was opened; close errors are only printed, so the caller's
	 * finally block completes.
	 */
	private void closeResultset(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Splits text such as Physical 200, Used 50 at commas, trims each part, splits it on
	 * whitespace, and sets the root attribute that attrName maps the first word to, with the
	 * second word as its value; that example sets totalMemory 200 and usedMemory 50. A part with a
	 * single word throws ArrayIndexOutOfBoundsException, which reaches the caller's row catch.
	 */
	private void splitAndGetValues(String str, Map<String, String> attrName) {
		String[] valueArr = str.split(",");
		for (String v : valueArr) {
			String[] keyValue = v.trim().split("\\s+");
			String key = keyValue[0];
			if (key != null) {
				rootNode.setAttribute(attrName.get(key), keyValue[1]);
			}
		}
	}

	/**
	 * Builds an empty DOM with a single DC root that all collectors use; on failure doc and
	 * rootNode keep their previous values.
	 */
	private void createDocument() {
		try {
			docFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		}catch(Exception e){
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Exception in CreateDocument");
			e.printStackTrace();
		}

	}
	
	/**
	 * Writes the row only when its length equals the header's column count, which keeps values
	 * aligned with headers; on a mismatch the table name is logged and the row dropped.
	 */
	private void addRowToTabularElement(Element tabularNode,String [] rowValues,int columnCount){
		if(columnCount == rowValues.length){
			addRowToTabularElement(tabularNode,rowValues);
		}else{
			EUMLog.log("DEBUG","SAPHANA:" + nameToPrint + " Column Size Error "+ tabularNode.getAttribute("tableName"));
		}
	}
	
	/**
	 * Replaces nulls in the caller's array with empty strings in place, then hands the cells to
	 * Util.addRowElement and appends the Row under the table.
	 */
	private void addRowToTabularElement(Element tabularNode,String [] rowValues){
		Element row = doc.createElement("Row");
		for(int i=0;i<rowValues.length;i++){
			if(rowValues[i]==null){
				rowValues[i]="";
			}
		}
		Util.addRowElement(doc,row,rowValues);
		tabularNode.appendChild(row);
	}
	
	/**
	 * Sets isPasswordChangeRequired when the exception message contains the JDBC error marker
	 * below; a null message throws inside the try and is only printed.
	 */
	private void analyseErrorTrace(Exception ex) {
		try{
			if(ex != null){
				if(ex.getMessage().indexOf("SAP DBTech JDBC: [414]:") != -1){
					isPasswordChangeRequired = true;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
