package com.calvodex.eum.curl.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Requests the monitor's URL (config "a") with "curl -v" and returns curl's connection trace, for
 * the RCA "C" action. Returns errorCode and responseCode (Integers) and an xmlResponse whose
 * curlOutput attribute holds the trace, its lines separated by <BR> like the traceroute output.
 */
public class CURLDataCollector implements DataCollectorInterface {

	private String module = "COMMONDC";
	private static final String RESPONSE_CODE_MARKER = "curl_response_code=";
	// Characters that have no place in a URL handed to a command
	private static final Pattern UNSAFE_URL_CHARACTERS = Pattern.compile("[\\s\"'`;|&$<>\\\\]");

	private String monitorId = "0";
	private String url = null;
	private int timeOut = 30;
	private boolean useIPv6 = false;
	private String curlOutput = "";
	private int errorCode = 0;
	private int responseCode = -1;

	@Override
	@SuppressWarnings("rawtypes")
	public HashMap startDatacollection(Hashtable config) {
		monitorId = Util.getProperty(config, "mid", monitorId);
		url = Util.trim(Util.getProperty(config, "a", null));
		timeOut = Util.parseInt(Util.getProperty(config, "t", String.valueOf(timeOut)), timeOut);
		useIPv6 = Util.getBooleanValue(Util.getProperty(config, "use_ipv6", "false"), false);
		if (url == null || !(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			errorCode = Constants.DC_CURL_INVALID_PARAM_OR_OPERATION;
			EUMLog.log(module, "CURL : " + monitorId + " : not an http(s) URL : " + url);
			return getResponseInMap();
		}
		if (UNSAFE_URL_CHARACTERS.matcher(url).find()) {
			errorCode = Constants.DC_POSSIBLE_COMMAND_INJECTION;
			EUMLog.log(module, "CURL : " + monitorId + " : URL rejected : " + url);
			return getResponseInMap();
		}
		runCurl();
		return getResponseInMap();
	}

	private void runCurl() {
		List<String> command = new ArrayList<String>();
		command.add("curl");
		command.add("-v");
		command.add("-sS");
		command.add("-o");
		command.add(Util.isWindows() ? "NUL" : "/dev/null");
		command.add("--max-time");
		command.add(String.valueOf(timeOut));
		if (useIPv6) {
			command.add("-6");
		}
		command.add("-w");
		command.add("\n" + RESPONSE_CODE_MARKER + "%{http_code}\n");
		command.add(url);
		StringBuilder output = new StringBuilder();
		try {
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.redirectErrorStream(true);
			Process process = builder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith(RESPONSE_CODE_MARKER)) {
						responseCode = Util.parseInt(line.substring(RESPONSE_CODE_MARKER.length()).trim(), -1);
					} else {
						output.append(line).append("<BR>");
					}
				}
			}
			if (!process.waitFor(timeOut + 10L, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
			errorCode = getErrorCode(process.isAlive() ? 28 : process.exitValue());
		} catch (Exception e) {
			EUMLog.log(module, "CURL : " + monitorId + " : Exception while running curl : " + Util.getStackTrace(e));
			errorCode = Constants.DC_EXCEPTION_ERR;
		}
		curlOutput = output.toString();
	}

	/**
	 * Maps curl's exit status to the agent's error codes; 0 is success.
	 */
	private int getErrorCode(int exitCode) {
		switch (exitCode) {
			case 0:
				return 0;
			case 1:
			case 2:
			case 3:
				return Constants.DC_CURL_INVALID_PARAM_OR_OPERATION;
			case 6:
				return Constants.DC_UNKOWNHOST_ERR;
			case 7:
				return Constants.DC_CONNECT_ERR;
			case 28:
				return Constants.DC_TIMEOUT;
			default:
				return Constants.DC_EXCEPTION_ERR;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private HashMap getResponseInMap() {
		HashMap dcResults = new HashMap();
		dcResults.put("errorCode", errorCode);
		dcResults.put("responseCode", responseCode);
		String xmlResponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC "
				+ "mid=\"" + Util.escapeXML(monitorId) + "\" "
				+ "error_code=\"" + errorCode + "\" "
				+ "responseCode=\"" + responseCode + "\" "
				+ "curlOutput=\"" + Util.escapeXML(curlOutput) + "\" "
				+ ">\n</DC>";
		dcResults.put("xmlResponse", xmlResponse);
		EUMLog.log(module, "CURL : " + monitorId + " : errorCode=" + errorCode + ", responseCode=" + responseCode);
		return dcResults;
	}
}
