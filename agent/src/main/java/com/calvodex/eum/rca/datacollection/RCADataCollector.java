/*
 * Runs a root-cause-analysis collection for one monitor run. It reads the monitor's config, then
 * for each host or IP to check it runs the requested actions through other data collectors:
 * traceroute, ping, a stored JS error, MTR and curl. It gathers the XML output of each into a JSON
 * object keyed by host, and may add a DNS analysis when the actions ask for it. The result is
 * either written to a temp file or posted through postRCAtoDFS. postRCAtoDFS either sends a
 * multipart request to the collection endpoint or stores the file in DFS and records it through
 * reflection. startDatacollection fills the instance fields before calling getRCAScheduledCount,
 * and that call's count can stop the run early.
 */
package com.calvodex.eum.rca.datacollection;

import com.adventnet.nms.util.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.servlets.DataCollectionServlet;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.curl.datacollection.CURLDataCollector;
import com.calvodex.eum.mtr.datacollection.MTRDataCollector;
import com.calvodex.eum.ping.datacollection.PingDataCollector;
import com.calvodex.eum.rca.util.DNSAnalyser;
import com.calvodex.eum.rca.util.DNSAnalyser.CustomNameServerResolvingConfig;
import com.calvodex.eum.rca.util.DNSAnalyser.PacketStrategy;
import com.calvodex.eum.realbrowser.datacollection.RealBrowserDataCollector;
import com.calvodex.eum.traceroute.datacollection.TraceRouteDataCollector;
import com.calvodex.eum.traceroute.util.TracerouteAnalyzer;
import com.calvodex.eum.url.httpclient.HttpClientInterface;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.SecureXMLDataReader;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.xbill.DNS.InvalidTypeException;
import org.xbill.DNS.Type;

/**
 * Nearly all state lives in fields that startDatacollection sets from the config Hashtable;
 * getRCAScheduledCount and the XML helpers read those fields, so they depend on that method having
 * run first.
 */
public class RCADataCollector implements DataCollectorInterface{
	
	/**
	 * Used as the log tag and handed to the curl collector as "loggerModule".
	 */
	private final String moduleName = "RCADC";
	/**
	 * Only its "Windows" prefix is checked, to skip the traceroute actions.
	 */
	private String osname=System.getProperty("os.name");
	/**
	 * Holds the XML of the most recent sub-collector call; parseXmlResponse reads whatever value
	 * it holds at that moment.
	 */
	private  String response=null;
	String traceRouteOutput = null;
	String pingOutput = null;
	/**
	 * Defaults for monitorId, locid and monitorType are replaced by "mid", "locid" and "mt" from
	 * the config at the start of each run.
	 */
	String monitorId = "0";
	String locid = "0";
	String monitorType = "HOMEPAGE";
	String dfsBlockId = null;
	String dfsFilePath = null;
	String apiKey = null;
	/**
	 * DFS time-to-live, default 24. The config key "dfsTtl" overrides it and anomaly RCA forces 1;
	 * it reaches the post call through rcaAttributes.
	 */
	String dfsTtl = String.valueOf(24);
	/**
	 * Shut down in startDatacollection's finally block when it is non-null.
	 */
	HttpClientInterface con = null;
	/**
	 * Wrapped into the result map when the RCA is written to the temp file instead of being
	 * posted.
	 */
	String xmlResp = null;
	String collectionTime = null;
	String actualMonitorType = "";
	String postUrl = "site24x7.com";
	String userid = "";
	/**
	 * Carries "dfsTtl" and "mt" to the twelve-argument postRCAtoDFS, which reads both keys with
	 * defaults.
	 */
	HashMap rcaAttributes = new HashMap();
	/**
	 * Each entry gets one full pass over the actions. It is filled from the comma-separated
	 * "triedIps" value; when that is absent it falls back to the single domain name.
	 */
	private ArrayList<String> triedIps = new ArrayList<String>();
	private boolean printLogs = Boolean.FALSE;
	/**
	 * Monitor error code from "error_code"; it chooses the DNS analysis host and whether the DNS
	 * monitor's own server is queried.
	 */
	private int monitorErrorCode = 0;
	private String lastEndPnt = null;
	private String clusterName="";
	/**
	 * 3 × 60 × 1000 = 180000 ms; runs longer than this add an "RCA" app log event.
	 */
	private static final Long THREE_MINUTES_IN_MILLIS = 180000L;

