/*
 * Chooses one agent installer for the running OS and gives subclasses a shared way to launch
 * installer commands. The instance is built on the first getInstance call through a holder class,
 * so the OS check runs once and every caller gets the same object. Subclasses build a command list
 * and pass it to executeCommand, which returns at once while a daemon thread runs the process.
 */
package com.calvodex.eum.agent.poller.integration;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractServerAgent {

    private static final String LOG_MODULE = "AGENT";

    /**
     * Holder idiom: the JVM initializes this class, and so runs the static block, only when
     * getInstance first reads INSTANCE.
     */
    private static class InstanceHolder {
        private static AbstractServerAgent INSTANCE;

        static {
            if (Util.isWindows())
                INSTANCE = new WindowsServerAgent();
            else
                INSTANCE = new LinuxServerAgent();
        }
    }

    public static AbstractServerAgent getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public abstract void installServerAgent(File installScriptFile) throws Exception;
    public abstract String getAgentUniqueID() throws Exception;
    public abstract boolean isAgentInstalled();
    /**
     * A timeout or launch failure inside the thread is only logged, so the caller never sees it,
     * and the exit code reaches only the log.
     */
    protected void executeCommand(List<String> command) throws Exception {
        Thread thread = new Thread(() -> {
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                processBuilder.redirectErrorStream(true);
                // Discarding output means the child never blocks on a full pipe, so no reader
                // thread is needed.
                processBuilder.redirectOutput(ProcessBuilder.Redirect.to(new File(Util.isWindows() ? "NUL" : "/dev/null")));

                Process process = processBuilder.start();
                boolean finished = process.waitFor(20, TimeUnit.MINUTES);
                if (!finished) {
                    process.destroyForcibly();
                    throw new TimeoutException("Agent installation timed out");
                }
                int exitCode = process.exitValue();
                log("Process finished. Exit code: " + exitCode);

            } catch (Exception e) {
                log("Error executing command: " + e.getMessage());
            }
        });

        // As a daemon, the thread lets the JVM exit without waiting for a still-running installer.
        thread.setDaemon(true);
        thread.start();

        // The command may carry the proxy password, keep it out of the log
        String loggedCommand = String.valueOf(command);
        String proxyPwd = ServerAgentConstants.getProxyPwd();
        if (StringUtils.isNotBlank(proxyPwd)) {
            loggedCommand = loggedCommand.replace(proxyPwd, "******");
        }
        log("Process started asynchronously, cmd-" + loggedCommand);
    }

    public void updateInstallAgentConfig(String installAgent) {
        Properties configuration = ServerAgentConstants.getAgentConfig();
        // Read-modify-write of the shared agent config: only the SERVERMONITOR key changes, and
        // the rest is written back as read.
        configuration.setProperty("SERVERMONITOR", installAgent);
        ServerAgentConstants.setAgentConfig(configuration);
    }

    protected void log(String message){
        EUMLog.log(LOG_MODULE, "[AGENT INSTALLER]-"+message);
    }
}
