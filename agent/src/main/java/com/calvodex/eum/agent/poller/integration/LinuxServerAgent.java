/*
 * Installs and inspects the server agent on Linux by running a bash installer script and reading
 * files under a fixed system directory or a per-user directory. The per-user paths are resolved
 * once, at class load, from the invoking user's home. If that lookup fails or finds nothing, they
 * stay null and every check that uses them falls back to the system location alone. Installation
 * appends proxy flags built from the shared settings and hands the command to the inherited
 * asynchronous runner. A separate static routine runs the agent manager script to upload poller
 * logs, answering its prompts over standard input and reading its output on a second thread.
 */
package com.calvodex.eum.agent.poller.integration;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class LinuxServerAgent extends AbstractServerAgent {
    private static final String ROOT_AGENT_PATH = "/opt/site24x7/monagent";
    private static final String ROOT_AGENT_MANAGER_PATH = "/opt/site24x7/monagent/scripts/AgentManager.sh";
    private static final String UPLOAD_POLLER_LOGS_ARGUMENT = "-upload-poller-logs";

    private static final String ROOT_AGENT_CONF_FILE_PATH = "/opt/site24x7/monagent/conf/monagent.cfg";
    private static String nonRootAgentPath = null;
    private static String nonRootAgentConfFilePath = null;

    static {
        // An IOException from reading /etc/passwd is printed and swallowed, so class loading still
        // succeeds, leaving the per-user paths null.
        try {
            String nonRootUserHomeDir = getNonRootUserHomeDirectoryPath();
            if (nonRootUserHomeDir != null) {
                nonRootAgentPath = nonRootUserHomeDir + "/site24x7/monagent";
                nonRootAgentConfFilePath = nonRootAgentPath + "/conf/monagent.cfg";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getNonRootAgentConfFilePath() {
        return nonRootAgentConfFilePath;
    }

    public static String getNonRootAgentPath() {
        return nonRootAgentPath;
    }

    public static String getRootAgentPath() {
        return ROOT_AGENT_PATH;
    }

    public static String getRootAgentConfFilePath() {
        return ROOT_AGENT_CONF_FILE_PATH;
    }

    @Override
    public void installServerAgent(File installScriptFile) throws Exception {
        try {
            // The script is passed to bash as an argument, so the command does not depend on the
            // executable bit being set.
            installScriptFile.setExecutable(true);
            List<String> command = new ArrayList<>(Arrays.asList(
                    "bash",
                    installScriptFile.getAbsolutePath(),
                    "-i",
                    "-automation=true",
                    "-agent_type=fso",
                    "-key=" + ServerAgentConstants.getCustomerID(),
                    "-installer=poller",
                    "-integ_id=" + ServerAgentConstants.getAgentUniqueID()));

            command.addAll(getProxyParams());
            executeCommand(command);
        } catch (Exception e) {
            log("Exception while install linux server agent :"+Util.getStackTrace(e));
            throw e;
        }
    }

    /**
     * Builds at most one flag in user:password@host:port form. For example, user u, password p,
     * host h and port 8080 give -proxy=u:p@h:8080, and with no user it is -proxy=h:8080. If the
     * proxy is needed but host or port is blank, only the credentials part follows -proxy=.
     */
    private List<String> getProxyParams(){
        List<String> proxySettings = new ArrayList<>();
        if(ServerAgentConstants.isProxyNeeded()){
            StringBuilder proxyConfigBuilder = new StringBuilder();

            if(StringUtils.isNotBlank(ServerAgentConstants.getProxyUser())){
                proxyConfigBuilder.append(ServerAgentConstants.getProxyUser());
                if(StringUtils.isNotBlank(ServerAgentConstants.getProxyPwd())){
                    proxyConfigBuilder.append(":").append(ServerAgentConstants.getProxyPwd());
                }
                proxyConfigBuilder.append("@");
            }

            if(StringUtils.isNotBlank(ServerAgentConstants.getProxyHost()) && StringUtils.isNotBlank(ServerAgentConstants.getProxyPort())){
                proxyConfigBuilder.append(ServerAgentConstants.getProxyHost()).append(":").append(ServerAgentConstants.getProxyPort());
            }

            proxySettings.add("-proxy="+proxyConfigBuilder.toString());
        }
        return proxySettings;
    }
    
    @Override
    public boolean isAgentInstalled() {
        // Only directory existence is checked, and either the system path or the per-user path
        // counts as installed.
        File rootAgentDir = new File(ROOT_AGENT_PATH);
        File nonRootAgentDir = nonRootAgentPath != null ? new File(nonRootAgentPath) : null;
        if (rootAgentDir.exists() || (nonRootAgentDir != null && nonRootAgentDir.exists())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getAgentUniqueID() throws Exception {
        // The system-wide config file wins over the per-user one. Each is read as properties and
        // its agent_key value returned, which is null if that key is absent. Null also comes back
        // when neither file exists.
        File rootConfFile = new File(ROOT_AGENT_CONF_FILE_PATH);
        if (rootConfFile.exists() && rootConfFile.isFile()) {
            Properties props = Util.getFileAsProperties(ROOT_AGENT_CONF_FILE_PATH);
            return props.getProperty("agent_key");
        } else {
            File nonRootConfFile = nonRootAgentConfFilePath != null ? new File(nonRootAgentConfFilePath) : null;
            if (nonRootConfFile != null && nonRootConfFile.exists() && nonRootConfFile.isFile()) {
                Properties props = Util.getFileAsProperties(nonRootAgentConfFilePath);
                return props.getProperty("agent_key");
            } else {
                return null;
            }
        }
    }

    // Under sudo, resolves the invoking user's home directory from /etc/passwd
    private static String getNonRootUserHomeDirectoryPath() throws IOException {
        // Without SUDO_USER the process already runs as the target user, so the JVM's user.home is
        // used directly.
        String currentLoginUser = System.getenv("SUDO_USER");
        if (currentLoginUser == null) {
            return System.getProperty("user.home");
        }
        try (BufferedReader br = new BufferedReader(new FileReader("/etc/passwd"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Passwd entries are name:password:uid:gid:gecos:home:shell, so index 5 is the
                // home directory. For example, dev:x:1000:1000::/home/dev:/bin/bash gives
                // /home/dev.
                String[] fields = line.split(":");
                if (fields.length > 6) {
                    String username = fields[0];
                    String homeDir = fields[5];
                    // Only homes under /home/ are accepted. A sudo user whose home lies elsewhere
                    // yields null, and so no per-user paths.
                    if (homeDir.startsWith("/home/") && username.equals(currentLoginUser)) {
                        return homeDir;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns nothing and throws nothing: blank inputs, a missing script, a timeout or a non-zero
     * exit each end in a log line only. It always uses the system agent's manager script, never a
     * per-user copy.
     */
    public static void uploadPollerLogs(String emailId, String ticketId) {

        if (emailId == null || emailId.trim().isEmpty() || ticketId == null || ticketId.trim().isEmpty()) {
            EUMLog.log("AGENT", "Email ID or Ticket ID is empty. Cannot upload poller logs.");
            return;
        }

        // The eum.home property names the poller's install directory, which the script receives as
        // its last argument.
        String pollerInstalledDirectory = System.getProperty("eum.home");
        if (pollerInstalledDirectory == null || pollerInstalledDirectory.trim().isEmpty()) {
            EUMLog.log("AGENT", "Poller installed directory is empty. Cannot upload poller logs.");
            return;
        }

        File agentManagerScript = new File(ROOT_AGENT_MANAGER_PATH);
        if (!agentManagerScript.exists()) {
            EUMLog.log("AGENT", "Agent manager script not found at path: " + ROOT_AGENT_MANAGER_PATH);
            return;
        }
        try {
            if (!agentManagerScript.canExecute() && !agentManagerScript.setExecutable(true)) {
                EUMLog.log("AGENT", "Unable to make agent manager script executable: " + ROOT_AGENT_MANAGER_PATH);
                return;
            }
            List<String> command = Arrays.asList("bash", ROOT_AGENT_MANAGER_PATH, UPLOAD_POLLER_LOGS_ARGUMENT, pollerInstalledDirectory);

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.directory(agentManagerScript.getParentFile());
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            StringBuilder output = new StringBuilder();
            // Output is drained on its own thread while this thread writes the answers, so neither
            // side stalls on a full pipe. The lines are also kept for the failure message.
            Thread outputReader = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append(System.lineSeparator());
                        EUMLog.log("AGENT", line);
                    }
                } catch (IOException e) {
                    EUMLog.log("AGENT", "Exception while reading upload poller logs output: " + Util.getStackTrace(e));
                }
            });

            outputReader.setDaemon(true);
            outputReader.start();
            // Answers the script's prompts: e-mail, ticket and confirmation
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
                writer.write(emailId);
                writer.newLine();
                writer.write(ticketId);
                writer.newLine();
                writer.write("y");
                writer.newLine();
                // Leaving the try block closes the process's stdin, so the script sees end of
                // input after the three lines.
                writer.flush();
            }
            if (!process.waitFor(5, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                EUMLog.log("AGENT", "Upload poller logs command timed out.");
                return;
            }

            // The reader gets up to 10 seconds to reach end of stream after exit, so the collected
            // output is complete before it is logged. If the reader runs longer, the join simply
            // returns without failing.
            outputReader.join(TimeUnit.SECONDS.toMillis(10));
            if (process.exitValue() != 0) {
                EUMLog.log("AGENT", "Upload poller logs command failed with exit code: " + process.exitValue() + ", output: " + output);
            } else {
                EUMLog.log("AGENT", "Upload poller logs command completed successfully.");
            }
        } catch (Exception e) {
            EUMLog.log("AGENT", "Exception while uploading poller logs: " + Util.getStackTrace(e));
        }
    }
}
