/*
 * Reads the XML result of a monitor check, decides whether a root-cause-analysis run should
 * follow, and if so starts an RCATask in the background and marks the result with an rca count
 * attribute. getResponsewithRCAScheduledCount parses the response and takes availability, error
 * code, location and problem IPs from Url or URLDETAILS children, or else from the root. It then
 * calls checkAndScheduleRCA for each match. checkAndScheduleRCA applies the status and count gate,
 * works out host and port, and calls scheduleRCATask, which picks actions by error code, builds
 * the task configuration and rewrites the response. The static getRCAConfigMap builds the map the
 * constructors take, and the scheduled count, the taskScheduled flag and the rewritten response
 * live in fields shared across these calls.
 */
package com.calvodex.eum.rca.util;

import com.adventnet.nms.util.XMLNode;
import com.calvodex.eum.rca.task.RCATask;
import com.calvodex.eum.url.wsdatacollection.WsUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.SecureXMLDataReader;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;


/**
 * Input Params : monitortype like URL, DNS etc. url error code errorcode : 0 -
 * 9999 rca function : T, TA, TD etc. apikey : key response : complete xml
 * response from engine
 *
 *
 */
public class RCAUtil {

	private String monitorType = "";

	/**
	 * Taken from the root's smtpId attribute, then mid; stays "0" when neither is present and is
	 * sent to the task as mid and pingid.
	 */
	private String monitorId = "0";

	private String locationId = "0";

	private String collectionTime = "";

	private String apiKey = "";

	private String actions = "";

	private int availability = 0;

	private int errorcode = 0;

	private int respcode = 0;

	/**
	 * Counts tasks this instance has scheduled, starting from the count passed in; the normal gate
	 * allows scheduling only while it is below 2, and its value is written into the response as
	 * rca.
	 */
	private int rcaScheduledLocCount = 0;

	private String response = "";

	private String nodeName = "";

	private int currentstatus = 0;

	/**
	 * Defaults to 1 (up), so the constructors without a location status treat the location as up.
	 */
	private int locationCurrentStatus = 1;

	private boolean isRemoteAgent = false;

	/**
	 * Holds the monitor's host or address keyed by monitor id, plus optional port, triedIps,
	 * printlogs, respCode, actions, protocol and lastEndPnt entries, as built by getRCAConfigMap.
	 */
	private HashMap urlMap = new HashMap();

	private String domainName = "";

	private String triedIps = "";

	private String forcedIpsFromDC = "";

	private String url = "";

	/**
	 * -1 means unknown; it is then filled from the URL, and once set it persists for later calls
	 * on this instance.
	 */
	private int port = -1;

	private String rcaFunctions = "";

	/**
	 * Set after the first successful scheduling; it blocks the normal path from scheduling again
	 * and triggers removal of the previously inserted rca attribute.
	 */
	private boolean taskScheduled = false;

	private boolean isIPConnErrEnabled = false;

	private boolean troubleStatus = false;

	/**
	 * Computed only in getResponsewithRCAScheduledCount, so checkAndScheduleRCA sees false here if
	 * called before it.
	 */
	private boolean isCurrentStatusAvailable = false;

	private String postUrl = "site24x7.com";

	/**
	 * Comma-separated entries of the form host#errorcode; only the first entry is used.
	 */
	String problemIps = "";
	
	private boolean useIPv6 = false;
	
	private final String moduleName = "RCADC";

	private boolean isPreRCA = false;
	
	private String troubleCollectionTime = "";
	
	private boolean isAnomalyRCA = false;
	
	private boolean isTroubleRCA = Boolean.FALSE;
	
	private Hashtable monitorConfig = null;
	
	/**
	 * Constructor with url Map
	 */
	public RCAUtil(String mon_type, int currentstatus, HashMap urlRcaMap, String aKey, String collTime, int rcaSchedLocCount, String resp, String rcaFunction, boolean isRemoteAgent) {
		// Delegates with the default post URL and with IP connection-error RCA disabled.
		this(mon_type, currentstatus, urlRcaMap, aKey, collTime, rcaSchedLocCount, resp, rcaFunction, isRemoteAgent, "site24x7.com", false);		
	}