	@Override
	public HashMap startDatacollection(Hashtable config) {
		try {
			Long startTime = System.currentTimeMillis();
			// Shared static counter of RCA runs, bumped on entry even if the run later returns
			// early.
			DataCollectionServlet.rcaDCCount += 1;
			// When true, a copy of the written RCA file is also kept under htmlResponseTemp.
			this.printLogs = (Boolean) config.getOrDefault("printlogs", false);
			String actions = (String) config.get("actions");
			JSONObject objToReturn = new JSONObject();
			JSONObject obj = new JSONObject();
			String domainName = (String) config.get("a");
			// When the helper yields a host, it replaces the raw "a" value. Writing it back lets
			// the traceroute and MTR collectors read a plain host from the same key.
			String extractedDomain = Util.extractHostFromString(domainName);
			domainName = extractedDomain != null ? extractedDomain : domainName;
			config.put("a", domainName);//This is to make it simple for MTR & TR methods
			String url = (String) config.get("url");
			this.monitorId = (String) config.get("mid");
			this.clusterName=(config.containsKey("s247CN")) ? (String)config.get("s247CN") : "";
			// A clone is logged so that "apikey" can be removed for logging without touching the
			// config the collectors use.
			Hashtable loggableConfig = (Hashtable) config.clone();
			loggableConfig.remove("apikey");
			EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" : ConfigProps : "+loggableConfig);
			this.monitorType = (String) config.get("mt");
			this.locid = (String) config.get("locid");
			this.apiKey = (String) config.get("apikey");
			this.collectionTime = (String) config.get("collectionTime");
			this.postUrl = (String) config.get("postUrl");
			this.dfsTtl = Util.getProperty(config, "dfsTtl", this.dfsTtl);
			boolean isAnomalyRCA = Util.getBooleanValue((String)config.get("isanomalyrca"), false);
			// Anomaly RCA lowers the TTL to 1. It also makes sure "monitorConfig" exists, by
			// cloning the config itself, because the C and D steps read their settings from that
			// nested table.
			if(isAnomalyRCA){
				// If anomaly RCA, we need to delete the DFS file after some time. So keep the TTL low.
				this.dfsTtl = String.valueOf(1);
				if(!config.containsKey("monitorConfig")){
					config.put("monitorConfig", config.clone());
				}
			}
			this.rcaAttributes.put("dfsTtl", this.dfsTtl);
			this.rcaAttributes.put("mt", (String) config.get("mt"));
			if(config.containsKey("amt")){
				this.actualMonitorType = (String) config.get("amt");
			}
			if(config.get("triedIps") != null){
				String triedIpsStr = (String) config.get("triedIps");
				for(String temp : triedIpsStr.split(",")){
					this.triedIps.add(temp);
				}
			}
			if(this.triedIps.size() <= 0){
				this.triedIps.add(domainName);
			}
			// Util.parseInt falls back to the current value, 0, when "error_code" is missing or
			// not a number.
			this.monitorErrorCode = Util.parseInt(Util.getProperty(config, "error_code", null), this.monitorErrorCode);
			this.lastEndPnt = Util.getProperty(config, "lastEndPnt", this.lastEndPnt);
			EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" Actions===>"+actions+"=====osname======>"+osname);
			boolean remoteAgent=Boolean.parseBoolean((String)config.get("isRemoteAgent"));
			List<String> rcaActions = new ArrayList<String>();
			// The pipe is escaped because split takes a regex. Example: "T|P|D" gives [T, P, D],
			// and only this list is checked for D and PD after the loop.
			if(actions != null && !actions.isEmpty()){
				rcaActions = Arrays.asList(actions.split("\\|"));
			}
			// Outside probe mode, more than two scheduled RCAs for this monitor and collection
			// time ends the run with null before any action runs; the finally block still
			// executes.
			if(!ObjectHolder.isProbe){
				int rcaCount=0;
				if((rcaCount=getRCAScheduledCount(remoteAgent))>2){
					EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" Returning from RCA DC AS rcaScheduledCount-"+rcaCount+" is more than Constants.RCA_LOCATION_CHECK");

					return null;
				}
			}
			 // Each IP gets a fresh obj, and the obj is stored in objToReturn under the current
			 // "a" value once all tokens are processed.
			 for(int i = 0; i < this.triedIps.size(); i++){
				 String ip = this.triedIps.get(i);
				 obj = new JSONObject();
			// The tokenizer is rebuilt for every IP, so each IP goes through the whole action
			// list.
			StringTokenizer actionTokeniser = new StringTokenizer(actions, "|");
			while (actionTokeniser.hasMoreElements()) {
				final String token = (String) actionTokeniser.nextElement();
				boolean isASNNeeded = false;
				// Traceroute runs only on non-Windows hosts; on Windows the T/TA actions are skipped
				if ((token.equals("T") || token.equals("TA")) && !this.osname.startsWith("Windows")) {
					if(token.equals("TA")){
						isASNNeeded = true;
					}
					try {
						// If domain name is in the form of array, We have already extracted the domainName above.
						// Hence the if check for ip below is applicable only for hosts which have more than 1 IP configured in DNS Records.
						if(ip != null){
							// config is shared across actions and IPs, so after this put every
							// later collector and the final objToReturn key use this IP.
							config.put("a", ip);
						}
						DataCollectorInterface dc= new TraceRouteDataCollector();
						// Private IPs are masked whenever the agent is not a probe.
						config.put("maskPvtIps", !ObjectHolder.isProbe());
						HashMap responseMap = dc.startDatacollection(config);
						// A missing errorCode defaults to -1. The continue moves to the next
						// action token, not the next IP, so this IP's entry just lacks traceroute
						// data.
						if(((Integer) responseMap.getOrDefault("errorCode", -1)) == Constants.DC_INVALID_HOSTNAME_OR_IP){
							// In some cases, the hostname present in config is an array of hosts loadbalanced,
							// Hence the domain variable might have a host which isn't the first one. But practically we know its invalid.
							EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" invalid hostname found. so skipping Traceroute.");
							continue;
						}
						response = (String)responseMap.get("xmlResponse");
						final XMLNode rootNode = getRootXMLNode(response);
						if (rootNode != null) {
							String traceRouteOutput = (String) rootNode.getAttribute("tracerouteoutput");
							String traceRouteProtocol = (String) rootNode.getAttribute("traceRouteProtocol");
							String traceRoutePort = (String) rootNode.getAttribute("traceRoutePort");
							// Output that is empty, or that starts with a sudo password prompt, is
							// not analysed and adds no traceroute keys.
							if( traceRouteOutput !=null && traceRouteOutput.length()>0 && ! traceRouteOutput.startsWith("sudo: a password is required")){
								TracerouteAnalyzer analyzer = new TracerouteAnalyzer();
								traceRouteOutput = analyzer.analyzeTraceroute(this.monitorId,traceRouteOutput,isASNNeeded);
								obj.put("traceroute", traceRouteOutput);
								obj.put("isASNNeeded", isASNNeeded);	
								obj.put("traceRouteProtocol", traceRouteProtocol);
								// The port is only meaningful for TCP traceroute, so UDP and ICMP
								// results omit it.
								if(traceRouteProtocol.equals("TCP")){
									obj.put("traceRoutePort", traceRoutePort);
								}
							} 
							EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" traceRouteOutput===>"+traceRouteOutput);
						}
					} 
					 catch (Exception e) {
						 EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" Exception in RCA-Traceroute===>"+Util.getStackTrace(e));

					}
				} else if(token.equals("P")){
					try {
						// If domain name is in the form of array, We have already extracted the domainName above.
						// Hence the if check for ip below is applicable only for hosts which have more than 1 IP configured in DNS Records.
						if(ip != null){
							config.put("a", ip);
						}
						DataCollectorInterface dc = new PingDataCollector();
						((PingDataCollector)dc).disableNetworkSanityCheck();
						// retry=false goes into the shared config, so later collectors in this run
						// also see it.
						config.put("retry", false);
						HashMap responseMap = ((PingDataCollector)dc).startDatacollection(config);
						// The ping collector's errorCode is parsed from a String; a missing or
						// unparseable value gives -1.
						int pingErrorCode = Util.parseInt((String)responseMap.getOrDefault("errorCode", -1), -1);
						if(pingErrorCode == Constants.DC_INVALID_HOSTNAME_OR_IP){
							// In some cases, the hostname present in config is an array of hosts loadbalanced,
							// Hence the domain variable might have a host which isn't the first one. But practically we know its invalid.
							EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" invalid hostname found. so skipping PING.");
							continue;
						}
						response = (String)responseMap.get("xmlResponse");
						EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime+" ping response=====>"+response);
						final XMLNode rootNode = getRootXMLNode(response);
						if (rootNode != null){
							this.pingOutput = (String) rootNode.getAttribute("output");
							String availability = (String) rootNode.getAttribute("availability");
							// Failure and "Server Unreachable" are the defaults; only an
							// availability of 1 switches both to success.
							String status = "Failure";
							String errorReason = "Server Unreachable";
							if(Integer.parseInt(availability) == 1){
								status = "Success";
								errorReason = "Server Reachable";
							}
							if(this.pingOutput != null && this.pingOutput.length()>0){
								EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" Response in RCADAtaCollector===========>" + this.pingOutput);

								obj.put("ping", this.pingOutput);
								// The original text is stored first, and then lowercased so the
								// phrase checks below ignore case.
								this.pingOutput = this.pingOutput.toLowerCase();									
								if(status.equalsIgnoreCase("Failure")){
									// The checks run in order and the first match wins. Example:
									// output containing both "request timed out" and "unknown
									// host" yields "Request Timed Out".
									if(this.pingOutput.contains("ttl expired in transit")){
										errorReason = "TTL Expired in Transit";
									}else if(this.pingOutput.contains("destination host unreachable") || this.pingOutput.contains("destination net unreachable")){
										errorReason = "Destination Host Unreachable";
									}else if(this.pingOutput.contains("request timed out")){
										errorReason = "Request Timed Out";
									}else if(this.pingOutput.contains("unknown host")){
										errorReason = "Unknown Host";
									}
									EUMLog.log(moduleName,this.monitorId + "[ RCADataCollector Ping error reason ]" + errorReason);

								}
								obj.put("pingStatus", status);
								// The values "-" and "0" stand for no measurement here, so the
								// keys are left out rather than sent as zeros.
								if(!((PingDataCollector)dc).getPacketLoss().equals("-")){
									obj.put("pingPacketLoss", ((PingDataCollector)dc).getPacketLoss());
								}
								if(!((PingDataCollector)dc).getAvgRTT().equals("0")){
									obj.put("pingAvgRTT", ((PingDataCollector)dc).getAvgRTT());
								}
								if(!((PingDataCollector)dc).getMaxDeviation().equals("0")){
									obj.put("pingMaxDeviation", ((PingDataCollector)dc).getMaxDeviation());
								}
								obj.put("errorReason", errorReason);
							}
							// Only positive ping error codes are recorded; -1 (unknown) and 0 are
							// skipped.
							if(pingErrorCode > 0){
								obj.put("pingErrorCode", pingErrorCode);
							}
						}
					} catch (Exception e) {
						EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" Exception in RCA-Ping===>"+Util.getStackTrace(e));

					}
				} else if(token.equals("J")) { 
					String getJSError="";
					// Takes the JS error text that RealBrowserDataCollector keeps in its static
					// map under this monitor id; nothing is added when there is no entry.
					getJSError = RealBrowserDataCollector.jsError.get(String.valueOf(this.monitorId));
					EUMLog.log(moduleName,"RCA_DC : getting the jsError from the hasmap "+getJSError+ "   for monitor id ===> " +monitorId);
					if(getJSError!=null){
						EUMLog.log(moduleName,"RCA_DC : "+this.monitorId+"_"+collectionTime+" inside the if getJsError ");
						obj.put("jsError", getJSError);
					}

				
				}
				else if(token.equals("M")){
					// If domain name is in the form of array, We have already extracted the domainName above.
					// Hence the if check for ip below is applicable only for hosts which have more than 1 IP configured in DNS Records.
					if(ip != null){
						config.put("a", ip);
					}
					DataCollectorInterface dc= new MTRDataCollector();
					config.put("maskPvtIps", !ObjectHolder.isProbe());
					HashMap responseMap = dc.startDatacollection(config);
					if(((Integer) responseMap.getOrDefault("errorCode", -1)) == Constants.DC_INVALID_HOSTNAME_OR_IP){
						// In some cases, the hostname present in config is an array of hosts loadbalanced,
						// Hence the domain variable might have a host which isn't the first one. But practically we know its invalid.
						EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" invalid hostname found. so skipping MTR.");
						continue;
					}
					response = (String)responseMap.get("xmlResponse");
					final XMLNode rootNode = getRootXMLNode(response);
					if (rootNode != null){
						String mtrDetails = (String) rootNode.getAttribute("mtrDetails");
						// Blank MTR attributes are dropped, so mtrDetails and mtroutput each
						// appear only when non-blank.
						if(mtrDetails!=null && mtrDetails.trim().length()>0 ){
							obj.put("mtrDetails", mtrDetails);
						}
						
						String mtrOutput = (String) rootNode.getAttribute("mtrOutput");
						if(mtrOutput!=null && mtrOutput.trim().length()>0 ){
							obj.put("mtroutput", mtrOutput);
						}
						
						
					}
				}else if(token.equals("C") && remoteAgent){
					// Curl runs only on remote agents, and against the nested monitorConfig rather
					// than the RCA config.
					DataCollectorInterface dc= new CURLDataCollector();
					config.put("loggerModule", moduleName);
					HashMap rspMap = dc.startDatacollection((Hashtable)config.get("monitorConfig"));
					int errorCode = (Integer)rspMap.getOrDefault("errorCode", -1);
					int rspCode = (Integer)rspMap.getOrDefault("responseCode", -1);
					// These three error codes discard the curl result entirely. Any other error
					// still records the output along with curlErrorCode and curlRspCode.
					if(errorCode != Constants.DC_S247_NETWORK_ERROR && errorCode != Constants.DC_POSSIBLE_COMMAND_INJECTION && errorCode != Constants.DC_CURL_INVALID_PARAM_OR_OPERATION){
						response = (String)rspMap.get("xmlResponse");
						final XMLNode rootNode = getRootXMLNode(response);
						if (rootNode != null){
							String curlResponse = (String) rootNode.getAttribute("curlOutput");			
							if(curlResponse != null && !curlResponse.isEmpty()){
								obj.put("curlOutput", curlResponse);
								if(errorCode > 0){
									obj.put("curlErrorCode", errorCode);
								}
								obj.put("curlRspCode", rspCode);
							}
						}
					}else{
						EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" skipping CURL. EC=" + errorCode);
					}
				}
	
			} // Action Tokeniser
			// Only on the first IP, an unknown-host monitor error with a non-blank last endpoint
			// replaces domainName with that endpoint's host. The new name is used for this and
			// later IP entries and for the DNS analysis.
			if(this.monitorErrorCode == Constants.DC_UNKOWNHOST_ERR && this.lastEndPnt != null
					&& !Util.trim(this.lastEndPnt).isEmpty() && i == 0){
				domainName = Util.extractHostFromString(this.lastEndPnt);
				EUMLog.log(moduleName,this.monitorId+"("+this.locid+") : DNS-RCA : Last End Point will be used for DNS analysis.");

			}
			obj.put("domainName", domainName);
			if(url != null){
				obj.put("URL", url);
			}
			objToReturn.put(String.valueOf(config.get("a")), obj);					
			}

			
			// Marks the layout with one entry per host plus "version" and the optional "DNS".
			objToReturn.put("version", "2");
		if(rcaActions.contains("D") || rcaActions.contains("PD")){
			Hashtable monitorConfig = (Hashtable)config.get("monitorConfig");
			// With use_ipv6 true the lookup is for AAAA records, otherwise A. Each custom name
			// server below queries domainName with this type.
			int lookupType = Util.getBooleanValue(Util.getProperty(monitorConfig, "use_ipv6", null),false) ? Type.AAAA : Type.A;
			LinkedList<CustomNameServerResolvingConfig> customNameServers = null;
			if(Util.getBooleanValue(Util.getProperty(monitorConfig, "enabledns", null),false)){
				String ds = Util.getProperty(monitorConfig, "ds", null);
				if(ds != null){
					String[] servers = ds.split(",");
					customNameServers = new LinkedList<CustomNameServerResolvingConfig>();
					for(int i = 0; i < servers.length; i++){
						String server = servers[i];
						customNameServers.add(new CustomNameServerResolvingConfig(server, domainName, lookupType));
					}
				}
			}
			// For a DNS monitor with these error codes, the monitor's own server is added. It
			// queries the monitor's "a" host with its own lookup type (default A) over TCP when
			// protocol is "T" (or the DNS monitor's own 1), else UDP.
			if(("DNS".equals(this.monitorType) || "DNS".equals(this.actualMonitorType)) && (this.monitorErrorCode == Constants.DC_NETWORK_ERROR || this.monitorErrorCode == Constants.DC_TIMEOUT)){
				// This rca is for a DNS monitor and DNS Monitor connects to custom name server for querying
				String server = Util.getProperty(monitorConfig, "server", null);
				if(server != null){
					if(customNameServers == null){
						customNameServers = new LinkedList<CustomNameServerResolvingConfig>();
					}
					// The DNS monitor's own lookup type is used here, defaulting to Type.A when
					// "lookupt" is missing or invalid.
					int type = Util.parseInt(Util.getProperty(monitorConfig, "lookupt", null), Type.A);
					String transProtocol = Util.getProperty(monitorConfig, "protocol", "U");
					PacketStrategy pacStrategy = PacketStrategy.UDP;
					if(transProtocol.equals("T") || transProtocol.equals("1")){
						pacStrategy = PacketStrategy.TCP;
					}
					CustomNameServerResolvingConfig customNSConfig = new CustomNameServerResolvingConfig(server, Util.getProperty(monitorConfig, "a", null), type);
					customNSConfig.setPacketStrategy(pacStrategy);
					customNameServers.add(customNSConfig);
				}
			}
			EUMLog.log(moduleName,this.monitorId+"("+this.locid+") : DNS-RCA : Domain="+domainName);
			DNSAnalyser analyser = null;
			try{
				try{
					// An invalid lookup type makes the analyser fall back to A records instead of
					// skipping DNS.
					analyser = new DNSAnalyser(domainName, lookupType);
				}catch(InvalidTypeException e){
					EUMLog.log(moduleName," DNS-RCA : Invalid Lookup type, Hence A will be used. : "+e);
					analyser = new DNSAnalyser(domainName, Type.A);
				}
				if(customNameServers != null){
					analyser.setCustomNameServers(customNameServers.toArray(new CustomNameServerResolvingConfig[customNameServers.size()]));
				}
				// Every tried IP is passed for reverse lookup, including a plain domain name when
				// no IPs were supplied.
				analyser.setReverseLookupIp(this.triedIps.toArray(new String[this.triedIps.size()]));
				// "PD" differs from "D" only by also resolving through public resolvers.
				boolean resolveByPublicResolvers = rcaActions.contains("PD");
				analyser.setResolveByPublicResolvers(resolveByPublicResolvers);
				objToReturn.put("DNS", analyser.analyse());
			}catch(InvalidParameterException e){
				EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" InvalidParameterException in RCA-DNS. so skipping DNS===>"+e.getMessage());
			}catch(Exception e){
				EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" Exception in RCA-DNS===>"+Util.getStackTrace(e));
			}
		}
			// Elapsed time is measured from method entry, so it covers all actions and the DNS
			// analysis.
			if((System.currentTimeMillis() - startTime) > THREE_MINUTES_IN_MILLIS){
				AppLogEvents.addEvent("RCA", "For "+this.monitorId+" "+this.collectionTime+" "+locid+" with time taken of "+(System.currentTimeMillis()-startTime));
			}
			if(objToReturn.length() >0){
				// The temp-file path is used only with a non-empty monitor type, a locid other
				// than "15", and no anomaly RCA. Every other case posts objToReturn straight away
				// with rcaAttributes.
				if(monitorType!=null && !monitorType.isEmpty() && !(String.valueOf(locid).equals("15")) && !isAnomalyRCA){
					try{
						// The name matches the one postRCAtoDFS builds from trCollTime. Example:
						// monitor 123, location 7, time 1700 gives temp/RCA_123_7_1700.json under
						// eum.home, which a later call with null data can read back.
						String fileName = System.getProperty("eum.home") + File.separator + "temp" + File.separator+"RCA_"+monitorId+"_"+locid+"_"+collectionTime+".json";
						if(EUMSecurityUtil.isValidFilePath(fileName)){
							File file = new File(fileName);
							EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + this.collectionTime+" FIle name is "+fileName+" , and file exists? "+new File(fileName).exists());
							// For SMTP with no existing file, only obj is posted, which is the
							// entry of the last IP processed, and the method returns without
							// writing the file.
							if((this.monitorType.equals("SMTP"))&&(!file.exists())){
								return postRCAtoDFS(this.monitorId, this.collectionTime, this.collectionTime, locid, null, apiKey, this.postUrl, obj.toString(),remoteAgent, clusterName);
							}else if(!file.exists()){
								file.createNewFile();
							}
							// FileWriter without append replaces any earlier content for the same
							// monitor, location and time.
							FileWriter fw = new FileWriter(file.getAbsoluteFile());
				            BufferedWriter bw = new BufferedWriter(fw);
							try{
								bw.write(objToReturn.toString());
							}finally{
								bw.close();
							}
							if(this.printLogs){
								// The backup directory is created on demand; mkdir creates only
								// the last level.
								File directory = new File(System.getProperty("eum.home") + File.separator + "htmlResponseTemp");
								if(!directory.exists()){
									directory.mkdir();
								}
								String rcaBackUP = System.getProperty("eum.home") + File.separator + "htmlResponseTemp" + File.separator+"RCA_"+monitorId+"_"+locid+"_"+collectionTime+".json";
								if(EUMSecurityUtil.isValidFilePath(rcaBackUP)) {
									File rcaFile = new File(rcaBackUP);
									FileUtils.copyFile(file, rcaFile);
								}
							}
						}
					}catch (IOException ioe) {
						EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" :Exception while writing RCA jsonObj := "+Util.getStackTrace(ioe));
					}
					// On the file path the caller receives only this map; the JSON itself stays on
					// disk for postRCAtoDFS.
					return getReponseInMap(this.xmlResp);
				}else{
					return postRCAtoDFS(this.monitorId, this.collectionTime, this.collectionTime, locid, null, apiKey, this.postUrl, objToReturn.toString(),remoteAgent, this.rcaAttributes, this.actualMonitorType, this.clusterName);
				}
			}

		} catch (Exception e) {
			// Any uncaught failure, such as an exception in the MTR branch, ends here and the
			// method falls through to return null.
			EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" :Exception while storeRCAResponseInDFS := "+Util.getStackTrace(e));
		} finally{
			EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" : Finally Block");
			try{
				if(this.con != null)
					this.con.shutdown("default");
			}catch(Exception e){
				EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" :Exception while Closing Connection. Exp="+Util.getStackTrace(e));
			}
		}
		EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" : FINISHED");
		return null;
	}
	
	/**
	 * Ten-argument variant: always sends a TTL of 24 and no monitor type fields. The JSON comes
	 * from dataObj, or from the temp file named with trCollTime when dataObj is null. Remote
	 * agents post it as multipart form data. Otherwise the user is looked up from the API key
	 * through reflection, the JSON is stored in DFS and recorded with updateRCA. The return value
	 * is a map holding the server's XML reply, or null when DFS gave no response.
	 */
	public static HashMap postRCAtoDFS(String rcaMonId,String rcaCollTime,String trCollTime,String rcaLocId,String rcaLocIP,String rcaAPIKey,String rcaPostUrl,String dataObj, boolean remoteAgent, String clusterName){
		// Only the first three characters of the API key are logged, followed by "***".
		EUMLog.log("RCADC",rcaMonId + " :Going to save new RCAResponse to DFS with apiKey="+((rcaAPIKey!=null && rcaAPIKey.length() >= 3)? (rcaAPIKey.substring(0, 3)+"***") : rcaAPIKey)+", monitorid="+ rcaMonId +" rcaLocId="+rcaLocId+", rcaCollTime="+rcaCollTime+", trCollTime="+trCollTime);
		String dfsBlockId = null;
		String dfsFilePath = null;
		HttpClientInterface rcaCon = null;
		String rcaXmlResp = null;
		String jsonObj = "";
		// Built from trCollTime so it finds the file that startDatacollection wrote for that
		// collection time.
		String fileName = System.getProperty("eum.home") + File.separator + "temp" + File.separator+"RCA_"+rcaMonId+"_"+rcaLocId+"_"+trCollTime+".json";
		if(rcaLocIP == null)
			rcaLocIP = "";
		if(dataObj == null){
			if(EUMSecurityUtil.isValidFilePath(fileName)){
				File f = new File(fileName);
				// A missing file leaves jsonObj empty, which leads to the failed DFSR reply
				// further down.
				if(!f.exists() || f.isDirectory()){
					EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :RCA is not returned as the file is deleted/missing, fileName "+fileName);
				}
				else{
				    BufferedReader br = null;
					 try {
						 	br = new BufferedReader(new FileReader(fileName));
					        String sCurrentLine;
					        while ((sCurrentLine = br.readLine()) != null) {
					        	// Lines are concatenated without separators; the file was written
					        	// as a single toString line.
					        	jsonObj += sCurrentLine;
					        }
						 
					    }catch (IOException ioe) {
					        EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while reading JSON FILE for rca=" + Util.getStackTrace(ioe));
					    }finally{
					    	try{
						    	if(br != null){
						    		br.close();
						    	}
					    	}catch(IOException ex){
					        	EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while closing file for RCA =" + Util.getStackTrace(ex));
					    	}
					    	
					    }
				}
			}
		}else{
			jsonObj = dataObj;
		}
		
		try{
			if(jsonObj != null && !jsonObj.isEmpty()){
				if(remoteAgent){

						// Eight slots: six fixed fields, one of FROM_POLLER or LOCATIONIP, and the
						// TTL, so the array is filled exactly.
						int formElementSize = 8;
						int arrayPointer = 0;
						NVPair[] formelements = new NVPair[formElementSize];
						formelements[arrayPointer++] = new NVPair("APIKEY",rcaAPIKey);
						formelements[arrayPointer++] = new NVPair("MONITORID",""+rcaMonId);
						formelements[arrayPointer++] = new NVPair("COLL_TIME",""+rcaCollTime);
						formelements[arrayPointer++] = new NVPair("LOCATIONID",""+rcaLocId);
						formelements[arrayPointer++] = new NVPair("ISRCA","true");
						formelements[arrayPointer++] = new NVPair("CONTENT",jsonObj);
						// Probes identify themselves with FROM_POLLER; other agents send their
						// location IP instead.
						if(ObjectHolder.isProbe){
							formelements[arrayPointer++] = new NVPair("FROM_POLLER","TRUE");
						}
						else {
							formelements[arrayPointer++] = new NVPair("LOCATIONIP",""+rcaLocIP);	
						}
						formelements[arrayPointer++] = new NVPair("DFS_FILE_TTL", String.valueOf(24));
				
						String idcLocUrl ="https://"+rcaPostUrl+"/app/receivemultipartdata";
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" =========before posting to receive multipart for RCA===========");
						rcaCon = new HttpConnection5(idcLocUrl);
						rcaCon.setSOTimeOut(120);
						rcaCon.setTimeout(30000);
						rcaCon.setContext("default");
						NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
						// The cluster name travels as the "s247cn" header, and an empty string is
						// sent when none was configured.
						NVPair customClusterName= new NVPair("s247cn",clusterName);
						NVPair[] headers = {nocacheNVpair,customClusterName};
						
						EUMLog.log("RCADC","RCA_DC : " + rcaMonId + "_"+ rcaCollTime +" : just before posting -->LocUrl=" +idcLocUrl+", formelements="+formelements+",headers="+headers);
						Response rsp = null;
						rsp = rcaCon.PostMultipart(idcLocUrl, formelements, null, headers);
						if (rsp != null) {
							byte[] wbresponse = rsp.getData();
							if (wbresponse != null) {
								rcaXmlResp = new String(wbresponse);
								EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" : STRNG RESP from ReceiveMultiPartServlet for RCA ="+rcaXmlResp);
								// The temp file is deleted only after a non-null reply body
								// arrives; on any failure it is left in place.
								Util.deleteFile(fileName, Logger.getLogger("RCADC"));
							}
						}
	
	
				} else {
					try{
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Going to save RCAResponse to DFS with apikey="+((rcaAPIKey!=null && rcaAPIKey.length() >= 3)? (rcaAPIKey.substring(0, 3)+"***") : rcaAPIKey)+", monitorid="+ rcaMonId);
						// The Util class is resolved by name at run time; if it cannot be found or
						// invoked, the exception is caught below and logged.
						Class cls = Class.forName("com.adventnet.webmon.view.Util");
						Class[] partypes = { String.class };
						Method meth = cls.getMethod("getUserInfoFromAPIKey", partypes);
						Object[] paramlist = { new String(rcaAPIKey) };
						Properties props = (Properties)meth.invoke(cls.newInstance(), paramlist);
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" RCA DataCollector");
						String userId="";
						String userName="";
						if(props != null)
						{
							// userId stays "" when no properties come back, and converting that to
							// a Long below throws into the catch.
							userId = ((Long)props.get("userId")).toString().trim();
							userName=(String)props.get("userName");
						}
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :FileName before replace "+fileName);
						// The stored file name takes the RCA time instead of the collection time.
						// Example: trCollTime "1000" and rcaCollTime "2000" turn RCA_5_3_1000.json
						// into RCA_5_3_2000.json.
						if(trCollTime != null && !trCollTime.isEmpty() && rcaCollTime != null && !rcaCollTime.isEmpty() && !trCollTime.equals(rcaCollTime)){
							fileName = fileName.replace(trCollTime, rcaCollTime);
						}
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :FileName after replace "+fileName);
						// A non-null result replaces the content with the version that includes
						// the ideal MTR output; null keeps the original.
						String contentWithIdealMtr=Util.setIdealMTROutputInRCA(String.valueOf(rcaMonId), String.valueOf(rcaLocId), rcaLocIP, jsonObj);
						EUMLog.log("RCADC", "RCA_DC contentWithIdealMtr : "+contentWithIdealMtr);
						if(contentWithIdealMtr!=null) {
							jsonObj=contentWithIdealMtr;
						}					
						// The TTL is fixed at 24 in this variant, whatever dfsTtl the run used.
						Hashtable dfsresp = Util.storeFileInDFS(userId, fileName, jsonObj.toString(), 24);
						Object dfsobj=null;
						if(dfsresp != null){
							dfsobj = dfsresp.get("blockID");
							if(jsonObj != null)
								dfsBlockId = dfsobj.toString();
							dfsobj = dfsresp.get("filePath");
							if(jsonObj != null)
								dfsFilePath = dfsobj.toString();
							Class[] paramtypes = { Long.class, long.class, long.class, long.class, String.class, String.class };
							// updateRCA takes a boxed Long for the user and primitive longs for
							// the monitor, location and time, so the parameter types must match
							// exactly for getMethod to find it.
							meth = cls.getMethod("updateRCA", paramtypes);
							Object[] arglist = new Object[6];
							arglist[0] = new Long(userId);
							arglist[1] = new Long(rcaMonId);
							arglist[2] = new Long(rcaLocId);
							arglist[3] = new Long(rcaCollTime);
							arglist[4] = new String(dfsFilePath);
							arglist[5] = new String(dfsBlockId);
							EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" userid:-" + userId + "locid:-" + rcaLocId + "locip:-" + rcaLocIP + "dfsfilepath:-" + dfsFilePath + "dfsblockid:-" + dfsBlockId);
							meth.invoke(cls.newInstance(), arglist);
						}
						else{
							EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" DFS Response is null so no RCA update for the file :- "+fileName);
							// A null DFS response makes the whole method return null rather than a
							// map.
							return null;
						}
					}
					catch(Exception e){
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" Exception while storing RCA files into DFS "+Util.getStackTrace(e));
					}
	
	
				}
				
			}else{
				// Empty content produces a failure DFSR reply with failed_reason "File not stored"
				// instead of a post or store.
				rcaXmlResp = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DFSR mid=\"" + rcaMonId + "\" locIp=\"" + rcaLocIP + "\" locid=\"" + rcaLocId + "\" failed=\"true\" failed_reason=\"File not stored\" >\n</DFSR>";
				EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :RCA is not returned as rca data is empty, fileName "+fileName);
			}


		}catch(Exception e){
			EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while storeRCAResponseInDFS="+Util.getStackTrace(e));
		}
		finally{
			EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" : Finally Block");
			try{
				if(rcaCon != null)
					rcaCon.shutdown("default");
			}catch(Exception e){
				EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while Closing Connection. Exp="+Util.getStackTrace(e));

			}
		}
		// On the local DFS path rcaXmlResp is never set, so the map holds a null "xmlResponse".
		return getReponseInMap(rcaXmlResp);	
	}
	
	/**
	 * Twelve-argument variant. It works like the ten-argument one, but takes the TTL and monitor
	 * type from rcaAttributes, with defaults of 24 and "HOMEPAGE", and sends MT always and
	 * MONITORTYPE when actualMonitorType is non-empty. Empty content only logs and returns a map
	 * with null "xmlResponse".
	 */
	public static HashMap postRCAtoDFS(String rcaMonId,String rcaCollTime,String trCollTime,String rcaLocId,String rcaLocIP,String rcaAPIKey,String rcaPostUrl,String dataObj, boolean remoteAgent, HashMap rcaAttributes, String actualMonitorType, String clusterName){
		EUMLog.log("RCADC",rcaMonId + " :Going to save new RCAResponse to DFS with apiKey="+((rcaAPIKey!=null && rcaAPIKey.length() >= 3)? (rcaAPIKey.substring(0, 3)+"***") : rcaAPIKey)+", monitorid="+ rcaMonId +" rcaLocId="+rcaLocId+", rcaCollTime="+rcaCollTime+", trCollTime="+trCollTime);
		String dfsBlockId = null;
		String monitorType = "HOMEPAGE";
		String dfsTtl = String.valueOf(24);
		// startDatacollection puts both keys, so the defaults apply only to callers that pass a
		// map without them.
		if(rcaAttributes.get("dfsTtl") != null){
			dfsTtl = (String) rcaAttributes.get("dfsTtl");
		}
		if(rcaAttributes.get("mt") != null){
			monitorType = (String) rcaAttributes.get("mt");
		}
		String dfsFilePath = null;
		HttpClientInterface rcaCon = null;
		String rcaXmlResp = null;
		String jsonObj = "";
		String fileName = System.getProperty("eum.home") + File.separator + "temp" + File.separator+"RCA_"+rcaMonId+"_"+rcaLocId+"_"+trCollTime+".json";
		if(rcaLocIP == null)
			rcaLocIP = "";
		if(dataObj == null){
			if(EUMSecurityUtil.isValidFilePath(fileName)){
				File f = new File(fileName);
				if(!f.exists() || f.isDirectory()){
					EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :RCA is not returned as the file is deleted/missing, fileName "+fileName);
				}
				else{
				    BufferedReader br = null;
					 try {
						 	br = new BufferedReader(new FileReader(fileName));
					        String sCurrentLine;
					        while ((sCurrentLine = br.readLine()) != null) {
					        	jsonObj += sCurrentLine;
					        }
						 
					    }catch (IOException ioe) {
					        EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while reading JSON FILE for rca=" + Util.getStackTrace(ioe));
					    }finally{
					    	try{
						    	if(br != null){
						    		br.close();
						    	}
					    	}catch(IOException ex){
					        	EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while closing file for RCA =" + Util.getStackTrace(ex));
					    	}
					    	
					    }
				}
			}
		}else{
			jsonObj = dataObj;
		}
		
		try{
			if(jsonObj != null && !jsonObj.isEmpty()){
				if(remoteAgent){
						// Nine base slots: six fixed fields, FROM_POLLER or LOCATIONIP, TTL and
						// MT. One more slot for MONITORTYPE keeps arrayPointer equal to the array
						// length.
						int formElementSize = 9;
						int arrayPointer = 0;
						// actualMonitorType must be non-null here; startDatacollection passes ""
						// when "amt" is absent.
						if(!actualMonitorType.isEmpty()){
							formElementSize++;
						}
						NVPair[] formelements = new NVPair[formElementSize];
						formelements[arrayPointer++] = new NVPair("APIKEY",rcaAPIKey);
						formelements[arrayPointer++] = new NVPair("MONITORID",""+rcaMonId);
						formelements[arrayPointer++] = new NVPair("COLL_TIME",""+rcaCollTime);
						formelements[arrayPointer++] = new NVPair("LOCATIONID",""+rcaLocId);
						formelements[arrayPointer++] = new NVPair("ISRCA","true");
						formelements[arrayPointer++] = new NVPair("CONTENT",jsonObj);
						if(ObjectHolder.isProbe){
							formelements[arrayPointer++] = new NVPair("FROM_POLLER","TRUE");
						}
						else {
							formelements[arrayPointer++] = new NVPair("LOCATIONIP",""+rcaLocIP);	
						}
						// This carries the run's TTL, for example 1 for anomaly RCA, where the
						// other variant sends a fixed 24.
						formelements[arrayPointer++] = new NVPair("DFS_FILE_TTL", String.valueOf(dfsTtl));
						formelements[arrayPointer++] = new NVPair("MT", monitorType);
						if(!actualMonitorType.isEmpty()){
							formelements[arrayPointer++] = new NVPair("MONITORTYPE", actualMonitorType);
						}
						String idcLocUrl ="https://"+rcaPostUrl+"/app/receivemultipartdata";
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" =========before posting to receive multipart for RCA===========");
						rcaCon = new HttpConnection5(idcLocUrl);
						rcaCon.setSOTimeOut(120);
						rcaCon.setTimeout(30000);
						rcaCon.setContext("default");
						NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
						NVPair customClusterName= new NVPair("s247cn",clusterName);
						NVPair[] headers = {nocacheNVpair,customClusterName};
						EUMLog.log("RCADC","RCA_DC : " + rcaMonId + "_"+ rcaCollTime +" : just before posting -->LocUrl=" +idcLocUrl+", formelements="+formelements+",headers="+headers);
						Response rsp = null;
						rsp = rcaCon.PostMultipart(idcLocUrl, formelements, null, headers);
						if (rsp != null) {
							byte[] wbresponse = rsp.getData();
							if (wbresponse != null) {
								rcaXmlResp = new String(wbresponse);
								EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" : STRNG RESP from ReceiveMultiPartServlet for RCA ="+rcaXmlResp);
								Util.deleteFile(fileName, Logger.getLogger("RCADC"));
							}
						}
				} else {
					try{
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Going to save RCAResponse to DFS with apikey="+((rcaAPIKey!=null && rcaAPIKey.length() >= 3)? (rcaAPIKey.substring(0, 3)+"***") : rcaAPIKey)+", monitorid="+ rcaMonId);
						Class cls = Class.forName("com.adventnet.webmon.view.Util");
						Class[] partypes = { String.class };
						Method meth = cls.getMethod("getUserInfoFromAPIKey", partypes);
						Object[] paramlist = { new String(rcaAPIKey) };
						Properties props = (Properties)meth.invoke(cls.newInstance(), paramlist);
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" RCA DataCollector");
						String userId="";
						String userName="";
						if(props != null)
						{
							userId = ((Long)props.get("userId")).toString().trim();
							userName=(String)props.get("userName");
						}
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :FileName before replace "+fileName);
						if(trCollTime != null && !trCollTime.isEmpty() && rcaCollTime != null && !rcaCollTime.isEmpty() && !trCollTime.equals(rcaCollTime)){
							fileName = fileName.replace(trCollTime, rcaCollTime);
						}
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :FileName after replace "+fileName);
						String contentWithIdealMtr=Util.setIdealMTROutputInRCA(String.valueOf(rcaMonId), String.valueOf(rcaLocId), rcaLocIP, jsonObj);
						EUMLog.log("RCADC", "RCA_DC contentWithIdealMtr : "+contentWithIdealMtr);
						if(contentWithIdealMtr!=null) {
							jsonObj=contentWithIdealMtr;
						}					
						// An unparseable dfsTtl falls back to 24 hours.
						Hashtable dfsresp = Util.storeFileInDFS(userId, fileName, jsonObj.toString(), Util.parseInt(dfsTtl,24));
						Object dfsobj=null;
						if(dfsresp != null){
							dfsobj = dfsresp.get("blockID");
							if(jsonObj != null)
								dfsBlockId = dfsobj.toString();
							dfsobj = dfsresp.get("filePath");
							if(jsonObj != null)
								dfsFilePath = dfsobj.toString();
							Class[] paramtypes = { Long.class, long.class, long.class, long.class, String.class, String.class };
							meth = cls.getMethod("updateRCA", paramtypes);
							Object[] arglist = new Object[6];
							arglist[0] = new Long(userId);
							arglist[1] = new Long(rcaMonId);
							arglist[2] = new Long(rcaLocId);
							arglist[3] = new Long(rcaCollTime);
							arglist[4] = new String(dfsFilePath);
							arglist[5] = new String(dfsBlockId);
							EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" userid:-" + userId + "locid:-" + rcaLocId + "locip:-" + rcaLocIP + "dfsfilepath:-" + dfsFilePath + "dfsblockid:-" + dfsBlockId);
							meth.invoke(cls.newInstance(), arglist);
						}
						else{
							EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" DFS Response is null so no RCA update for the file :- "+fileName);
							return null;
						}
					} catch(Exception e){
						EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" Exception while storing RCA files into DFS "+Util.getStackTrace(e));
					}
				}
			} else{	
				// Unlike the other variant, no failure XML is built here, so the caller receives a
				// null "xmlResponse".
				EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :RCA is not returned as rca data is empty, fileName "+fileName);
			}
		}catch(Exception e){
			EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while storeRCAResponseInDFS="+Util.getStackTrace(e));
		}
		finally{
			EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" : Finally Block");
			try{
				if(rcaCon != null)
					rcaCon.shutdown("default");
			}catch(Exception e){
				EUMLog.log("RCADC","RCA_DC : "+rcaMonId + "_" + rcaCollTime+" :Exception while Closing Connection. Exp="+Util.getStackTrace(e));

			}
		}
		return getReponseInMap(rcaXmlResp);	
	}
	
	/**
	 * Returns how many RCAs are scheduled for the current monitorId and collectionTime;
	 * startDatacollection stops when the count is above two. Local agents ask the Util class
	 * through reflection with a false first argument. Remote agents post an IS_RCA_COUNT_CHECK
	 * form and read the number from the reply. Any failure leaves the count at 0, which lets the
	 * RCA go ahead.
	 */
	public int getRCAScheduledCount(Boolean remoteAgent){
		int rcaCount=0;
		if(!remoteAgent){
			try{
				Class cls = Class.forName("com.adventnet.webmon.view.Util");
				Class[] paramtypes = { Boolean.class, String.class, String.class };
				Method meth = cls.getMethod("getOrUpdateRCACountInMemCache", paramtypes);
				Object[] arglist = new Object[3];
				arglist[0] = false;
				arglist[1] = new String("" + monitorId);
				arglist[2] = new String("" + collectionTime);
				rcaCount=(Integer)meth.invoke(cls.newInstance(), arglist);
				EUMLog.log(moduleName,"RCADC-RCA_DC-checkIfRCARequired rcaCount=" + rcaCount);
			} catch(Exception e){
				EUMLog.log(moduleName,"Exception in RCADC-RCA_DC-checkIfRCARequired : "+monitorId+"_"+collectionTime+" is="+Util.getStackTrace(e));
				e.printStackTrace();
			}
		} else{
			HttpClientInterface con = null;
			try { 
				// Four form fields fill the array exactly; apiKey, postUrl and clusterName must
				// already be set from the config.
				int formElementSize = 4;
				int arrayPointer = 0;
				NVPair[] formelements = new NVPair[formElementSize];
				formelements[arrayPointer++] = new NVPair("MONITORID",""+monitorId);
				formelements[arrayPointer++] = new NVPair("COLL_TIME",""+collectionTime);
				formelements[arrayPointer++] = new NVPair("IS_RCA_COUNT_CHECK","true");
				formelements[arrayPointer++] = new NVPair("APIKEY",apiKey);
				String idcLocUrl ="https://"+postUrl+"/app/receivemultipartdata";
				EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime+" =========before posting to receive multipart for IS_RCA_COUNT_CHECK===========");
				con = new HttpConnection5(idcLocUrl);
				con.setSOTimeOut(120);
				con.setTimeout(30000);
				con.setContext("default");
				NVPair nocacheNVpair = new NVPair("Pragma", "no-cache");
				NVPair customClusterName= new NVPair("s247cn",clusterName);
				NVPair[] headers = {nocacheNVpair,customClusterName};
				EUMLog.log(moduleName,"RCA_DC : " + monitorId + "_"+ collectionTime +" : just before posting -->LocUrl=" +idcLocUrl+", formelements="+formelements+",headers="+headers);
				Response rsp = null;
				rsp = con.PostMultipart(idcLocUrl, formelements, null, headers);
				if (rsp != null) {
					byte[] wbresponse = rsp.getData();
					if (wbresponse != null) {
						String resp = new String(wbresponse);
						EUMLog.log(moduleName,"RCA_DC : "+monitorId + "_" + collectionTime+" : STRNG RESP from ReceiveMultiPartServlet for IS_RCA_COUNT_CHECK ="+resp);
						// Everything after "RCA_COUNT=" is parsed. Example: "RCA_COUNT=3" gives
						// beginIndex 10 and count 3. Without the marker, indexOf returns -1, the
						// substring starts at index 9, and Util.parseInt falls back to 0 for
						// non-numeric text.
						int beginIndex = resp.indexOf("RCA_COUNT=")+"RCA_COUNT=".length();
						String rcaCountStr = resp.substring(beginIndex);
						rcaCount = Util.parseInt(rcaCountStr,0);
					}
				}
			} catch(Exception e){
				EUMLog.log(moduleName,"RCA_DC IS_RCA_COUNT_CHECK : "+monitorId + "_" + collectionTime+" :Exception while IS_RCA_COUNT_CHECK="+Util.getStackTrace(e));
			} finally {
				try{
					if(con != null)
						con.shutdown("default");
				}catch(Exception e){}
			}
		}	
		return rcaCount;
	}

	/**
	 * Reads one attribute from the root of the last stored sub-collector response. It returns null
	 * when there is no response or when the attribute lookup throws.
	 */
	public String parseXmlResponse(String attribute){
		
		try {
			if( response == null ) return null;
			final XMLNode node = getRootXMLNode(response);
			try {
				return (String) node.getAttribute(attribute);
			} catch(Exception e) {
				EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" :Exception while parsing RCA response. Exp="+Util.getStackTrace(e));

				return null;
			}
		} catch (Exception e) {
			EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" :Exception while parsing RCA response. Exp="+Util.getStackTrace(e));
		}
		
		return null;
	}

	/**
	 * Drops any text in front of the XML declaration before parsing. Example: "noise<?xml
	 * ...?><r/>" is cut to start at "<?xml". Input without a declaration is parsed as is, and any
	 * failure, including a null argument, yields null.
	 */
	public XMLNode getRootXMLNode(String xmlResponse) {
		
		try{
			if( ! xmlResponse.startsWith("<?xml" )) {
				final int index = xmlResponse.indexOf("<?xml");
				if(index != -1) {
					xmlResponse = xmlResponse.substring(index);
				}
			}
			// getBytes uses the platform default charset, so non-ASCII attribute values depend on
			// it.
			final SecureXMLDataReader x = new SecureXMLDataReader(new ByteArrayInputStream(xmlResponse.getBytes()));
			return x.getRootNode();
		}catch (Exception e) {
			EUMLog.log(moduleName,"RCA_DC : "+this.monitorId + "_" + collectionTime+" :Exception while parsing RCA response. Exp="+Util.getStackTrace(e));

			return null;
		}
	}
	
	/**
	 * Every collector result in this class uses this single-key map shape, with "xmlResponse"
	 * possibly null.
	 */
	private static HashMap getReponseInMap(String xmlResp){
		 HashMap dcResults = new HashMap();
		 dcResults.put("xmlResponse",xmlResp);
		 return dcResults;
	}

	/**
	 * Runs the given command through CmdExecutor tagged with the monitor id, and returns its
	 * formatted output, or null when there is none.
	 */
	private String getCmdExecutorOutput(String[] params){		
		CmdExecutor cmdExe = new CmdExecutor(params, true, this.monitorId);
        CMDProcess cmdProcess = cmdExe.executeTask();
        String sb = cmdProcess.getFormattedOutput();
        if(sb != null){
			return sb.toString();
        }
        return null;
	}
}
