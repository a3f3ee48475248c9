/*
 * Runs one ISP monitor check and returns it as XML in a HashMap under "xmlResponse".
 * getTraceRouteConfig runs first because it fills mid, ipType and useIPV6, which later steps read.
 * The host is then optionally narrowed to a public address of the chosen IP family, traced
 * (retried once on empty output), pinged for jitter and packet loss, and each hop address is
 * looked up over a whois socket. Everything lands in an ISPDCBean that ISPDataFormatter turns into
 * XML. An uncaught exception instead yields STATUS FAILED with the message and the exception.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.isp.models.Hop;
import com.calvodex.eum.isp.models.ISPDCBean;
import com.calvodex.eum.isp.models.Probe;
import com.calvodex.eum.isp.models.ProtocolType;
import com.calvodex.eum.isp.models.Traceroute;
import com.calvodex.eum.isp.utilities.AbstractTraceRouteOutputParser;
import com.calvodex.eum.isp.utilities.JitterDataCollectorFactory;
import com.calvodex.eum.isp.utilities.PingOutputParser;
import com.calvodex.eum.isp.utilities.TraceRouteOutputParserFactory;
import com.calvodex.eum.util.AppLogEvents;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.GenericUtils;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * monitor type ISP datacollector class
 * 
 *
 */
public class ISPDataCollector implements DiscoveryInterface {

	/**
	 * Set to true by discover and never reset, so later collections on the same instance are also
	 * reported as discovery.
	 */
	private boolean isDiscovery = Boolean.FALSE;

	private int availability = 1; // by default

	/**
	 * Filled from config "mid" in getTraceRouteConfig and used as the prefix of log messages.
	 */
	private String mid;

	private String logModule = "COMMONDC";

	/**
	 * True only when config "log" parses to 1; gates printLog and is also passed into the
	 * traceroute config.
	 */
	private boolean printLog = Boolean.FALSE;

	// IP type used by this monitor: 0 for IPv4, 1 for IPv6, -1 if not configured
	private int ipType = -1;