	public RCAUtil(String mon_type, int currentstatus, HashMap urlRcaMap, String aKey, String collTime, int rcaSchedLocCount,
			String resp, String rcaFunction, boolean isRemoteAgent, boolean isIPConnErr) {
		this(mon_type, currentstatus, urlRcaMap, aKey, collTime, rcaSchedLocCount, resp, rcaFunction, isRemoteAgent, "site24x7.com", isIPConnErr);		
	}

	/**
	 * Constructor with url Map
	 */
	public RCAUtil(String mon_type, int currentstatus, HashMap urlRcaMap, String aKey, String collTime, int rcaSchedLocCount,
			String resp, String rcaFunction, boolean isRemoteAgent, String LRC_URL, boolean isIPConnErr) {
		this.monitorType = mon_type;
		this.apiKey = aKey;
		this.urlMap = urlRcaMap;
		this.collectionTime = collTime;
		this.currentstatus = currentstatus;
		this.rcaScheduledLocCount = rcaSchedLocCount;
		this.response = resp;
		this.isRemoteAgent = isRemoteAgent;
		this.postUrl = LRC_URL;
		this.isIPConnErrEnabled = isIPConnErr;
		this.rcaFunctions = rcaFunction;
		// An "actions" entry in the map overrides the error-code-based default that
		// scheduleRCATask would otherwise pick; getRCAConfigMap never adds one.
		this.actions = (String) urlRcaMap.getOrDefault("actions", actions);
	}
	
	public RCAUtil(String mon_type, int currentstatus, int locationCurrentStatus, HashMap urlRcaMap, String aKey, String collTime, int rcaSchedLocCount,
			String resp, String rcaFunction, boolean isRemoteAgent, String LRC_URL, boolean isIPConnErr) {
		this(mon_type, currentstatus, urlRcaMap, aKey, collTime, rcaSchedLocCount, resp, rcaFunction, isRemoteAgent, LRC_URL, isIPConnErr);
		// Set after delegation, because the delegated constructor leaves the default of 1.
		this.locationCurrentStatus = locationCurrentStatus;
	}
	
	public void setUseIPv6(boolean useIPv6) {
		this.useIPv6 = useIPv6;
	}
	
	public boolean useIPv6() {
		return useIPv6;
	}
	
	public boolean isPreRCA() {
		return isPreRCA;
	}

	public void setPreRCA(boolean isPreRCA) {
		this.isPreRCA = isPreRCA;
	}
	
	public String getTroubleCollectionTime() {
		return troubleCollectionTime;
	}

	public void setTroubleCollectionTime(String troubleCollectionTime) {
		this.troubleCollectionTime = troubleCollectionTime;
	}
	
	public void setAnomalyRCA(boolean isAnomalyRCA) {
		this.isAnomalyRCA = isAnomalyRCA;
	}
	
	public void setTroubleRCA(boolean isTroubleRCA) {
		this.isTroubleRCA = isTroubleRCA;
	}
	
	public boolean isTroubleRCA() {
		return isTroubleRCA;
	}
	public void setMonitorConfig(Hashtable monitorConfig) {
		this.monitorConfig = monitorConfig;
	}


