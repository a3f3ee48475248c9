package com.calvodex.eum.mtr.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.mtr.util.MTRParser;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs "mtr --report" to the host in "a" and returns the report (lines joined by <BR>) with the
 * net-path nodes parsed from it, for the async MTR task and the RCA "M" action.
 */
public class MTRDataCollector implements DataCollectorInterface {

	String module = "COMMONDC";
	private Logger logger = Logger.getLogger(module);

	private static final String OUTPUT_DELIMITER = "<BR>";
	// 10 report cycles of one second each, plus name resolution, well within this limit
	private static final long MTR_TIMEOUT = 120000L;

	private String domainName = "";
	private String mtrId = "0";
	private String locationId = "0";
	private String mtrOutput = "";
	private String mtrDetails = "";
	private int errorcode = 0;
	private int availability = 1;
	private String packetCount = "10";
	private long collectionTime = 0;
	private boolean useIPv6 = false;

	// masking of private IPs is done by default, "maskPvtIps"=false disables it
	private boolean maskPrivateIps = true;

	@Override
	@SuppressWarnings("rawtypes")
	public HashMap startDatacollection(Hashtable monitorConfig) {
		collectionTime = System.currentTimeMillis();
		try {
			this.setConfDetails(monitorConfig);
		} catch (InvalidParameterException e) {
			this.availability = 0;
			errorcode = Constants.DC_INVALID_HOSTNAME_OR_IP;
			return getReponseInMap();
		}
		if (!Util.isWindows()) {
			String command = "mtr -r -w -c " + packetCount + (useIPv6 ? " -6 " : " ") + domainName;
			String output = Util.getRunTimeOutput(command, MTR_TIMEOUT, logger);
			if (output != null && output.contains("Start:")) {
				if (maskPrivateIps) {
					output = excludeInternalHops(output);
				}
				StringBuilder sb = new StringBuilder();
				for (String line : output.split("\n")) {
					if (!line.trim().isEmpty()) {
						sb.append(line.trim()).append(OUTPUT_DELIMITER);
					}
				}
				mtrOutput = sb.toString();
				mtrDetails = parseMtrOutput();
				if (!MTRParser.isDestinationReachable(mtrOutput, OUTPUT_DELIMITER)) {
					availability = 0;
				}
			} else {
				EUMLog.log(module, "MTRId - " + mtrId + ". No mtr report for " + domainName + " : " + output);
				availability = 0;
				errorcode = Constants.DC_LOCATION_DOWN;
			}
		} else {
			EUMLog.log(module, "MTRId - " + mtrId + ". MTR not handled for OS \"" + System.getProperty("os.name") + "\"");
			availability = 0;
			errorcode = Constants.DC_LOCATION_DOWN;
		}
		return getReponseInMap();
	}

	private void setConfDetails(Hashtable config) throws InvalidParameterException {
		mtrId = (String) config.get("mid");
		locationId = Util.getProperty(config, "locid", locationId);
		domainName = Util.getProperty(config, "a", domainName);
		// The host goes onto a command line, so it is checked first; a mismatch becomes 8004.
		if (!Util.REGEX_HOSTNAME_OR_IP_ADDRESSES.matcher(domainName).matches()) {
			throw new InvalidParameterException("CustomException. Invalid domain : " + domainName);
		}
		packetCount = String.valueOf(Util.parseInt(Util.getProperty(config, "packetcount", packetCount), 10));
		useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
		maskPrivateIps = Util.getBooleanValue(Util.getProperty(config, "maskPvtIps", String.valueOf(maskPrivateIps)), maskPrivateIps);
	}

	/**
	 * The net-path nodes of this run as JSON text; empty when the report can't be parsed.
	 */
	private String parseMtrOutput() {
		try {
			HashMap<String, Object> parseConfig = new HashMap<String, Object>();
			parseConfig.put("mtrOutput", mtrOutput);
			parseConfig.put("locationName", ServerAgentConstants.getHostName());
			parseConfig.put("locationId", locationId);
			parseConfig.put("locationIP", ServerAgentConstants.getLocalIpAddr());
			try {
				parseConfig.put("targetIP", InetAddress.getByName(domainName).getHostAddress());
			} catch (Exception e) {
				EUMLog.log(module, "MTRId - " + mtrId + ". Unable to resolve " + domainName + " : " + e.getMessage());
			}
			MTRParser parser = new MTRParser(parseConfig);
			return new JSONObject(parser.getParsedOutput()).toString();
		} catch (Exception e) {
			EUMLog.log(module, "MTRId - " + mtrId + ". Exception while parsing mtr output : " + Util.getStackTrace(e));
			return "";
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HashMap getReponseInMap() {
		HashMap dcResults = new HashMap();
		dcResults.put("availability", availability);
		dcResults.put("errorCode", errorcode);
		dcResults.put("ct", String.valueOf(collectionTime));
		dcResults.put("xmlResponse", getResponseInXml());
		return dcResults;
	}

	/**
	 * Replaces private range IPv4 addresses with "Internal".
	 */
	private String excludeInternalHops(String op) {
		String[] patterns = {
				"\\b192\\.168\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b", //192.168.x.x
				"\\b172\\.(1[6-9]|2[0-9]|3[0-1])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b", //172.16.x.x to 172.31.x.x
				"\\b10\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\.([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5])\\b" //10.x.x.x
		};
		for (String p : patterns) {
			Matcher m = Pattern.compile(p).matcher(op);
			op = m.replaceAll("Internal");
		}
		return op;
	}

	public String getResponseInXml() {
		String xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC "
				+ "mid=\"" + Util.escapeXML(String.valueOf(mtrId)) + "\" "
				+ "availability=\"" + availability + "\" "
				+ "error_code=\"" + errorcode + "\" "
				+ "location_Id=\"" + Util.escapeXML(String.valueOf(locationId)) + "\" "
				+ "ct=\"" + collectionTime + "\" "
				+ "mtrDetails=\"" + Util.escapeXML(mtrDetails) + "\" "
				+ "mtrOutput=\"" + Util.escapeXML(mtrOutput) + "\" "
				+ ">\n</DC>";
		EUMLog.log(module, "MTRId - " + mtrId + ". XML Response from Loc(" + locationId + ") : " + xmlResponse);
		return xmlResponse;
	}
}
