/*
 * Runs a traceroute to one target. It first tries a shell script through CmdExecutor. On probe
 * hosts, if the script gives no output and the address passes a character check, it falls back to
 * running a sudo traceroute command directly. The raw text is kept in commandOutput, and a version
 * cut down to the header and consecutively numbered hop lines is kept in traceRouteOutput. Two
 * static flags are shared by every instance. isASNFailedProbe is set once at class load by a test
 * ASN lookup. isJNIFailedProbe is set by the fallback and decides whether later runs try the
 * script at all.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.WhoisASNResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ArrayUtils;

public class TraceRouteCollector implements AbstractTraceRouteCollector{

	private static Logger logger = ObjectHolder.getInstance().getLogger("COMMONDC");
	private String mid;
	private String domainName;
	private int probeCount;
	private String traceRouteProtocol;
	private int port;
	private String traceRouteOutput;
	private String commandOutput;
	private boolean isIPv6;
	private long tracrtTimeout = 300000;
	private boolean printLog = false;
	private DCTraceRouteConfig config = null;
	/**
	 * Set true once a fallback run returns output and false once it returns nothing. While it is
	 * true, runTraceRoute skips the script entirely.
	 */
	public static boolean isJNIFailedProbe = false;
	private static boolean isASNFailedProbe = false;
	static {
		if (ObjectHolder.isProbe()) {
			try {
				ArrayList<String> ipList = new ArrayList<>();
				ipList.add("8.8.8.8");
				WhoisASNResolver asn = new WhoisASNResolver();
				HashMap asnMap = asn.getASN(ipList);
				if (asnMap == null || asnMap.isEmpty()) {
					isASNFailedProbe = true;
				}
			} catch (Exception ex) {
				logger.log(Level.INFO, ex.toString());
				isASNFailedProbe = true;
			}

			if (isASNFailedProbe) {
				logger.log(Level.WARNING, "ASN Lookup Disabled for ISP DataCollection.");
			}
		}
	}

	public TraceRouteCollector(DCTraceRouteConfig config){
		this.config = config;
		this.mid = config.getMid();
		this.domainName = config.getAddress();
		this.port = config.getPort();
		this.probeCount = config.getProbesCount();
		this.traceRouteProtocol = config.getProtocol().getprotocolParamValue();
		this.isIPv6 = config.isUseIPv6();
		this.printLog = config.printLog();
	}

	@Override
	public void runTraceRoute(){
		String scriptPath = System.getProperty("eum.home")+ File.separator+"site24x7scripts"+File.separator+"executeISPTraceroute.sh";
		String[] parameters = {scriptPath, String.valueOf(probeCount), domainName, traceRouteProtocol, String.valueOf(port), String.valueOf(config.getMaxHopCount())};
		if(isIPv6){
			parameters = ArrayUtils.add(parameters, "use_ipv6");
		}
		if (isASNFailedProbe) {
			parameters = ArrayUtils.add(parameters, "disable_asn");
		}
		// When the script is skipped, commandOutput is still null on a new instance, so the
		// fallback below always runs.
		if (!isJNIFailedProbe) {
			commandOutput = getCmdExecutorOutput(parameters);
		}
		// The fallback runs only on a probe host, only when the script gave nothing, and only for
		// an address that isValidAddress accepts.
		if (ObjectHolder.isProbe() && (commandOutput == null || commandOutput.isEmpty()) && isValidAddress(domainName)) {
			String tracerouteCommand = getRuntimeTracerouteCommand();
			logger.log(Level.WARNING, "Trying runtime execution. isJNIFailedProbe : "+isJNIFailedProbe+", Runtime Command : "+tracerouteCommand);
			commandOutput = Util.getRunTimeOutput(tracerouteCommand, tracrtTimeout, logger);
			if (commandOutput == null || commandOutput.isEmpty()) {
				logger.log(Level.WARNING,
						"Runtime output is null or empty. commandOutput = " + commandOutput);
				// Cleared so that the next run goes back to trying the script first.
				isJNIFailedProbe = false;
			} else {
				if (printLog) {
					logger.log(Level.WARNING, "Runtime output is : " + commandOutput);
				} else {
					logger.log(Level.WARNING, "Runtime output is not null or empty.");
				}
				isJNIFailedProbe = true;
			}
		}
		// A null commandOutput makes sanitizeOutput throw, and the catch then stores the raw
		// value, which in that case is null.
		try {
			traceRouteOutput = sanitizeOutput(commandOutput);
		} catch (Exception ex) {
			traceRouteOutput = commandOutput;
		}
	}

	/**
	 * Lowercases every line. The first line is kept whole when it is the traceroute header or one
	 * of the three name-resolution errors. Other lines are trimmed, blank and "*" lines are
	 * dropped, and a line is kept only if it starts with the next expected hop number followed by
	 * two spaces ("1  ", then "2  "). If hop 2 is missing, "3  ..." never matches, so every hop
	 * after hop 1 is dropped.
	 */
	private String sanitizeOutput(String commandOutput) throws Exception {
		String[] lines = commandOutput.split("\n");
		String sanitizedTraceroute = "";
		int sanitizedTRHopCount = 0;
		for (int i = 0; i < lines.length; i++) {
			String currentLine = lines[i];
			currentLine = currentLine.toLowerCase();
			if (i == 0 && (currentLine.startsWith("traceroute to") || currentLine.contains("name or service not known") || currentLine.contains("temporary failure in name resolution") || currentLine.contains("no address associated with hostname"))) {
				sanitizedTraceroute += currentLine + "\n";
				continue;
			}
			currentLine = currentLine.trim();
			if (currentLine.equals("") || currentLine.equals("\n") || currentLine.equals("*")) {
				continue;
			}
			String hopCount = (sanitizedTRHopCount + 1) + "  ";

			if (currentLine.startsWith(hopCount)) {
				sanitizedTraceroute += currentLine;
				// No newline is added after the last input line. If the last kept line is not the
				// final input line, a trailing newline stays in the result.
				if (i != lines.length - 1) {
					sanitizedTraceroute += "\n";
				}
				sanitizedTRHopCount++;
			}
		}
		return sanitizedTraceroute;
	}

	@Override
	public String getTraceRouteOutput(){
		return traceRouteOutput;
	}

	public String getCommandOutput(){
		return commandOutput;
	}

	private String getCmdExecutorOutput(String[] params){
		CmdExecutor cmdExe = new CmdExecutor(params,true, mid, 10000L, Boolean.TRUE);
		cmdExe.setPrintLogs(printLog);
		CMDProcess cmdProcess = cmdExe.executeTask();
		String output = cmdProcess.getFormattedOutput();
		if(output != null){
			return output;
		}
		return null;
	}

	/**
	 * Example: IPv4 with ASN on, 30 max hops, protocol value T, 3 probes and port 80 give "sudo -n
	 * traceroute --back -e -A --max-hops=30 -T -w 2 -q 3 -p 80 example.com".
	 */
	public String getRuntimeTracerouteCommand() {
		StringBuilder cmd = new StringBuilder("sudo -n ");
		cmd.append(isIPv6 ? "traceroute6" : "traceroute");
		cmd.append(" --back -e");
		if (!isASNFailedProbe) {
			cmd.append(" -A");
		}
		cmd.append(" --max-hops=").append(config.getMaxHopCount());
		cmd.append(" -").append(traceRouteProtocol);
		cmd.append(" -w 2");
		cmd.append(" -q ").append(probeCount);
		cmd.append(" -p ").append(port);
		cmd.append(" ").append(domainName);
		return cmd.toString();
	}


	/**
	 * Rejects null, empty, a leading '-' and any character other than a letter, a digit or one of
	 * . - : _ %. For example, "fe80::1%eth0" passes, while "a b" and "x;y" fail.
	 */
	private static boolean isValidAddress(String address) {
		if (address == null || address.isEmpty() || address.startsWith("-")) {
			return false;
		}
		for (int i = 0; i < address.length(); i++) {
			char c = address.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != ':' && c != '_' && c != '%') {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isASNFailedProbe() {
		return isASNFailedProbe;
	}
}