	/*
	 * Get Response with rca scheduled attribute
	 */
	public String getResponsewithRCAScheduledCount() {
		// Both the monitor and the location must be up (1); otherwise only a trouble RCA continues
		// below.
		isCurrentStatusAvailable = (currentstatus==1 && locationCurrentStatus == 1);
		
		if (!response.equals("") && (isCurrentStatusAvailable || isTroubleRCA)) {
			int index = response.indexOf("<?xml");
			if (index != -1) {
				try {
					// Drops anything before the XML declaration so the parser starts at the
					// document; the trimmed text is what is returned, whether or not RCA runs.
					response = response.substring(index);
					SecureXMLDataReader xmlData = new SecureXMLDataReader(new ByteArrayInputStream(response.getBytes()));
					XMLNode rootNode = xmlData.getRootNode();
					Vector childNodes = rootNode.getChildNodes();

					
					// smtpId takes precedence, falling back to mid
					monitorId = (String) rootNode.getAttribute("smtpId");
					if (monitorId == null) {
						monitorId = (String) rootNode.getAttribute("mid");
						if (monitorId == null) {
							monitorId = "0";
						}
					}
					EUMLog.log(moduleName, "RCA_Util : " + monitorId + "_" + collectionTime
							+ " monitor_type is === >" + monitorType);

					nodeName = rootNode.getNodeName();

					if (childNodes != null && childNodes.size() > 0) {
						// REALBROWSER and ISP results skip the child scan and are judged only from
						// root attributes below.
						if (!monitorType.equalsIgnoreCase("REALBROWSER") && !monitorType.equalsIgnoreCase("ISP")) {
							boolean isAvailabilityAttrFound = false;
							// iterate childNodes
							for (int i = 0; i < childNodes.size(); i++) {
								XMLNode subNode = (XMLNode) childNodes.get(i);
								String subNode_name = subNode.getNodeName();
								// A Url child counts only if it carries availability; every such
								// child, and every URLDETAILS child, calls checkAndScheduleRCA,
								// but after one success the normal gate blocks further scheduling.
								if (subNode_name.equals("Url") && subNode.getAttribute("availability") != null) {
									isAvailabilityAttrFound = true;
									availability = Util.parseInt("" + subNode.getAttribute("availability"), 0);
									errorcode = Util.parseInt("" + subNode.getAttribute("error_code"), 0);
									if(subNode.getAttribute("isprercareqd")!=null){
										// Overwrites the value given to setPreRCA only when the
										// attribute is present.
										this.isPreRCA=Boolean.parseBoolean(""+subNode.getAttribute("isprercareqd"));}
									this.troubleStatus = (subNode.getAttribute("trouble_status") != null)
											? Boolean.parseBoolean("" + subNode.getAttribute("trouble_status"))
											: false;
									this.problemIps = (subNode.getAttribute("errIPs") != null)
											? (String) subNode.getAttribute("errIPs")
											: "";
									// Falls back first to the root's location_Id and then to "0".
									locationId = (String) subNode.getAttribute("locid");
									if (locationId == null) {
										locationId = (String) rootNode.getAttribute("location_Id");
										if (locationId == null) {
											locationId = "0";
										}
									}
									// The child's mid is used only as the key into urlMap; logs
									// and task configuration still use the root-level monitorId.
									String mid = (String) subNode.getAttribute("mid");
									if (mid == null) {
										mid = "0";
									}
									EUMLog.log(moduleName, "RCA_Util : " + monitorId + "_" + collectionTime
											+ " availability=" + availability + ", errorCode=" + errorcode
											+ ", monitorid=" + mid + ", locationId=" + locationId
											+ ", ipconnecterror=" + isIPConnErrEnabled);
									checkAndScheduleRCA(mid);
								} else if (subNode_name.equals("URLDETAILS")) {
									isAvailabilityAttrFound = true;
									errorcode = Util.parseInt("" + rootNode.getAttribute("error_code"), 0);
									respcode = Util.parseInt("" + rootNode.getAttribute("rc"), 0);
									locationId = (String) rootNode.getAttribute("locid");
									if (locationId == null) {
										locationId = "0";
									}
									String mid = (String) rootNode.getAttribute("mid");
									if (mid == null) {
										mid = "0";
									}
									// Availability is derived rather than read: error_code 0 with
									// rc 302 gives 1, rc 404 or a missing rc (0) gives 0, and any
									// positive error code gives 0 regardless of rc.
									if (errorcode > 0) {
										availability = 0;
									} else if (respcode >= 400 || respcode == 0) {
										availability = 0;
									} else {
										availability = 1;
									}
									EUMLog.log(moduleName, "RCA_Util : " + monitorId + "_" + collectionTime
											+ "For Homepage Availability=" + availability + ", errorCode=" + errorcode
											+ ", monitorid=" + mid + ", locationId=" + locationId);
									checkAndScheduleRCA(mid);
								}
							}
							// Returns the response, possibly rewritten with an rca attribute; if
							// no matching child was found, root attributes are tried instead.
							if (isAvailabilityAttrFound) {
								return response;
							}
						}
					}

					// Handles results whose availability sits on the root; monitorId is the urlMap
					// key in this case.
					if (rootNode.getAttribute("availability") != null) {
						availability = Util.parseInt("" + rootNode.getAttribute("availability"), 0);
						errorcode = Util.parseInt("" + rootNode.getAttribute("error_code"), 0);
						this.troubleStatus = (rootNode.getAttribute("trouble_status") != null)
								? Boolean.parseBoolean("" + rootNode.getAttribute("trouble_status"))
								: false;
						this.problemIps = (rootNode.getAttribute("errIPs") != null)
								? (String) rootNode.getAttribute("errIPs")
								: "";
						locationId = (String) rootNode.getAttribute("locid");
						if (locationId == null) {
							locationId = (String) rootNode.getAttribute("location_Id");
							if (locationId == null) {
								locationId = "0";
							}
						}
						// Forced IPs are taken only on this path and reach the task only when
						// setMonitorConfig was called.
						if(rootNode.getAttribute("forced_rca_ips") != null){
							this.forcedIpsFromDC = (String) rootNode.getAttribute("forced_rca_ips");
						}
						checkAndScheduleRCA(monitorId);
						return response;
					}
				} catch (Exception e) {
					// Any parsing or scheduling error is logged and swallowed; execution then
					// falls through to the not-scheduled log and returns the trimmed response.
					EUMLog.log(moduleName, "RCA_Util : " + monitorId + "_" + collectionTime
							+ " : Exception while scheduling RCA Task :" + Util.getStackTrace(e));
				}
			}
			EUMLog.log(moduleName, "RCA_Util : RCA not scheduled, Unable to find availability from xml response.");
		}
		return response;
	}

