package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

/**
 * OS-specific reader of the poller host's CPU and memory and of the poller JVM's own share.
 * runProbeMetricsScript fills the values; ProbeDataCollector reads them into the self-monitoring
 * report. Memory values are in MB, CPU and JVM memory in percent.
 */
public abstract class SystemMetricsExecutor {

    protected String module = "COMMONDC";

    private String scriptOutput = "";
    private double systemCPUInfo;
    private long systemTotalMemoryInfo;
    private long systemFreeMemoryInfo;
    private double jvmCPUInfo;
    private double jvmMemoryInfo;

    public abstract void runProbeMetricsScript(String mid);

    /**
     * Runs the command through CmdExecutor and returns its output, or an empty string when it
     * could not be run.
     */
    protected String getCmdExecutorOutput(String[] parameters, String mid) {
        try {
            CMDProcess process = new CmdExecutor(parameters, true, mid).executeTask();
            if (process != null) {
                return process.getFormattedOutput();
            }
        } catch (Throwable e) {
            EUMLog.log(module, mid + " Exception while running poller metrics command : " + Util.getStackTrace(e));
        }
        return "";
    }

    protected String getScriptOutput() {
        return scriptOutput;
    }

    protected void setScriptOutput(String scriptOutput) {
        this.scriptOutput = scriptOutput != null ? scriptOutput : "";
    }

    public double getSystemCPUInfo() {
        return systemCPUInfo;
    }

    protected void setSystemCPUInfo(double systemCPUInfo) {
        this.systemCPUInfo = systemCPUInfo;
    }

    public long getSystemTotalMemoryInfo() {
        return systemTotalMemoryInfo;
    }

    protected void setSystemTotalMemoryInfo(long systemTotalMemoryInfo) {
        this.systemTotalMemoryInfo = systemTotalMemoryInfo;
    }

    public long getSystemFreeMemoryInfo() {
        return systemFreeMemoryInfo;
    }

    protected void setSystemFreeMemoryInfo(long systemFreeMemoryInfo) {
        this.systemFreeMemoryInfo = systemFreeMemoryInfo;
    }

    public double getJVMCPUInfo() {
        return jvmCPUInfo;
    }

    protected void setJvmCPUInfo(double jvmCPUInfo) {
        this.jvmCPUInfo = jvmCPUInfo;
    }

    public double getJVMMemoryInfo() {
        return jvmMemoryInfo;
    }

    protected void setJvmMemoryInfo(double jvmMemoryInfo) {
        this.jvmMemoryInfo = jvmMemoryInfo;
    }
}
