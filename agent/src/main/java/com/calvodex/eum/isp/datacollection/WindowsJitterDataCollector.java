/*
 * Validates the configured address, joins it into one Windows ping command string, and runs that
 * string through ISPCommandExecutor. runPing stores the output for getPingOutput to return. The
 * stored value is null when the address is rejected, the command throws, or it prints nothing, so
 * callers must check for null after each run.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.isp.utilities.ISPCommandExecutor;
import com.calvodex.eum.isp.utilities.ISPCommandResult;
import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pings the target with the Windows ping command, probeCount (10) times per run.
 */
public class WindowsJitterDataCollector implements AbstractJitterDataCollector{

	private String domainName;
	private int probeCount = 10;
	private String pingOutput;
	private int timeout = 15;
	private boolean isIPv6 = false;

	private static Logger logger = ObjectHolder.getInstance().getLogger("COMMONDC");

	public WindowsJitterDataCollector(DCTraceRouteConfig config) {
		this.domainName = config.getAddress();
		this.timeout = config.getTimeout();
		this.isIPv6 = config.isUseIPv6();
	}



	@Override
	public void runPing() {
		String commandOutput = "";
		// An address that fails validation runs nothing and leaves pingOutput null.
		if (!isValidAddress(domainName)) {
			logger.log(Level.WARNING, "Invalid address for ping: " + domainName);
			pingOutput = null;
			return;
		}
		try {
			String params = getPingCommand();
			// The address is joined into this single command string, which is why runPing
			// validates it first.
			ISPCommandResult result = ISPCommandExecutor.execute(params);
			commandOutput = result.output;
		} catch (IOException | InterruptedException ex) {
			logger.log(Level.WARNING, "Exception while executing tracert command: " + ex.getMessage());
			pingOutput = null;
			// Restoring the interrupt flag lets code further up the stack see that the thread was
			// interrupted.
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return;
		}
		if (commandOutput == null || commandOutput.isEmpty()) {
			pingOutput = null;
			EUMLog.log("DEBUG", "Runtime output is null or empty.");
		} else {
			pingOutput = commandOutput;
			EUMLog.log("DEBUG", commandOutput);
		}
	}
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
	/**
	 * Windows ping reads -w as the wait per reply in milliseconds. The configured timeout is
	 * passed unchanged, without any unit conversion.
	 */
	private String getPingCommand() {
		// With IPv6, probeCount 10, timeout 15 and address example.com, this builds "ping -6 -n 10
		// -w 15 example.com".
		StringBuilder cmd = new StringBuilder(isIPv6 ? "ping -6 -n " : "ping -n ");
		cmd.append(probeCount);
		cmd.append(" -w ").append(timeout);
		cmd.append(" ");
		cmd.append(domainName);
		return cmd.toString();
	}
	@Override
	public String getPingOutput() {
		return pingOutput;
	}
}