	/**
	 * Checks &amp; Schedule Rca
	 */
	public void checkAndScheduleRCA(String mid) {
		EUMLog.log(moduleName,
				"RCAUtil : checkAndScheduleRCA : " + monitorId + "_" + collectionTime + " : Locid=" + locationId
						+ ", ErrorCode=" + errorcode + ", CStatus=" + currentstatus + ", Avail=" + availability
						+ ", RCASchduleCount=" + rcaScheduledLocCount + ", isIPConnErrEnabled=" + isIPConnErrEnabled
						+ ", troubleStatus=" + troubleStatus + ", taskScheduled=" + taskScheduled+", isPRERCA=" + isPreRCA+", isAnomalyRCA="+isAnomalyRCA+", isTroubleRCA="+isTroubleRCA );

		// && binds tighter than ||, so availability 1 qualifies only with IP connection-error RCA
		// enabled and trouble status set; pre-RCA, anomaly and trouble flags bypass the whole
		// status, count and taskScheduled gate.
		if ((currentstatus == 1 && locationCurrentStatus == 1 && (availability == 0 || availability == 1 && isIPConnErrEnabled && troubleStatus)
				&& rcaScheduledLocCount < 2 && !taskScheduled) || isPreRCA || isAnomalyRCA ||isTroubleRCA) {
			EUMLog.log(moduleName,
					"RCAUtil : checkAndScheduleRCA : " + monitorId + "_" + collectionTime + " if passed ");
			if (isCurrentStatusAvailable && isIPConnErrEnabled && this.troubleStatus && problemIps.length() > 0) {
				String ip[] = (problemIps).split(",");
				if (ip[0].length() > 0) {
					EUMLog.log(moduleName, "RCA_Util : " + monitorId + "_" + collectionTime
							+ " Problem ip with errorcode==========>" + ip[0]);
					int i = ip[0].indexOf("#");
					domainName = ip[0].substring(0, i);
					// In this branch url is not updated, so it keeps any earlier value (empty on a
					// first call); the parse below then fails and is caught, leaving domainName as
					// the IP.
					errorcode = (ip[0].substring(i + 1) != null) ? Integer.parseInt(ip[0].substring(i + 1)) : 0;
				}

			} else {
				// getRCAConfigMap stores the monitor's address (a, hn or DNS server) under its id,
				// so this is the address that is parsed below.
				url = (String) urlMap.get(mid);
				domainName = url;
			}

			if (urlMap.containsKey("triedIps")) {
				triedIps = (String) urlMap.getOrDefault("triedIps", triedIps);
			}
			if (urlMap.get("port") != null) {
				// A port from the map takes precedence; the map value is cast to String before
				// parsing.
				port = Integer.parseInt((String) urlMap.get("port"));
			}

			try {
				if (monitorType.equals("WEBSOCKET")) {
					URI urlObj = new URI(url);
					domainName = urlObj.getHost();
					if (port == -1) {
						// WEBSOCKET addresses are parsed as URIs, with WsUtil choosing the port
						// when none is known.
						port = WsUtil.getPort(urlObj);
					}
				} else {
					URL urlObj = new URL(url);
					domainName = urlObj.getHost();
					if (port == -1) {
						// Uses the explicit port, else the scheme default, for example 443 for an
						// https URL with no port.
						port = urlObj.getPort();
						if (port == -1) {
							port = urlObj.getDefaultPort();
						}
					}
				}
			} catch (Exception e) {
				EUMLog.log(moduleName, "RCAUtil : checkAndScheduleRCA : " + monitorId + "_" + collectionTime
						+ " : Problem While getting DomainName : " + domainName);
			}
			EUMLog.log(moduleName,
					"RCAUtil : checkAndScheduleRCA : " + monitorId + "_" + collectionTime
							+ " : Going to Schedule RCA : Domain=" + domainName + ", RCAScheduledCount="
							+ rcaScheduledLocCount + ", currentstatus=" + currentstatus + ", ErrorCode=" + errorcode);
			try {
				// Scheduling failures are logged and not passed to the caller.
				scheduleRCATask();
			} catch (Exception e) {
				EUMLog.log(moduleName, "RCAUtil : checkAndScheduleRCA : " + monitorId + "_" + collectionTime
						+ " Exception in scheduling RCA : " + Util.getStackTrace(e));
			}
			EUMLog.log(moduleName,
					"RCA_Util : checkAndScheduleRCA : " + monitorId + "_" + collectionTime + " : RCAScheduledCount="
							+ rcaScheduledLocCount);
		}
	}

