/*
 * Installs and detects the server agent on Windows through the MSI installer and the registry.
 * Installation runs msiexec silently with customer, integration and proxy properties, then hands
 * the command to the inherited asynchronous runner. Detection reads an agent key from the registry
 * with PowerShell and treats a purely numeric value as proof of installation.
 */
package com.calvodex.eum.agent.poller.integration;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class WindowsServerAgent extends AbstractServerAgent {
    /**
     * Registry key under the 32-bit view of HKLM, written in PowerShell's HKLM: drive form.
     */
    private static final String REGISTRY_PATH = "HKLM:\\SOFTWARE\\WOW6432Node\\CalvoDex\\Site24x7WindowsAgent\\Monitoring";
    private static final String VALUE_NAME = "MonitoringAgentKey";
    private static final String ENABLE_PROXY = "ENABLEPROXY";
    private static final String PROXY_SERVER_NAME = "PROXYSERVERNAME";
    private static final String PROXY_USER_NAME = "PROXYUSERNAME";
    private static final String PROXY_PASSWORD = "PROXYPASSWORD";

    @Override
    public void installServerAgent(File installScriptFile) throws Exception {
        try{
            // /qn runs the MSI with no user interface and REBOOT=ReallySuppress stops it from
            // restarting the machine; both are standard msiexec options.
            List<String> command = new ArrayList<>(Arrays.asList(
                    "msiexec.exe", "/i", installScriptFile.getAbsolutePath(),
                    "DEVICE_KEY=" + ServerAgentConstants.getCustomerID(),
                    "ENABLESILENT=YES",
                    "REBOOT=ReallySuppress",
                    "AGENT_TYPE=FSO",
                    "INSTALLATIONTYPE=poller",
                    "INTEG_ID=" + ServerAgentConstants.getAgentUniqueID(),
                    "/qn"));
            command.addAll(getProxyParams());
            executeCommand(command);
        } catch (Exception e) {
            log("Exception while install windows server agent :"+Util.getStackTrace(e));
            throw e;
        }
    }

    /**
     * Proxy settings become separate MSI properties, for example ENABLEPROXY=YES,
     * PROXYSERVERNAME=h:8080, PROXYUSERNAME=u and PROXYPASSWORD=p. A password is added only when a
     * user is set, and an empty list leaves proxy properties off the command.
     */
    private List<String> getProxyParams() {
        List<String> proxySettings = new ArrayList<>();
        if (ServerAgentConstants.isProxyNeeded()) {
            proxySettings.add(ENABLE_PROXY + "=YES");
            if (StringUtils.isNotBlank(ServerAgentConstants.getProxyHost()) && StringUtils.isNotBlank(ServerAgentConstants.getProxyPort())) {
                proxySettings.add(PROXY_SERVER_NAME + "=" + ServerAgentConstants.getProxyHost() + ":" + ServerAgentConstants.getProxyPort());
            }
            if (StringUtils.isNotBlank(ServerAgentConstants.getProxyUser())) {
                proxySettings.add(PROXY_USER_NAME + "=" + ServerAgentConstants.getProxyUser());
                if (StringUtils.isNotBlank(ServerAgentConstants.getProxyPwd())) {
                    proxySettings.add(PROXY_PASSWORD + "=" + ServerAgentConstants.getProxyPwd());
                }
            }
        }
        return proxySettings;
    }


    @Override
    public boolean isAgentInstalled() {
        // Any failure to run the query counts as not installed instead of propagating.
        try {
            return this.getAgentUniqueID() != null;
        } catch (Exception e) {
            log("Exception while checking windows server agent installation :"+Util.getStackTrace(e));
            return false;
        }
    }

    @Override
    public String getAgentUniqueID() throws Exception {
        // The expression reads the MonitoringAgentKey value and prints it alone, so the output is
        // just the key or error text.
        String psCommand = String.format("(Get-ItemProperty -Path \"%s\" -Name \"%s\").%s",
                REGISTRY_PATH,
                VALUE_NAME,
                VALUE_NAME);
        List<String> command = Arrays.asList("powershell.exe", "-Command", psCommand);
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // A timeout, a non-zero exit or unusable output returns null. Only exceptions from
            // starting or waiting on the process reach the caller.
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log("PowerShell agent key query execution timed out.");
                return null;
            }
            if (process.exitValue() != 0) {
                log("PowerShell agent key query command failed with exit code: " + process.exitValue());
                return null;
            }
            String output = getProcessOutput(process).trim();
            log("PowerShell returned, output-"+output);
            if (output.isEmpty()) {
                return null;
            }
            // Without MULTILINE the anchors span the whole trimmed text, so the key must be digits
            // only. For example, 12345 is returned, while 12345 followed by a second line, or
            // error text merged from stderr, gives null.
            Pattern pattern = Pattern.compile("^\\d+$");
            Matcher matcher = pattern.matcher(output);
            if (!matcher.find()) {
                return null;
            }

            String value = matcher.group();
            log("Successfully retrieved Agent Key: " + value);
            return value;
        } catch (Exception e) {
            log("Error executing PowerShell command: " + Util.getStackTrace(e));
            throw e;
        }
    }

    private String getProcessOutput(Process process) {
        // Read errors are logged and whatever was read so far is returned, never null.
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append(System.lineSeparator());
            }
        } catch (Exception e) {
            log("Error reading process output: " + e.getMessage());
        }
        return output.toString();
    }

}
