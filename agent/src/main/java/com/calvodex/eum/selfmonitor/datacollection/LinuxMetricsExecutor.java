/*
 * Runs a shell script with the poller's process ID, keeps its text output, then reads system CPU,
 * system memory and JVM CPU and memory values from it into the SystemMetricsExecutor base setters.
 * runProbeMetricsScript stores the output before calling parseScriptOutput, which needs that
 * output to be set first.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.util.EUMLog;

import java.io.File;

public class LinuxMetricsExecutor extends SystemMetricsExecutor {
    /**
     * Built once when the class loads, from the eum.home system property.
     */
    private static String scriptPath = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "executeProbeMetrics.sh";

    @Override
    public void runProbeMetricsScript(String mid) {
        String pid = OnPremisePollerUtil.getOnPremisePollerProcessID();
        // With no poller PID, no script runs and no metric setter is called.
        if (pid != null) {
            String[] parameters = {scriptPath, pid};
            setScriptOutput(getCmdExecutorOutput(parameters, mid));
            parseScriptOutput();
        } else {
            EUMLog.log(module, "Linux Metrics Executor is stopped since poller pid is null");
        }

    }

    public void parseScriptOutput() {
        String[] lines = getScriptOutput().split("\n");
        for (String line : lines) {
            // Lowercasing lets the "cpu(s):" and "mem:" tests match regardless of the output's
            // casing.
            line = line.toLowerCase();
            if (line.contains("cpu(s):")) {
                String[] cpuParts = line.split(",");
                for (String part : cpuParts) {
                    // Example: "cpu(s): 3.0 us, 1.0 sy, 95.5 id" gives the part " 95.5 id", so
                    // idle is 95.5 and system CPU is 4.5.
                    if (part.contains("id")) {
                        String idleStr = part.replace("id", "").trim();
                        double idle = OnPremisePollerUtil.convertToDouble(idleStr);
                        setSystemCPUInfo(100.0 - idle);
                        break;
                    }
                }
            } else if (line.startsWith("mem:")) {
                // After splitting on whitespace, token 1 is stored as total memory and token 6 as
                // free memory.
                String[] memParts = line.trim().split("\\s+");
                setSystemTotalMemoryInfo(Long.parseLong(memParts[1]));
                setSystemFreeMemoryInfo(Long.parseLong(memParts[6]));
            } else if (line.matches("\\s*\\d+.*")) {
                String[] procParts = line.trim().split("\\s+");
                setJvmCPUInfo(OnPremisePollerUtil.convertToDouble(procParts[8]));
                setJvmMemoryInfo(OnPremisePollerUtil.convertToDouble(procParts[9]));

            }
        }
    }


}
