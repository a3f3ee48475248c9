/*
 * Runs a ping shell script through CmdExecutor for the target and settings taken from a
 * DCTraceRouteConfig, and keeps the formatted output of that run. runPing has to be called before
 * getPingOutput, which returns null until a run has stored output.
 */
package com.calvodex.eum.isp.datacollection;

import com.calvodex.eum.isp.models.DCTraceRouteConfig;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

public class JitterDataCollector implements AbstractJitterDataCollector {

    private String domainName;
    /**
     * Fixed at 10 pings per run; the constructor does not take this value from the config.
     */
    private int probeCount = 10;
    private String pingProtocol;
    private int port;
    private String pingOutput;
    private boolean isIPv6;
    private int timeout;
    private String mid;
    private int packetSize = -1;

    public JitterDataCollector(DCTraceRouteConfig config) {
        this.mid = config.getMid();
        this.domainName = config.getAddress();
        this.pingProtocol = config.getProtocol().getprotocolParamValue();
        this.timeout = config.getTimeout();
        this.isIPv6 = config.isUseIPv6();
        this.packetSize = config.getPacketSize();
    }

    @Override
    public void runPing() {
        String scriptPath = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executePing.sh";
        // The script reads its arguments by position: count, timeout, the fixed 0.2, target and
        // packet size. use_ipv6, when needed, is added as the last argument.
        String[] parameters = { scriptPath, String.valueOf(probeCount), String.valueOf(timeout), "0.2", domainName, String.valueOf(packetSize) };
        if (isIPv6) {
            parameters = ArrayUtils.add(parameters, "use_ipv6");
        }
        pingOutput = getCmdExecutorOutput(parameters);
    }

    @Override
    public String getPingOutput() {
        return pingOutput;
    }

    /**
     * Runs the script and returns its formatted output, which may be null. A null output makes
     * getPingOutput return null.
     */
    private String getCmdExecutorOutput(String[] params) {
        CmdExecutor cmdExe = new CmdExecutor(params, true, mid, 10000L, Boolean.TRUE);
        CMDProcess cmdProcess = cmdExe.executeTask();
        String output = cmdProcess.getFormattedOutput();
        if (output != null) {
            return output;
        }
        return null;
    }
}
