/*
 * Polls a health endpoint over HTTP and turns the reply into attributes and tables on a DOM
 * document whose root is a DC element. startDatacollection and discover each rebuild the document
 * with createDocument and then call getConnection. getConnection builds the request settings in
 * setProperties, fetches through URLDataCollector, reads the response code from the returned XML
 * and screens the JSON body for failures. Only when getConnection returns true does
 * startDatacollection run getSDPServerStatus, which parses the stored body and adds database,
 * backup, mail fetch, memory and thread details. The methods share the document, root element,
 * body and settings through instance fields, so the order createDocument, getConnection,
 * getSDPServerStatus matters.
 */
package com.calvodex.eum.SDPMonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.url.datacollection.URLDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Each entry point resets doc and rootNode, while config, hm, webContent and responseCode keep
 * their values from the previous call until they are overwritten.
 */
public class SDPEUMDataCollector implements DataCollectorInterface {

	/**
	 * Every status, error and table in the result hangs off this element, and it must exist before
	 * getConnection runs, because that method writes to it on every path.
	 */
	private Element rootNode;
	private DocumentBuilderFactory docBuilderFactory;
	private DocumentBuilder docBuilder;
	private Document doc;

	/**
	 * The same map object is returned by every call to startDatacollection and is filled from doc
	 * by Util.getReponseInMap.
	 */
	private HashMap<String, String> sdpMap = new HashMap<>();
	/**
	 * Request settings handed to URLDataCollector; setProperties overwrites the same six keys on
	 * each call.
	 */
	private Hashtable<String, Object> config = new Hashtable<>();
	/**
	 * Result of the last fetch; getConnection reads the "xmlResponse" and "htmlresponse" entries
	 * from it.
	 */
	private HashMap<String, Object> hm = new HashMap<>();

	/**
	 * Raw JSON body of the last fetch that passed the code check; written by getConnection and
	 * parsed again by getSDPServerStatus.
	 */
	private String webContent = new String();

	private String xmlResponse = new String();

	/**
	 * Read from the responseCode attribute of the XML reply; if parsing fails it keeps its prior
	 * value, which is 0 on a new instance.
	 */
	int responseCode;

	private String resourceID = "";