	/**
	 * Schedule RCA Task
	 */
	public void scheduleRCATask() {
		// String.matches tests the whole string, so only the exact listed codes qualify, alongside
		// 5301 to 5499. respCode is compared as a String, so the Integer -1 default never equals
		// "613".
		if ((errorcode > 5300 && errorcode < 5500) || (String.valueOf(errorcode).matches("5625|6005|6009|6002"))
				|| (String.valueOf(errorcode).matches("12501|12507|12512|12513|12515|12525|12526"))
				|| (urlMap.getOrDefault("respCode", -1).equals("613")) || isPreRCA ||isAnomalyRCA || isTroubleRCA) {

			if (actions.isEmpty()) {
				// Default actions depend on the error code: 5350 gives "T|TA|M|D|P|C". The SSL
				// constants give "C", 5407 to 5414 give "J" and other codes give "D|PD|C"; earlier
				// branches win when ranges overlap.
				if (errorcode < 5401) {
					actions = "T|TA|M|D|P|C";
				} else if (errorcode == Constants.SSL_CERT_EXPIRED || errorcode == Constants.SSL_CERT_UNTRUSTED) {
					actions = "C";
				} else if ((errorcode >= 5407 && errorcode <= 5414)) {
					actions = "J";
				}
				else {
					actions = "D|PD|C";
				}
			}

			EUMLog.log(moduleName, "RCAUtil : scheduleRCATask : " + monitorId + "_" + collectionTime + " Action="
					+ actions);

			// Keeps only the actions also listed in rcaFunctions, in the actions order and each
			// followed by "|": actions "T|TA|M|D|P|C" with functions "T|D|X" give "T|D|". Empty
			// rcaFunctions yields no actions.
			StringTokenizer actionTokeniser = new StringTokenizer(actions, "|");
			String actionToken = "";
			String newActions = "";
			String rcaToken = "";
			while (actionTokeniser.hasMoreElements()) {
				actionToken = actionTokeniser.nextToken();
				StringTokenizer rcaFnTokeniser = new StringTokenizer(rcaFunctions, "|");
				while (rcaFnTokeniser.hasMoreElements()) {
					rcaToken = rcaFnTokeniser.nextToken();
					if (actionToken.equals(rcaToken)) {
						newActions = newActions + actionToken + "|";
					}
				}
			}
			EUMLog.log(moduleName, "RCAUtil : scheduleRCATask : " + monitorId + "_" + collectionTime + " NewActions="
					+ newActions);
			// Hashtable rejects null values, so every value put here must be non-null.
			Hashtable configProps = new Hashtable();
			configProps.put("apikey", apiKey);
			configProps.put("a", domainName);
			configProps.put("mid", String.valueOf(monitorId));
			configProps.put("locid", String.valueOf(locationId));
			configProps.put("probes", "1");
			configProps.put("port", port);
			configProps.put("packetSize", "40");
			configProps.put("timeout", 30);
			configProps.put("actions", newActions);
			configProps.put("packetcount", 3);
			if (urlMap.get("printlogs") != null) {
				// A printlogs entry must be a Boolean, as getRCAConfigMap stores it.
				configProps.put("printlogs", (Boolean) urlMap.get("printlogs"));
			} else {
				configProps.put("printlogs", false);
			}
			configProps.put("pingid", monitorId);
			configProps.put("packetsendinginterval", 0.2);
			configProps.put("collectionTime", collectionTime);
			configProps.put("troubleCollectionTime", troubleCollectionTime);
			configProps.put("isprercareqd", isPreRCA);
			configProps.put("isRemoteAgent", String.valueOf(isRemoteAgent));
			configProps.put("postUrl", postUrl);
			configProps.put("use_ipv6", useIPv6);
			configProps.put("mt", monitorType);
			configProps.put("isanomalyrca", String.valueOf(isAnomalyRCA));
			if(triedIps != null && triedIps.length()>0) {
			configProps.put("triedIps", triedIps);
			}
			if (!url.equals("")) {
				configProps.put("url", url);
			}
			if(monitorConfig != null){
				if(forcedIpsFromDC != null && forcedIpsFromDC.length() > 0){
					// Forced IPs are written into the caller's monitorConfig table itself before
					// it is passed to the task.
					monitorConfig.put("forced_rca_ips", forcedIpsFromDC);
				}
				configProps.put("monitorConfig", monitorConfig);

			}
			if (monitorType.equals("DNS")) {
				if(urlMap.containsKey("protocol")) {
					String protocol="";
					// A protocol value of 1 maps to "T"; any other value maps to "U".
					if(Integer.parseInt(urlMap.getOrDefault("protocol", "0").toString()) == 1) {
						protocol ="T";
					}else {
						protocol="U";
					}
					configProps.put("protocol", protocol);
				}
			}
			configProps.put("error_code", errorcode);
			if (urlMap.get("lastEndPnt") != null) {
				configProps.put("lastEndPnt", urlMap.get("lastEndPnt"));
			}
			TimerTask rcaTask = new RCATask(configProps);
			// Each scheduling creates its own Timer, so the task runs on a separate thread and
			// this method returns without waiting for it.
			final Timer timer = new Timer();
			timer.schedule(rcaTask, 0);
			// Ends the timer thread once the one-shot task has run.
			timer.schedule(new TimerTask() {
				public void run() {
					timer.cancel();
				}
			}, 0);
			// Incremented before the attribute is built, so the first scheduling writes rca="1".
			rcaScheduledLocCount++;

			// insert the rca attribute right after the root node name in the xml

			String rcaAttr = " rca=\"" + rcaScheduledLocCount + "\"";
			// Drop the rca attribute this instance inserted earlier so only the latest count remains.
			if (taskScheduled) {
				// With root name "res" and a second scheduling, the count is now 2, so the text
				// `res rca="1"` is found. It is cut back to `res`, leaving one rca attribute.
				String prevAttr = nodeName + " rca=\"" + (rcaScheduledLocCount - 1) + "\"";
				int prevIndex = response.indexOf(prevAttr);
				if (prevIndex != -1) {
					response = response.substring(0, prevIndex + nodeName.length()) + response.substring(prevIndex + prevAttr.length());
				}
			}
			StringBuffer responseBuffer = new StringBuffer();
			// Inserts at the first occurrence of the root name in the text. The one character
			// after the name is replaced by the appended space, so `<res a="1">` becomes `<res
			// rca="1" a="1">`.
			responseBuffer.append(response.substring(0, response.indexOf(nodeName)));
			responseBuffer.append(nodeName);
			responseBuffer.append(rcaAttr);
			responseBuffer.append(" ");
			responseBuffer.append(response.substring(response.indexOf(nodeName) + nodeName.length() + 1));
			response = responseBuffer.toString();

			// Later normal-path calls are now blocked, and flag-driven calls will strip this
			// attribute before adding the next one.
			taskScheduled = true;
		} else {
			EUMLog.log(moduleName, "RCAUtil : scheduleRCATask : " + monitorId + "_" + collectionTime
					+ " RCA Not Scheduled : ErrorCode=" + errorcode);
		}
	}