	/**
	 * Overwritten only when config has "use_ipv6", so a missing key keeps the value left by an
	 * earlier call on this instance.
	 */
	private boolean useIPV6 = false;

	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {

		HashMap map = new HashMap();
		ISPDCBean dcBean = new ISPDCBean();
		try {

			// DC start time. Used to calculate time taken for executing the DC
			long startTime = System.currentTimeMillis();
			// Trace Route - Jitter or Packet Loss - ASN details
			printLog = Util.parseInt(Util.getProperty(config, "log", null), 0) == 1;
			// get probe traceroute config
			DCTraceRouteConfig tracerouteConfig = getTraceRouteConfig(config);

			// Without private IP restriction the configured hostname itself is traced; with it, a
			// resolved public address replaces it.
			String publicIPAddress = tracerouteConfig.getAddress();

			if(tracerouteConfig.getRestrictPrivateIP()){
				try{
				//getting the public IP here
				List<String> publicIPAddresses = getPublicIP(tracerouteConfig.getAddress());
				// An empty list means every resolved address was private: the check is marked down
				// and the null address skips traceroute, but the bean is still formatted and
				// returned.
				if (publicIPAddresses.size() == 0) {
					publicIPAddress = null;
					dcBean.setAvailability(0);
					dcBean.setError_code(Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED);
					AppLogEvents.addEvent("UncaughtEx",
							"Exception Occured other than Private IP case: caused by ISP " + mid + " monitor type PING");
					printLog("DC aborted due to restricted IP address Range");
				} else {
					// When use_ipv6 was never configured, ipType is -1 and no address matches, so
					// this path ends in DC_UNKOWNHOST_ERR.
					publicIPAddress = getIPAddressByType(publicIPAddresses);
					if(publicIPAddress ==  null){
						dcBean.setAvailability(0);
						if(ipType == 1) {
							dcBean.setError_code(Constants.DC_NOT_AN_IPV6_DOMAIN);
						} else {
							dcBean.setError_code(Constants.DC_UNKOWNHOST_ERR);
						}
						AppLogEvents.addEvent("UncaughtEx",
								"Exception Occured due to unresolved IP " + mid + " monitor type PING");
					} else {
						// Puts the literal IP in the config so traceroute and ping both target the
						// same public address.
						tracerouteConfig.setAddress(publicIPAddress);
					}
				}
				} catch(UnknownHostException e){
					// Also reached when getPublicIP resolves no addresses; the host is reported as
					// up, with a traceroute parsed from synthetic "name or service not known"
					// output.
					handlingUnknownException(dcBean, tracerouteConfig.getAddress());
					EUMLog.log("Unknownhostexception occurred in ISPDatacollector- StartDataCollection");
					publicIPAddress = null;
				}
			}
			if(publicIPAddress != null && !publicIPAddress.isEmpty()){
		    	EUMLog.log(logModule, this.mid + ":Initiating traceroute");
				// Get the traceroute data collector
				AbstractTraceRouteCollector trCollector = TraceRouteCollectorFactory.getCollector(tracerouteConfig);
				trCollector.runTraceRoute();
				// Get traceroute output
				String dcResponse = trCollector.getTraceRouteOutput();
				EUMLog.log(logModule, mid + ": traceroute complete");
				printLog("Traceroute Response : " + dcResponse);
				// retry logic for empty traceroute
				if (isEmptyResponse(dcResponse)) {
					trCollector.runTraceRoute();
					dcResponse = trCollector.getTraceRouteOutput();
					printLog("Retry response : "+dcResponse);
				}
				// Get Parser
				AbstractTraceRouteOutputParser parser = TraceRouteOutputParserFactory.getParser(dcResponse);
				// May yield null; that case is handled at the availability check below.
				Traceroute traceroute = parser.constructTraceRoute();
			
				// JITTER CALCULATION

				try {
					// Failures in this block are only logged; the bean then carries no jitter or
					// packet loss and the check continues.
					EUMLog.log(logModule, mid + ": Initiating Ping datacollection for jitter");
					AbstractJitterDataCollector jitterDC = JitterDataCollectorFactory.getDataCollector(tracerouteConfig);
					jitterDC.runPing();
					// Get Ping output
					String pingOutput = jitterDC.getPingOutput();
					EUMLog.log(logModule, mid + ": Ping DC Complete for jitter");
					printLog("Ping output for Jitter calculation :" + pingOutput);
					// Get the parser
					PingOutputParser pingParser = new PingOutputParser(pingOutput);
					Double jitter = pingParser.getJitterValue();
					// -1.0 is kept when packet-loss parsing throws, while jitter is still set.
					Double packetLoss = -1.0;
					try {
						packetLoss = pingParser.getPacketLossValue();
					} catch (Exception e) {
						EUMLog.log(logModule, "Exception in getting Packet loss data :" + Util.getStackTrace(e));
					}
					dcBean.setJitter(jitter);
					dcBean.setPacketLoss(packetLoss);
				} catch (Exception e) {
					EUMLog.log(logModule, "Exception in Jitter data collector :" + Util.getStackTrace(e));
				}

				JSONObject asnDetails = new JSONObject();
				// Availability check
				if (traceroute != null) {
					// setASNDETAILS to traceroute object
					if (!trCollector.isASNFailedProbe()) {
						try {
							EUMLog.log(logModule, mid + ": Getting ASN Details");
							for (Hop hop : traceroute.getHops()) {
								for (Probe probe : hop.getProbes()) {
									// Skips null addresses and already-queried ones, so each
									// distinct hop IP costs one whois connection.
									if(probe.getIpAddress() != null && !asnDetails.has(probe.getIpAddress())){
										// getASNDetails returns null on failure; org.json drops
										// the key for a null value, so a failed address may be
										// queried again if it appears later.
										asnDetails.put(probe.getIpAddress(),getASNDetails(probe.getIpAddress()));
									}
								}
							}
							EUMLog.log(logModule, mid + ": ASN Details obtained");
							// Any exception in the loop skips this, leaving the traceroute without
							// ASN details.
							traceroute.setAsnDetails(asnDetails);
						} catch (Exception e) {
							EUMLog.log(logModule, "Exception in setting ASN Details :" + Util.getStackTrace(e));
						}
					}
					// Up whenever a traceroute was parsed, regardless of jitter or ASN outcomes.
					dcBean.setAvailability(1);
					dcBean.setTraceroute(traceroute);
				} else {
					// create traceroute failed availability as down
					if (ObjectHolder.isProbe()) {
						dcBean.setAvailability(0);
						// -1 means no traceroute package problem is known, so the generic
						// DC_TRACEROUTE_NOT_AVAILABLE is used.
						int errorCode=checkTracerouteCmdAvailability(config);
						if(errorCode!=-1){
							dcBean.setError_code(errorCode);
						}
						else
						{
							dcBean.setError_code(Constants.DC_TRACEROUTE_NOT_AVAILABLE);
						}
						EUMLog.log(logModule, "EMPTY TRACEROUTE");
					} else {
						dcBean.setAvailability(0);
						dcBean.setError_code(Constants.DC_LOCATION_DOWN);
						AppLogEvents.addEvent("ISP-DC", mid + " ISP_EMPTY_TRACEROUTE_EXECUTION");
					}
				}
			}

			// Whole seconds by integer division, e.g. 12,900 ms gives 12.
			long dcTime = (System.currentTimeMillis() - startTime) / 1000L;
			/*
			 * Collection time from the poller when running as a probe, else from the config.
			 */
			Long collectionTime = ObjectHolder.isProbe() ? OnPremisePollerUtil.getPollerSynchronizedCurrentTime().longValue() : Long.parseLong(config.get("ct").toString());
			dcBean.setCt(collectionTime);
			dcBean.setDiscovery(this.isDiscovery);
			dcBean.setLocid(config.get("locid").toString());
			dcBean.setMid(config.get("mid").toString());
			dcBean.setMt("ISP");
			dcBean.setDcTime(dcTime);

			ISPDataFormatter formatter = new ISPDataFormatter();
			formatter.format(dcBean);
			String xmlResponse = formatter.getXMLString();
			printLog("xmlResponse : " + xmlResponse);
			Properties resultProp = new Properties();
			resultProp.put("xmlResponse", xmlResponse);
			// Becomes the returned map; no STATUS key is set on success.
			map.putAll(resultProp);

		} catch (Exception e) {
			// The map holds only these keys here, since any resultProp content is not yet added
			// when the exception is thrown.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);
			EUMLog.log(logModule, "Exception in data collection :" + Util.getStackTrace(e));
		}

		return map;
	}