	@Override
	public HashMap startDatacollection(Hashtable props) {
		try {
			// Must come first, because getConnection and the catch below both write to rootNode.
			createDocument();

			Properties properties = new Properties();
			properties = (Properties) props;
			resourceID = (String) (properties.get("resourceid"));

			boolean connected = getConnection(properties);
			if (connected) {
				// Detail parsing runs only when the status check passed, so webContent holds a
				// body that was not flagged as failed.
				getSDPServerStatus();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			rootNode.setAttribute("script_availability", "0");
			rootNode.setAttribute("script_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_message", exc.getMessage());
			rootNode.setAttribute("custom_dc_error_code", "error");
		}
		Util.getReponseInMap(doc, sdpMap);
		return sdpMap;
	}

	/**
	 * Returns true only when the code is 200 and the body has neither a Failed response_status
	 * entry with a message nor a health_status object with DBConStatusMsg. In that case it sets
	 * availability 0 and the elapsed time. Each false path writes custom_dc_error_message and the
	 * error code "error".
	 */
	private boolean getConnection(Properties props) {
		// setProperties runs outside the try, so a missing or non-numeric port throws to the
		// caller instead of reaching the authentication error below.
		setProperties(props);
		long currTime = System.currentTimeMillis();
		try {
			URLDataCollector urlDC = new URLDataCollector();
			hm = urlDC.startDatacollection(config);
			xmlResponse = (String) hm.get("xmlResponse");

			try {
				// A local factory parses the XML reply only to read the root responseCode
				// attribute; the local doc shadows the field, so the result document is not
				// touched.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Reject DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xmlResponse));
				Document doc = builder.parse(is);
				// A missing attribute yields an empty string, so parseInt throws and the catch
				// below only logs it.
				responseCode = Integer
						.parseInt(doc.getDocumentElement().getAttribute("responseCode"));
			} catch (Exception exp) {
				exp.printStackTrace();
				EUMLog.log("DEBUG", "SDP Monitor error :" + exp.getMessage() + " for resourceId : " + resourceID);
			}

			// Codes 400 and 404 each get their own message key. Any other non-200 code, including
			// 0 when nothing was parsed, gets the unable-to-connect key. All three paths set
			// availability 1 and return false.
			if (responseCode != 200) {

				if (responseCode == 400) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error400");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				if (responseCode == 404) {
					rootNode.setAttribute("script_availability", "1");
					rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.sdp.error404");
					rootNode.setAttribute("custom_dc_error_code", "error");
					return false;
				}
				rootNode.setAttribute("script_availability", "1");
				rootNode.setAttribute("custom_dc_error_message",
						"am.webclient.discovery.agent.unabletoconnect.message");
				rootNode.setAttribute("custom_dc_error_code", "error");
				return false;
			} else {
				// The body is taken from "htmlresponse"; text that is not a JSON object makes the
				// constructor throw, which ends in the outer catch.
				webContent = (String) hm.get("htmlresponse");
				String msg = "";
				JSONObject jsonObj_webContent = new JSONObject(webContent);

				// A Failed status returns false at the first message entry that has a message.
				// Status code 401 is reported as an invalid key; a missing status_code makes
				// get throw, which ends in the catch below.
				if (jsonObj_webContent.has("response_status")
						|| jsonObj_webContent.has("health_status")) {
					if (jsonObj_webContent.has("response_status")) {
						JSONObject jsonObj_responseStatus = jsonObj_webContent
								.getJSONObject("response_status");
						if (jsonObj_responseStatus.has("status")
								&& "Failed".equalsIgnoreCase(jsonObj_responseStatus.get("status").toString())) {
							if (jsonObj_responseStatus.has("messages")) {
								JSONArray jsonAry = null;
								JSONObject messageObject = null;
								jsonAry = jsonObj_responseStatus.getJSONArray("messages");
								// Entries without a message key are skipped; if no entry has one,
								// the Failed status falls through to the health_status check.
								for (int i = 0; i < jsonAry.length(); i++) {
									messageObject = jsonAry.getJSONObject(i);
									if (messageObject.has("message")) {
										msg = messageObject.get("message").toString();
										String status_code = messageObject.get("status_code").toString();
										if ("401".equalsIgnoreCase(status_code)) {
											rootNode.setAttribute("script_health_message",
													"ServiceDeskConfiguration.invalidRestAPIKey");
										} else {
											rootNode.setAttribute("script_health_message", msg);
										}
										rootNode.setAttribute("script_health", "1");
										rootNode.setAttribute("script_availability", "0");
										rootNode.setAttribute("custom_dc_error_message", msg);
										rootNode.setAttribute("custom_dc_error_code", "error");
										return false;
									}

								}

							}
						}
					}
					// optJSONObject returns null when health_status is an array, so only the
					// single-object form is screened here; the array form passes and is read in
					// getSDPServerStatus.
					if (jsonObj_webContent.optJSONObject("health_status") != null) {
						JSONObject jsonObj_healthStatus = jsonObj_webContent
								.getJSONObject("health_status");
						if (jsonObj_healthStatus.has("database_connection_details")) {
							JSONObject jsonObj_data = jsonObj_healthStatus
									.getJSONObject("database_connection_details");
							// The presence of the key alone counts as a failure here, even when
							// its value is an empty string.
							if (jsonObj_data.has("DBConStatusMsg")) {
								msg = jsonObj_data.get("DBConStatusMsg").toString();
								rootNode.setAttribute("script_health", "1");
								rootNode.setAttribute("script_availability", "0");
								rootNode.setAttribute("script_health_message", msg);
								rootNode.setAttribute("custom_dc_error_message", msg);
								rootNode.setAttribute("custom_dc_error_code", "error");
								return false;
							}
						}
					}
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			rootNode.setAttribute("script_availability", "1");
			rootNode.setAttribute("custom_dc_error_message", "am.webclient.discovery.host.authentication.text2");
			rootNode.setAttribute("custom_dc_error_code", "error");
			return false;
		}
		// Measured from after setProperties to here; a fetch plus checks taking 340 ms gives
		// script_responsetime "340".
		long respTime = (System.currentTimeMillis() - currTime);
		rootNode.setAttribute("script_availability", "0");
		rootNode.setAttribute("script_responsetime", respTime + "");
		return true;
	}

	private void setProperties(Hashtable props) {

		String hostName = (String) props.get("hostname");
		// parseInt throws NumberFormatException for a null or non-numeric port, before any config
		// entry is written.
		int port = Integer.parseInt((String) props.get("port"));
		String apiKey = (String) props.get("restapiKey");
		String sdpStatusURL = "/api/v3/health_status?TECHNICIAN_KEY=" + apiKey;
		String protocol = "http";
		String sslenabled = (String) props.get("ssl");
		if ("yes".equalsIgnoreCase(sslenabled)
				|| "true".equalsIgnoreCase(sslenabled)) {
			protocol = "https";
		}
		String sdpURI = protocol + "://" + hostName + ":" + port + sdpStatusURL;
		// The technician key is left out of the logged URL
		EUMLog.log("DEBUG", "SDP Monitor : Url to collect data :" + protocol + "://" + hostName + ":" + port
				+ "/api/v3/health_status" + " for resourceId : " + resourceID);
		// Written on every call, so each fetch uses the latest host, port and key.
		config.put("mt", "URL");
		config.put("mn", "sdp");
		config.put("a", sdpURI);
		config.put("hn", "sdpHeader");
		config.put("hv", "sdpValue");
		config.put("webContent", "yes");

	}

	/**
	 * Checks the settings only: it adds authentication passed or failed to the given props and, on
	 * failure, error with the custom_dc_error_message value. It never runs getSDPServerStatus, and
	 * it returns the same Properties object it received.
	 */
	public Properties discover(Properties props) {
		try {
			createDocument();
			boolean connected = getConnection(props);
			if (!connected) {
				props.put("authentication", "failed");
				props.put("error", rootNode.getAttribute("custom_dc_error_message"));
				return props;
			}
			props.put("authentication", "passed");
		} catch (Exception e) {
			EUMLog.log("Exception in discover()..." + e.getMessage());
			e.printStackTrace();
			props.put("authentication", "failed");
			// If the exception came before any error message was written, error is an empty
			// string, because DOM getAttribute returns that for a missing attribute.
			props.put("error", rootNode.getAttribute("custom_dc_error_message"));
		}
		return props;
	}

	/**
	 * Parses webContent again and, for each health_status entry, adds a MailFetch table, database,
	 * backup and thread attributes and a MemoryUsage table, then joins the health messages. The
	 * status locals are declared outside the loop, so with several entries a later entry that
	 * lacks a section keeps the earlier values. Root attributes are overwritten on each pass, so
	 * the last entry wins.
	 */
	private void getSDPServerStatus() {
		Properties props = new Properties();
		String message = "";
		String PerformedBy = "-";
		// Reported as SUCCESS when no database section supplies a status.
		String DBConStatus = "SUCCESS";
		String DBConStatusMsg = "";
		String currentTime = "-1";

		String BackupScheduleErrorMsg = "";
		String LastBackupScheduledTime = "";
		String errorOccuredAt = "";
		String LastMailFetchRunStatus = "";
		String noOfDays = "0";
		JSONObject timeObject = null;
		JSONObject jsonObj_data = null;
		boolean MailFetchingStatus = true;
		boolean ServiceDeskServerRunning = false;

		try {
			JSONObject jsonObj_webContent = new JSONObject(webContent);

			if (jsonObj_webContent.has("health_status")) {
				JSONArray healthStatusEntries = null;
				// getJSONArray throws when health_status is an object. The catch copies its keys
				// into a map and wraps it; JSONArray.put stores a Map as a JSONObject, so the loop
				// handles both shapes.
				try {
					healthStatusEntries = jsonObj_webContent.getJSONArray("health_status");
				} catch (Exception e) {
					// health_status given as a single object: wrap it in a one-element array
					JSONObject healthStatusObject = jsonObj_webContent.getJSONObject("health_status");
					Iterator keys = healthStatusObject.keys();
					healthStatusEntries = new JSONArray();
					HashMap healthStatusFields = new HashMap();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						healthStatusFields.put(key, healthStatusObject.get(key));
					}
					healthStatusEntries.put(healthStatusFields);
				}
				for (int i = 0; i < healthStatusEntries.length(); i++) {
					JSONObject jsonObj_healthStatus = healthStatusEntries.getJSONObject(i);
					if (jsonObj_healthStatus.has("mail_fetching_details")) {
						Object mailFetchOject = jsonObj_healthStatus.get("mail_fetching_details");
						// The first Row holds the column headers; data rows from addMailFetchNode
						// follow in the same column order.
						Element tabularNode = doc.createElement("TABULAR");
						tabularNode.setAttribute("tableName", "MailFetch");
						rootNode.appendChild(tabularNode);
						Element row = doc.createElement("Row");
						String[] mail_fetch_displayNames = { "Portal", "MAILFETCHSTATE", "PerformedBy",
								"LASTMAILFETCHRUNSTATUS", "MailFetchStatusMsg" };
						for (String columnName : mail_fetch_displayNames) {
							Util.addRowElement(doc, row, columnName);
						}
						tabularNode.appendChild(row);
						// A single object means one portal. An array holds one wrapper per portal
						// whose mail_fetch_detail is read, and a wrapper without that key throws
						// to the outer catch.
						if (mailFetchOject instanceof JSONObject) {
							Element mailFetch = addMailFetchNode((JSONObject) mailFetchOject);
							tabularNode.appendChild(mailFetch);
							rootNode.setAttribute("MultiplePortalsPresent", "false");
						} else if (mailFetchOject instanceof JSONArray) {
							rootNode.setAttribute("MultiplePortalsPresent", "true");
							JSONArray mailFetchArray = (JSONArray) mailFetchOject;
							for (int j = 0; j < mailFetchArray.length(); j++) {
								JSONObject mailFetchDetail = mailFetchArray.getJSONObject(j);
								JSONObject portalMailFetchObject = mailFetchDetail.getJSONObject("mail_fetch_detail");
								Element mailFetch = addMailFetchNode(portalMailFetchObject);
								tabularNode.appendChild(mailFetch);
							}
						}
					}
					if (jsonObj_healthStatus.has("database_connection_details")) {
						jsonObj_data = jsonObj_healthStatus.getJSONObject("database_connection_details");
						if (jsonObj_data.has("DBConStatus")) {
							DBConStatus = jsonObj_data.get("DBConStatus").toString();
						}
						if (jsonObj_data.has("DBConStatusMsg")) {
							DBConStatusMsg = jsonObj_data.get("DBConStatusMsg").toString();
						}
					}

					// Set for every entry, even one without a database section, using the carried
					// values.
					rootNode.setAttribute("DATABASECONSTATUS", DBConStatus);
					rootNode.setAttribute("DatabaseConStatusMsg", DBConStatusMsg);

					if (jsonObj_healthStatus.has("backup_schedule_details")) {
						boolean backUpScheduleStatus = true;

						jsonObj_data = jsonObj_healthStatus.getJSONObject("backup_schedule_details");

						if (jsonObj_data.has("enabled")) {
							backUpScheduleStatus = Boolean.parseBoolean(jsonObj_data.get("enabled").toString());
						}
						// org.json renders JSON null as the text "null", so these checks skip null
						// values as well as a literal "null" string.
						if (jsonObj_data.has("error_message")
								&& !"null"
										.equals(jsonObj_data.get("error_message").toString())) {
							BackupScheduleErrorMsg = jsonObj_data.get("error_message").toString();
						}
						if (jsonObj_data.has("last_scheduled_time")
								&& !"null"
										.equals(jsonObj_data.get("last_scheduled_time").toString())) {
							timeObject = jsonObj_data.getJSONObject("last_scheduled_time");
							if (timeObject.has("display_value")) {
								LastBackupScheduledTime = timeObject.get("display_value").toString();
							}
						}
						rootNode.setAttribute("LastBackupScheduledTime", LastBackupScheduledTime);
						if (jsonObj_data.has("error_occured_at")
								&& !"null".equals(jsonObj_data.get("error_occured_at").toString())) {
							timeObject = jsonObj_data.getJSONObject("error_occured_at");
							if (timeObject.has("display_value")) {
								errorOccuredAt = timeObject.get("display_value").toString();
							}
						}
						if (jsonObj_data.has("no_of_days_since_backup_taken")) {
							noOfDays = jsonObj_data.get("no_of_days_since_backup_taken").toString();
						}
						rootNode.setAttribute("BackupScheduleErrorMsg", BackupScheduleErrorMsg);
						rootNode.setAttribute("ErrorOccuredAt", errorOccuredAt);
						rootNode.setAttribute("noOfDays", noOfDays);
						// A non-empty error message marks BACKUPSCHEDULE FAILED whatever the
						// enabled flag says; a missing enabled key counts as enabled.
						if (!"".equals(BackupScheduleErrorMsg)) {
							rootNode.setAttribute("BACKUPSCHEDULE", "FAILED");
						} else {
							rootNode.setAttribute("BACKUPSCHEDULE", "SUCCESS");
						}
						if (backUpScheduleStatus) {
							rootNode.setAttribute("BACKUPSCHEDULESTATUS", "ENABLED");
						} else {
							rootNode.setAttribute("BACKUPSCHEDULESTATUS", "DISABLED");
						}
					}
					if (jsonObj_healthStatus.has("memory_details")) {
						// Each size stays -1 when its key is absent.
						long maxMem = -1;
						long freeMem = -1;
						long usedMem = -1;
						long maxNonHeap = -1;
						long freeNonHeap = -1;
						long usedNonHeap = -1;
						long freeHeapper = 0;
						long usedHeapper = 0;
						long freeNonHeapper = 0;
						long usedNonHeapper = 0;

						jsonObj_data = jsonObj_healthStatus.getJSONObject("memory_details");

						if (jsonObj_data.has("non_heap_max")) {
							maxNonHeap = Long.valueOf(jsonObj_data.get("non_heap_max").toString());
						}
						if (jsonObj_data.has("non_heap_free")) {
							freeNonHeap = Long.valueOf(jsonObj_data.get("non_heap_free").toString());
						}
						if (jsonObj_data.has("non_heap_used")) {
							usedNonHeap = Long.valueOf(jsonObj_data.get("non_heap_used").toString());
						}
						if (jsonObj_data.has("heap_max")) {
							maxMem = Long.valueOf(jsonObj_data.get("heap_max").toString());
						}
						if (jsonObj_data.has("heap_free")) {
							freeMem = Long.valueOf(jsonObj_data.get("heap_free").toString());
						}
						if (jsonObj_data.has("heap_used")) {
							usedMem = Long.valueOf(jsonObj_data.get("heap_used").toString());
						}

						// Percentages use integer division, and used is 100 minus free: heap_max
						// 536870912 with heap_free 134217728 gives free 25 and used 75, while free
						// 1 of max 3 gives 33 and 67.
						freeHeapper = (freeMem * 100) / maxMem;
						usedHeapper = 100 - freeHeapper;
						freeNonHeapper = (freeNonHeap * 100) / maxNonHeap;
						usedNonHeapper = 100 - freeNonHeapper;

						Element tabularNode = doc.createElement("TABULAR");
						tabularNode.setAttribute("tableName", "MemoryUsage");
						rootNode.appendChild(tabularNode);
						Element row = doc.createElement("Row");

						String[] heapMem_displayNames = new String[] { "Type", "MaxMem", "UsedMem", "FreeMem",
								"UsedPer", "FreePer" };

						for (String columnName : heapMem_displayNames) {
							Util.addRowElement(doc, row, columnName);
						}

						tabularNode.appendChild(row);
						// Max value is shown in MB
						Element rowValue = doc.createElement("Row");
						Util.addRowElement(doc, rowValue, "Heap Memory");
						// Dividing by 1048576 shows the maximum in whole MB (536870912 becomes
						// 512), while used and free are shown as received.
						Util.addRowElement(doc, rowValue, (maxMem / 1048576L) + "");
						Util.addRowElement(doc, rowValue, (usedMem) + "");
						Util.addRowElement(doc, rowValue, (freeMem) + "");
						Util.addRowElement(doc, rowValue, (usedHeapper) + "");
						Util.addRowElement(doc, rowValue, (freeHeapper) + "");
						tabularNode.appendChild(rowValue);

						Element nonHeapRowValue = doc.createElement("Row");
						Util.addRowElement(doc, nonHeapRowValue, "Non Heap Memory");
						Util.addRowElement(doc, nonHeapRowValue, (maxNonHeap / 1048576L) + "");
						Util.addRowElement(doc, nonHeapRowValue, (usedNonHeap) + "");
						Util.addRowElement(doc, nonHeapRowValue, (freeNonHeap) + "");
						Util.addRowElement(doc, nonHeapRowValue, (usedNonHeapper) + "");
						Util.addRowElement(doc, nonHeapRowValue, (freeNonHeapper) + "");
						tabularNode.appendChild(nonHeapRowValue);
					}

					if (jsonObj_healthStatus.has("thread_details")) {
						jsonObj_data = jsonObj_healthStatus.getJSONObject("thread_details");

						if (jsonObj_data.has("total_thread_count")) {
							// Non-numeric text makes these conversions throw, ending the whole
							// parse in the outer catch; attributes already written are kept.
							long totalthreadcount = Long.valueOf(jsonObj_data.get("total_thread_count").toString());
							rootNode.setAttribute("totalThreadCount", totalthreadcount + "");
						}
						if (jsonObj_data.has("thread_count")) {
							long threadcount = Long.valueOf(jsonObj_data.get("thread_count").toString());
							rootNode.setAttribute("threadCount", threadcount + "");
						}
						if (jsonObj_data.has("blocked_count")) {
							long blockedCount = Long.valueOf(jsonObj_data.get("blocked_count").toString());
							rootNode.setAttribute("blockedCount", blockedCount + "");
						}
						if (jsonObj_data.has("deadlock_count")) {
							long deadlockCount = Long.valueOf(jsonObj_data.get("deadlock_count").toString());
							rootNode.setAttribute("deadlockCount", deadlockCount + "");
						}

						if (jsonObj_data.has("cpu_usage_percentage")) {
							int cpuUsagePer = Integer.parseInt(jsonObj_data.get("cpu_usage_percentage").toString());
							rootNode.setAttribute("cpuUsagePer", cpuUsagePer + "");
						}
					}

					// Joins the database message, then message (unless it is sdp102 or sdp103),
					// then the backup error with "||": database message "A" and backup error "B"
					// give "A||B". Any non-empty part sets health 1 and availability 0.
					String scriptMessage = "";
					if (!"".equals(DBConStatusMsg)) {
						rootNode.setAttribute("script_health", "1");
						scriptMessage = DBConStatusMsg;
						rootNode.setAttribute("script_availability", "0");
					}
					if (!"".equals(message) && !"sdp103".equals(message)
							&& !"sdp102".equals(message)) {
						rootNode.setAttribute("script_health", "1");
						if (!"".equals(scriptMessage)) {
							scriptMessage = scriptMessage + ("||") + message;
						} else {
							scriptMessage = message;
						}
						rootNode.setAttribute("script_availability", "0");
					}
					if (!"".equals(BackupScheduleErrorMsg)) {
						rootNode.setAttribute("script_health", "1");
						if (!"".equals(scriptMessage)) {
							scriptMessage = scriptMessage + ("||") + BackupScheduleErrorMsg;
						} else {
							scriptMessage = BackupScheduleErrorMsg;
						}
						rootNode.setAttribute("script_availability", "0");
					}
					if (!"".equals(scriptMessage)) {
						rootNode.setAttribute("script_hmessage_list", scriptMessage);
						rootNode.setAttribute("script_hmessage_list_delimiter", "||");
					}
				}
			} else if (jsonObj_webContent.has("response_status")) {
				// Without health_status, a Failed response_status copies each message into
				// custom_dc_error_message; later messages overwrite earlier ones, so the last one
				// stays.
				JSONObject jsonObj_responseStatus = jsonObj_webContent.getJSONObject("response_status");
				if (jsonObj_responseStatus.has("status")
						&& "Failed".equalsIgnoreCase(jsonObj_responseStatus.get("status").toString())) {
					if (jsonObj_responseStatus.has("messages")) {
						JSONArray jsonAry = null;
						JSONObject messageObject = null;
						jsonAry = jsonObj_responseStatus.getJSONArray("messages");
						for (int i = 0; i < jsonAry.length(); i++) {
							messageObject = jsonAry.getJSONObject(i);
							if (messageObject.has("message")) {
								String msg = messageObject.get("message").toString();
								rootNode.setAttribute("script_health", "1");
								rootNode.setAttribute("script_availability", "0");
								rootNode.setAttribute("custom_dc_error_message", msg);
								rootNode.setAttribute("custom_dc_error_code", "error");
							}
						}
					}
				}
			}

			}
		catch (Exception e) {
			EUMLog.log("Exception in getSDPServerStatus(). webContent : " + webContent + ". Error Message : "
					+ e.getMessage());
			// org.json raises this text when the body is not a JSON object; such bodies are only
			// logged, while other errors are written to the root with availability 0.
			if (e.getMessage().indexOf("JSONObject text must begin with ") == -1) {
				e.printStackTrace();
				rootNode.setAttribute("script_availability", "0");
				rootNode.setAttribute("script_message", e.getMessage());
				rootNode.setAttribute("custom_dc_error_message", e.getMessage());
				rootNode.setAttribute("custom_dc_error_code", "error");
			}
		}
	}

	/**
	 * Replaces doc and rootNode with a fresh document holding only an empty DC root; if the
	 * builder fails, the old fields stay as they were.
	 */
	private void createDocument() {
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			rootNode = doc.createElement("DC");
			doc.appendChild(rootNode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one Row of five cells in the MailFetch header order: portal, state, performer, last
	 * run status and error message. An absent mail_fetching_status counts as STOPPED, an absent
	 * portal_name shows default, and absent or null fields leave empty cells. The row is created
	 * on doc but not attached, so the caller appends it.
	 */
	private Element addMailFetchNode(JSONObject jsonObj_data) throws Exception {
		String message = "";
		String lastMailFetchRunStatus = "";
		JSONObject jsonObj = null;
		String performedBy = "";
		String portalName = "default";
		boolean mailFetchingStatus = false;

		if (jsonObj_data.has("mail_fetching_status")) {
			mailFetchingStatus = Boolean.parseBoolean(jsonObj_data.get("mail_fetching_status").toString());
		}
		if (jsonObj_data.has("error_message") && !"null".equals(jsonObj_data.get("error_message").toString())) {
			message = jsonObj_data.get("error_message").toString();
		}
		if (jsonObj_data.has("last_mail_fetch_run_status")) {
			lastMailFetchRunStatus = jsonObj_data.get("last_mail_fetch_run_status").toString();
		}
		if (jsonObj_data.has("performed_by") && !"null".equals(jsonObj_data.get("performed_by").toString())) {
			jsonObj = jsonObj_data.getJSONObject("performed_by");
			if (jsonObj.has("name")) {
				performedBy = jsonObj.get("name").toString();
			}
		}
		if (jsonObj_data.has("portal_name")) {
			portalName = jsonObj_data.get("portal_name").toString();
		}
		String mailFetchState = "RUNNING";
		if (!mailFetchingStatus) {
			mailFetchState = "STOPPED";
		}

		Element mRowValue = doc.createElement("Row");
		Util.addRowElement(doc, mRowValue, portalName);
		Util.addRowElement(doc, mRowValue, mailFetchState);
		Util.addRowElement(doc, mRowValue, performedBy);
		Util.addRowElement(doc, mRowValue, lastMailFetchRunStatus);
		Util.addRowElement(doc, mRowValue, message);

		return mRowValue;
	}

}