	/**
	 * Builds the urlMap the constructors take from a collection result map and the monitor's
	 * configuration; the key choices here match the lookups in checkAndScheduleRCA and
	 * scheduleRCATask.
	 */
	public static HashMap getRCAConfigMap(HashMap dcResponseMap, Hashtable dcConfig ) {

		HashMap returnMap = new HashMap();
		String monitorType = Util.getProperty(dcConfig, "mt", "");
		String monid = null;
		// POP and IMAP monitors are keyed by smtpId, matching the smtpId-first lookup in
		// getResponsewithRCAScheduledCount.
		if ("POP".equals(monitorType) || "IMAP".equals(monitorType)) {
			monid = Util.getProperty(dcConfig, "smtpId", monid);
		} else {
			monid = Util.getProperty(dcConfig, "mid", monid);
		}

		if (monid != null) {
			// DNS monitors use the server as the address; others use a, else hn; nothing is stored
			// when no id is found.
			if ("DNS".equals(monitorType)) {
				if (dcConfig.containsKey("server")) {
					returnMap.put(monid, dcConfig.get("server"));
				}
			} else if (dcConfig.containsKey("a")) {
				returnMap.put(monid, dcConfig.get("a"));
			}else if (dcConfig.containsKey("hn")){
				returnMap.put(monid, dcConfig.get("hn"));
			}
		}

		if (dcConfig.containsKey("port")) {
			// Copied as is; checkAndScheduleRCA later casts it to String and parses it.
			returnMap.put("port", dcConfig.get("port"));
		}

		// log collection enable flag
		returnMap.put("printlogs", Util.getProperty(dcConfig, "log", "0").equals("1") ? true : false);
		if (dcResponseMap.containsKey("resolvedip")) {
			returnMap.put("triedIps", dcResponseMap.get("resolvedip"));
		}
		
		if(dcResponseMap.containsKey("responsecode")) {
			// Kept under respCode, which scheduleRCATask compares with "613".
			returnMap.put("respCode", dcResponseMap.get("responsecode"));
		}
		return returnMap;

	}

}
