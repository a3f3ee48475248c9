package com.calvodex.eum.traceroute.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public class TraceRouteDataCollector implements DiscoveryInterface {

	String module = "COMMONDC";

	private String domainName = "";
	private String traceRouteId = "0";
	private String locationId = "0";
	private String traceRouteOutput = "";
	private int errorcode = 0;
	private int availability = 1;
	private String xmlResponse = null;
	private String probes = "3";
	private String packetSize = "40";
	private long collectionTime = 0;
	private boolean useIPv6 = false;
	private String monType = "";
	private String traceRouteProtocol = "T";
	private int port = -1;

	private String osName = System.getProperty("os.name");
	private String osShortName = osName.toLowerCase().split(" ")[0];
	private boolean useJNI = Util.getBooleanValue(System.getProperty("useJNI"), false);

	// Agent configured value to control masking of private IPs in traceroute
	private boolean maskPrivateIps = true;


	@Override
	@SuppressWarnings("rawtypes")
	public HashMap discover(Hashtable configData) {
		return null;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public HashMap startDatacollection(Hashtable monitorConfig) {
		// Stamped before the config is read, so even the invalid-domain response carries a
		// collection time.
		collectionTime = System.currentTimeMillis();
		try {
			this.setConfDetails(monitorConfig);
		} catch (InvalidParameterException e) {
			this.availability = 0;
			errorcode = Constants.DC_INVALID_HOSTNAME_OR_IP;
			return getReponseInMap();
		}
		// The script runs only when the useJNI system property is on and the OS is not Windows;
		// otherwise the response reports error 5108.
		if(useJNI && !osName.toLowerCase().startsWith("windows")) {
			String scriptPath = System.getProperty("eum.home") + File.separator +
					"site24x7scripts" + File.separator + "executeTraceroute.sh";
			// The script receives probes, host, packet size, protocol and port in this order;
			// "use_ipv6" is added last, and only for IPv6.
			String[] parameters = {scriptPath, String.valueOf(probes), domainName, String.valueOf(packetSize),
					traceRouteProtocol, String.valueOf(port)};
			if(useIPv6) {
				parameters = ArrayUtils.add(parameters, "use_ipv6");
			}
			traceRouteOutput = getCmdExecutorOutput(parameters);
			if(traceRouteOutput != null) {
				// Hops end up separated by <BR>, the marker TracerouteAnalyzer splits on. A null
				// output becomes an empty string.
				traceRouteOutput = traceRouteOutput.replaceAll("\n", "<BR>");
			} else {
				traceRouteOutput = "";
			}
		} else {
			EUMLog.log(module, "TraceRouteId - " + traceRouteId + ". Traceroute not handled for OS \"" + osName + " and JNI=" + useJNI);
			availability = 0;
			errorcode = Constants.DC_LOCATION_DOWN;
		}
		return getReponseInMap();
	}

	/**
	 * Returns the formatted output of the command
	 * @param params	String Array representing command and its parameters
	 * @return			The FormattedOutput of the command, with private IPs masked if enabled.
	 * 					Returns null if there is no output
	 */
	private String getCmdExecutorOutput(String[] params) {
		CmdExecutor cmdExe = new CmdExecutor(params, true, traceRouteId, Boolean.TRUE);
		CMDProcess cmdProcess = cmdExe.executeTask();

		String sb = cmdProcess.getFormattedOutput();
		if(sb != null) {
			if(maskPrivateIps) {
				sb = excludeInternalHops(sb);
			}
			return sb;
		}
		return null;
	}

	private void setConfDetails(Hashtable config) throws InvalidParameterException {
		// A missing "mid" leaves the id null, which the XML and the log render as "null".
		traceRouteId = (String) config.get("mid");
		locationId = Util.getProperty(config, "locid", locationId);
		domainName = Util.getProperty(config, "a", domainName);
		// The host is checked before it can reach the command line. A mismatch becomes error 8004
		// in startDatacollection.
		if(!Util.REGEX_HOSTNAME_OR_IP_ADDRESSES.matcher(domainName).matches()) {
			throw new InvalidParameterException("Site24x7 CustomException. Invalid domain : " + domainName);
		}

		probes = Util.getProperty(config, "probes", probes);
		packetSize = Util.getProperty(config, "packetSize", packetSize);
		useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
		monType = (String) config.get("mt");
		if(config.get("port")!=null){
			port = Integer.parseInt(Util.getProperty(config,"port", String.valueOf(port)));
		}
		traceRouteProtocol = Util.getProperty(config, "protocol", traceRouteProtocol);
		// Without a configured port the protocol is forced to ICMP, whatever protocol was
		// configured.
		if(port == -1) {
			traceRouteProtocol = "I";
		}
		// A value not found in "T|I|U" falls back to TCP.
		if(!"T|I|U".contains(traceRouteProtocol)) {
			traceRouteProtocol = "T";
		}

		// masking of private IPs will be done by default. for disabling it, the below config should be set to "false"
		maskPrivateIps = Util.getBooleanValue(Util.getProperty(config,"maskPvtIps", String.valueOf(maskPrivateIps)), maskPrivateIps);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HashMap getReponseInMap(){
		HashMap dcResults = new HashMap();
		dcResults.put("availability", availability);
		dcResults.put("errorCode", errorcode);
		dcResults.put("xmlResponse", getResponseInXml());
		return dcResults;
	}

	/**
	 * Excludes private range addresses by replacing them with "Internal"
	 * @param op - RCA Traceroute output returned as String
	 * @return - RCA Traceroute output with instances of Private IP addresses replaced with "Internal"
	 */
	private String excludeInternalHops(String op){
		if(op == null){
			return null;
		}
		String[] patterns = {
				"\\b192\\.168\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b", //192.168.x.x
				"\\b172\\.(1[6-9]|2[0-9]|3[0-1])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b", //172.16.x.x to 172.31.x.x
				"\\b10\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b" //10.x.x.x
		};
		for (int i = 0; i < patterns.length; i++) {
			op = this.replacePattern(patterns[i], op, "Internal");
		}
		return op;
	}

	/**
	 * Searches for specified {@code String} pattern within the {@code target} {@code String} and replaces it with the {@code patternReplacement}.
	 * @param p - Regex pattern
	 * @param target - Input to be searched
	 * @param patternReplacement - Replacement for the matched pattern
	 * @return - target String with pattern matched values replaced with patternReplacement
	 */
	private String replacePattern(String p, String target, String patternReplacement) {
		Pattern pattern = Pattern.compile(p);
		Matcher m = pattern.matcher(target);
		try {
			target = m.replaceAll(patternReplacement);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return target;
	}

	public String getResponseInXml() {
		// Text values go in as placeholders and are replaced with XML-escaped values below. ct and
		// port are numbers and are written in directly.
		xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC "
				+ "mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" "
				+ "tracerouteoutput=\"TRACEROUTE_OUTPUT\" "
				+ "error_code=\"ERROR_CODE\" "
				+ "location_Id=\"LOCATION_ID\" "
				+ "ct=\"" + collectionTime + "\" "
				+ "traceRouteProtocol=\"TRACEROUTE_PROTOCOL\" "
				+ "traceRoutePort=\"" + port + "\" "
				+ ">\n</DC>";
		xmlResponse = Util.findReplace(xmlResponse, "URLID_VALUE", Util.escapeXML(String.valueOf(traceRouteId)));
		xmlResponse = Util.findReplace(xmlResponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
		xmlResponse = Util.findReplace(xmlResponse, "TRACEROUTE_OUTPUT", Util.escapeXML(String.valueOf(traceRouteOutput)));
		xmlResponse = Util.findReplace(xmlResponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
		xmlResponse = Util.findReplace(xmlResponse, "LOCATION_ID", Util.escapeXML(String.valueOf(locationId)));
		// Only "T" is reported as TCP; "I" and "U" are both reported as ICMP.
		xmlResponse = Util.findReplace(xmlResponse, "TRACEROUTE_PROTOCOL",
				traceRouteProtocol.equals("T") ? "TCP" : "ICMP");
		EUMLog.log(module, "TraceRouteId - " + traceRouteId+". XML Response from Loc("+locationId+") : "+xmlResponse);
		return xmlResponse;
	}
}