	/* based on the IPtype will return the address
	 * since we used only one entry of address list will return the first matching address.*/
	private String getIPAddressByType(List<String> publicIPAddresses) {
		// Keeps resolver order and returns the first address of the configured family, or null
		// when none matches.
		for(int i=0;i<publicIPAddresses.size();i++){
			String address = publicIPAddresses.get(i);
			if(ipType == 0 && Util.isIPV4Address(address)){
				printLog("IPV4 Address used after Private IP Restriction is " + address);
				return address;
			}
			if(ipType == 1 && Util.isIPV6Address(address)){
				printLog("IPV6 Address used after Private IP Restriction is " + address);
				return address;
			}
		}
		return null;
	}

	private void handlingUnknownException(ISPDCBean dcBean, String address) {
		String dcResponse = address + ": name or service not known";
		AbstractTraceRouteOutputParser parser = TraceRouteOutputParserFactory.getParser(dcResponse);
		Traceroute traceroute = parser.constructTraceRoute();
		dcBean.setAvailability(1);
		dcBean.setTraceroute(traceroute);
	}
	private boolean isEmptyResponse(String dcResponse) {
		// Newlines are removed before trimming, e.g. "\n \n" counts as empty.
		String response = dcResponse.replaceAll("\n", "");
		if (response.trim().equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Create and return {@link DCTraceRouteConfig}
	 * 
	 * @param config
	 * @return
	 */
	private DCTraceRouteConfig getTraceRouteConfig(Hashtable config) {
		// Defaults used when config lacks "port" or "timeout".
		int port = 443;
		int timeout = 30;
		boolean restrictPrivateIP = true;
		mid = config.get("mid").toString();
		String hostname = config.get("hostname").toString();
		int protocol = Integer.parseInt(config.get("protocol").toString());
		if (config.containsKey("port")) {
			port = Integer.parseInt(config.get("port").toString());
		}
		if (config.containsKey("timeout")) {
			timeout = Integer.parseInt(config.get("timeout").toString());
		}
		
		if(config.containsKey("use_ipv6") ) {
			useIPV6 = Boolean.parseBoolean(config.get("use_ipv6").toString());
			// 1 for IPv6, 0 for IPv4; stays -1 when "use_ipv6" is absent.
			ipType = useIPV6 ? 1 : 0;
		}

		if(config.containsKey("restrictPrivateIP")){
			// Restriction defaults to on, both when the key is absent and, via the fallback
			// argument, when its value cannot be parsed.
			restrictPrivateIP = Util.getBooleanValue(config.get("restrictPrivateIP").toString(), true);
		}
		
		DCTraceRouteConfig dcTraceRouteConfig = new DCTraceRouteConfig(mid, hostname, port, timeout, ProtocolType.getProtocolType(protocol),
				useIPV6, printLog,restrictPrivateIP);

		if (config.containsKey("max_hop")) {
			// An unparsable "max_hop" keeps the config's existing default hop count.
			dcTraceRouteConfig
					.setMaxHopCount(Util.parseInt(String.valueOf(config.get("max_hop")), dcTraceRouteConfig.getMaxHopCount()));
		}

		return dcTraceRouteConfig;
	}

	/**
	 * Get ASN details for given ip
	 * 
	 * @param ipaddress
	 * @return
	 */
	private JSONObject getASNDetails(String ipaddress) {
		Socket socket = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			String asnResult = "";
			socket = new Socket();
			// Connect and read both time out after 7.5 s; the "-v -n" query is sent and the reply
			// read until the server closes the connection.
			socket.connect(new InetSocketAddress("whois.cymru.com", 43), 7500);
			socket.setSoTimeout(7500);

			os = socket.getOutputStream();
			String command = "-v -n " + ipaddress + "\r\n";
			os.write(command.getBytes());
			os.flush();

			is = socket.getInputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				// Decodes with the platform default charset, chunk by chunk.
				asnResult += new String(buffer, 0, len);
			}

			// Any exception yields null, and the streams and socket are still closed in the
			// finally block.
			return processASNDetails(asnResult);
		} catch (Exception e) {
			EUMLog.log(logModule, "Exception in getASNDetails:- " + ipaddress + " :" + Util.getStackTrace(e));
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * process ASN Details
	 * 
	 * @param result
	 * @return
	 */
	private JSONObject processASNDetails(String result) {
		JSONObject asTbl = new JSONObject();
		try {
			StringTokenizer lines = new StringTokenizer(result, "\n");
			int line_number = 0;
			List keywords = new ArrayList();
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken();
				line = line.trim();

				// Stops after reading the header and one data line.
				if (++line_number > 2) {
					break;
				}
				StringTokenizer tok = new StringTokenizer(line, "|");

				int token_number = 0;
				while (tok.hasMoreTokens()) {
					String token = tok.nextToken();
					token = token.trim();
					if (line_number == 1) {
						keywords.add(token.toLowerCase());
					} else {
						if (token_number >= keywords.size()) {
							break;
						}
						String kw = (String) keywords.get(token_number);
						if (kw != null && token != null) {
							asTbl.put(kw, token);
						}
					}

					token_number++;
				}
			}
		} catch (Exception e) {
			EUMLog.log(logModule, "Exception in processASNDetails:" + Util.getStackTrace(e));
		}
		return asTbl;
	}

	private void printLog(String message) {
		if (printLog) {
			EUMLog.log(logModule, this.mid + ": " + message);
		}
	}
	
	/**
	 * Resolves all addresses for the host and keeps only non-private ones in resolver order; an
	 * empty resolution throws UnknownHostException instead of returning an empty list.
	 */
	public List<String> getPublicIP(String hostName) throws UnknownHostException {
		List<String> publicIPs = new ArrayList<>();
		InetAddress[] inetAllAddressess = GenericUtils.resolveHost(hostName);

		if (inetAllAddressess.length == 0) {
			printLog("Throwing exception as the resolved IP uses ipv6 or ipv4 but doesnot has its respective InetAddress");
			throw new UnknownHostException("Resolved ip is not having its specific type(IPV6 or IPv4) inetaddresses");
		}
		for (int i = 0; i < inetAllAddressess.length; i++) {
			if (!IPChecker.isPrivateIp(inetAllAddressess[i])) {
				String address = inetAllAddressess[i].getHostAddress();
				publicIPs.add(address);
			}
		}
		return publicIPs;
	}

	/**
	 * Caches the traceroute package check in the config table: it reruns only when none was
	 * recorded or more than 21,600,000 ms (6 hours) have passed. A fresh non-(-1) code is stored
	 * and returned; otherwise any stored code is returned, else -1. For example, a not-supported
	 * result at time T is returned again at T+1h without rerunning the command.
	 */
	public int checkTracerouteCmdAvailability(Hashtable config) {
		Long lastCheckedTime = (Long) config.get("traceroutePackageCheckedTime");
		long currentTime = System.currentTimeMillis();
		int errorCode = -1;
		if (lastCheckedTime != null) {
			// re-check the traceroute package at most every 6 hours
			if (currentTime - lastCheckedTime > 21600000L) {
				errorCode = checkTracerouteVersion();
				config.put("traceroutePackageCheckedTime", currentTime);
			}
		} else {
			errorCode = checkTracerouteVersion();
			config.put("traceroutePackageCheckedTime", currentTime);
		}
		if(errorCode!=-1)
		{
			config.put("traceroutePackageErrorCode",errorCode);
		}
		else if(config.containsKey("traceroutePackageErrorCode")){
			return (Integer)config.get("traceroutePackageErrorCode");
		}
		return errorCode;
	}


	/**
	 * Runs "traceroute --version" with stderr merged into stdout. Output containing "Modern
	 * traceroute for Linux" returns -1 (no problem); GNU inetutils output, or output with neither
	 * marker, returns TRACEROUTE_PACKAGE_NOT_SUPPORTED.
	 */
	public int checkTracerouteVersion() {
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("traceroute", "--version");
			processBuilder.redirectErrorStream(true);

			Process process = processBuilder.start();

			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			boolean modernTraceroute = false;
			while ((line = reader.readLine()) != null) {
				if (line.contains("Modern traceroute for Linux")) {
					modernTraceroute = true;
					break;
				}
				if (line.contains("traceroute (GNU inetutils)")) {
					return Constants.TRACEROUTE_PACKAGE_NOT_SUPPORTED;
				}
			}

			process.waitFor();

			if (!modernTraceroute) {
				return Constants.TRACEROUTE_PACKAGE_NOT_SUPPORTED;
			}

		} catch (IOException | InterruptedException e) {
			// A missing binary is recognised only by this message text; other IO or interrupt
			// failures are logged and return -1.
			if (e.getMessage().contains("Cannot run program \"traceroute\"")) {
				return Constants.TRACEOUTE_CMD_NOT_FOUND;
			}
			EUMLog.log(logModule, "Exception while checking traceroute version :" + Util.getStackTrace(e));
			return -1;
		}
		return -1;
	}
}
