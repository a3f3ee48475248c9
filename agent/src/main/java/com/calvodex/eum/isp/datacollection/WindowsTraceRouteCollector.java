package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.isp.utilities.ISPCommandExecutor;
import com.calvodex.eum.isp.utilities.ISPCommandResult;
import com.calvodex.eum.isp.utilities.ISPUtil;
import com.calvodex.eum.util.EUMLog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates the appropriate traceroute command based on configuration
 * and executes it. Also performs appropriate sanitization to the output.
 */

public class WindowsTraceRouteCollector implements AbstractTraceRouteCollector {

    private static Logger logger = ObjectHolder.getInstance().getLogger("COMMONDC");
    private String tracertOutput;
    private String domainName;
    private boolean isIPv6 = false;
    private static final String TRACING_ROUTE = "tracing route to";
    private static final String MAX_HOPS = "over a maximum of";
    // max hops traceroute will probe for.
    private int maxHopCount = 30;

    // max time to wait for a reply. (in ms)
    private int maxWait = 1000;

    /**
     * Computed once when the class loads and shared by every instance; it stays false unless this
     * agent is a probe.
     */
    private static boolean isASNFailedProbe = false;

    static {
        // The ASN check does a live lookup, so it runs once per class load, not once per trace.
        if (ObjectHolder.isProbe()) {
            isASNFailedProbe = ISPUtil.isASNFailedProbe();
            if (isASNFailedProbe) {
                logger.log(Level.WARNING, "ASN Lookup Disabled for ISP DataCollection.");
            }
        }
    }

    public WindowsTraceRouteCollector(DCTraceRouteConfig config) {
        domainName = config.getAddress();
        isIPv6 = config.isUseIPv6();
    }

    @Override
    public String getTraceRouteOutput() {
        return tracertOutput;
    }

    @Override
    public boolean isASNFailedProbe() {
        return isASNFailedProbe;
    }

    @Override
    public void runTraceRoute() {

        String commandOutput = "";
        // The address is joined into a command string, so it is validated before any command is
        // built.
        if (!isValidTraceTarget(domainName)) {
            logger.log(Level.WARNING, "Invalid tracert target address: " + domainName);
            tracertOutput = null;
            return;
        }
        try {
            String params = getTracerouteCommand();
            ISPCommandResult result = ISPCommandExecutor.execute(params);
            commandOutput = result.output;
        } catch (IOException | InterruptedException e) {
            logger.log(Level.WARNING, "Exception while executing tracert command: " + e.getMessage());
            tracertOutput = null;
            return;
        }
        // Null or empty output leaves tracertOutput null, so callers must treat null as "no
        // trace".
        if (commandOutput == null || commandOutput.isEmpty()) {
            tracertOutput = null;
            EUMLog.log("DEBUG", "Runtime output is null or empty.");
        } else {
            tracertOutput = commandOutput;
            EUMLog.log("DEBUG", commandOutput);
        }
        if (tracertOutput != null) {
            tracertOutput = sanitizeTracertOutput(tracertOutput);
        }
    }

    /**
     * Accepts host names and IPv4/IPv6 literals only, so that the address
     * is always passed to tracert as a single target argument.
     */
    private static boolean isValidTraceTarget(String address) {
        // A leading '-' is rejected so that tracert cannot read the target as an option.
        if (address == null || address.isEmpty() || address.charAt(0) == '-') {
            return false;
        }
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits. Spaces, quotes
            // and shell characters are all rejected.
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != ':' && c != '_') {
                return false;
            }
        }
        return true;
    }

    private String getTracerouteCommand() {

        // With the defaults this gives "tracert -h 30 -w 1000 example.com".
        StringBuilder cmd = new StringBuilder("tracert");
        if (isIPv6) {
            cmd.append(" -6");
        }
        cmd.append(" -h ")
                .append(maxHopCount)
                .append(" -w ")
                .append(maxWait)
                .append(" ")
                .append(domainName);

        return cmd.toString();
    }

    /**
     * This method sanitizes the traceroute output to remove any extra lines that are
     * output by the command. Per hop latency is separated by multiple spaces, which are
     * aggregated into a single space. Each hop is kept on a single line.
     *
     * Sample Output:
     * Tracing route to 212.58.225.20 over a maximum of 30 hops
     * Trace complete.
     *
     * Only hop lines starting with the next expected hop number are kept.
     * A line containing "trace complete." is appended as is.
     *
     * @param commandOutput The raw traceroute output.
     * @return The sanitized output.
     */
    private String sanitizeTracertOutput(String commandOutput) {

        // Splits only on "\n". The trim below removes any trailing "\r" left by Windows line
        // endings.
        String[] lines = commandOutput.split("\n");
        StringBuilder sanitized = new StringBuilder();

        int expectedHop = 1;
        for(int i=0;i<lines.length;i++) {
            String currentLine = lines[i].trim();

            // Tracing Route to Line.
            if(currentLine.toLowerCase().startsWith(TRACING_ROUTE)) {
                sanitized.append(currentLine).append("\n");
                continue;
            }
            if(currentLine.toLowerCase().contains(MAX_HOPS)) {
                sanitized.append(currentLine).append("\n");
                continue;
            }

            if(currentLine.isEmpty()) // Empty line.
                continue;

            // Collapses runs of whitespace, so "1    <1 ms    2 ms" becomes "1 <1 ms 2 ms".
            currentLine = currentLine. replaceAll("\\s+", " ");

            // Per Hop Line for hop.
            String hopPrefix = String.valueOf(expectedHop);
            // This is a string prefix match on the next expected number, so hop lines must be
            // numbered from 1 with no gaps. After a gap, no later hop line matches.
            if(currentLine.startsWith(hopPrefix)) {
                sanitized.append(currentLine);
                // No newline is added after the last input line, so the output does not end with a
                // blank line.
                if(i != lines.length -1)
                    sanitized.append("\n");
                expectedHop++;
            }

            // Trace complete Line.
            if(currentLine.toLowerCase().contains("trace complete.")) {
                sanitized.append(currentLine);
            }
        }
        return sanitized.toString();
    }
}
