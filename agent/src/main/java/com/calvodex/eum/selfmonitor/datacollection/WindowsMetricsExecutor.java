/*
 * Collects Windows memory and CPU figures for the on-premise poller process and stores them
 * through the setters inherited from SystemMetricsExecutor. runProbeMetricsScript runs each memory
 * command in turn through EUMProcessExecutor, polling until the command finishes or times out. It
 * hands the captured text to parseWindowsCommandOutput, which converts it and sets total, free and
 * JVM memory. After the memory commands it runs a PowerShell CPU script through
 * WindowsMetricsScriptRunner and reads total and process CPU usage from timestamped lines. Nothing
 * runs when no poller process ID is found.
 */
package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.agent.util.OnPremisePollerUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMProcessExecutor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WindowsMetricsExecutor extends SystemMetricsExecutor {

    /**
     * The path is built once, when the class loads, from the eum.home system property.
     */
    private static final String WINDOWS_CPU_SCRIPT_PATH = System.getProperty("eum.home") + File.separator + "site24x7scripts" + File.separator + "windowsCpuMetrics.ps1";
    /**
     * Group 1 captures a number whose decimal separator is a dot or a comma, such as "12,5". Group
     * 0 also holds the bracketed timestamp that fetchTimeStamp reads.
     */
    public static final Pattern TOTAL_CPU_PATTERN = Pattern.compile("\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\] Total CPU Usage: (\\d+[.,]\\d+)");
    public static final Pattern PROCESS_CPU_PATTERN = Pattern.compile("\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\] Process CPU Usage: (\\d+[.,]\\d+)");
    /**
     * Parses the text that fetchTimeStamp returns, in the JVM's default time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void runProbeMetricsScript(String mid) {
        String pid = OnPremisePollerUtil.getOnPremisePollerProcessID();
        if (pid != null) {
            // Commands run in enum order, so total memory is set before the JVM memory percentage
            // divides by it.
            Arrays.stream(WindowsSystemMemoryCommands.values()).forEach(command -> {
                try {
                    String cmd = command.getCommand();
                    StringBuilder stdout = new StringBuilder();
                    EUMProcessExecutor prsExecutor = new EUMProcessExecutor(cmd);
                    prsExecutor.start();
                    // tempCount starts at 1 and rises once per 100 ms sleep. It reaches 100 after
                    // 99 sleeps, so a command gets about 9.9 seconds before it is stopped.
                    int tempCount = 1;
                    long tempTimout = 100L;
                    // Poll every 100 ms; stop the command once tempTimout polls have passed
                    while (!prsExecutor.finished) {
                        try {
                            Thread.sleep(100);
                            tempCount++;
                        } catch (Exception ex) {
                            EUMLog.log("DEBUG", "Exception while waiting windows command output");
                        } finally {
                            if (tempCount >= tempTimout) {
                                try {
                                    prsExecutor.stopCommand();
                                    if (prsExecutor.isAlive()) {
                                        prsExecutor.interrupt();
                                    }
                                } catch (Exception e) {
                                    EUMLog.log("DEBUG", "Exception while stopping window command execution");
                                } finally {
                                    // Nulling the executor makes a timed-out command parse an
                                    // empty string instead of partial output.
                                    prsExecutor = null;
                                }
                                // Leaves the poll loop with prsExecutor set to null.
                                break;
                            }
                        }
                    }
                    // Only a command that finished in time replaces the empty builder with its own
                    // output buffer.
                    if (prsExecutor != null) {
                        stdout = prsExecutor.stdout;
                    }
                    // Exceptions are caught per command, so one failing command does not stop the
                    // remaining ones or the CPU fetch.
                    parseWindowsCommandOutput(command, stdout.toString());

                } catch (Exception e) {
                    EUMLog.log("DEBUG", "Exception while execution windows commands " + e);
                }
            });
            // Runs after every memory command, whatever their outcome.
            fetchCpuMetrics(pid);
        }
    }

    private void fetchCpuMetrics(String pid) {
        try {
            long scriptStartTime = System.currentTimeMillis();
            WindowsMetricsScriptRunner.ScriptRunResult result =
                    WindowsMetricsScriptRunner.run(WINDOWS_CPU_SCRIPT_PATH, Arrays.asList("-processId", String.valueOf(pid)), 15000L);
            // A failed run returns early without calling either CPU setter.
            if (!result.isSuccess()) {
                EUMLog.log("DEBUG", "PowerShell exited with non-zero code: " + result.getExitCode());
                return;
            }
            String cmdOutput = result.getOutput();
            EUMLog.log("DEBUG", "fetchCpuMetrics cmdOutput :" + cmdOutput);
            Matcher totalCpuMatcher = TOTAL_CPU_PATTERN.matcher(cmdOutput);
            Matcher processCpuMatcher = PROCESS_CPU_PATTERN.matcher(cmdOutput);
            // find() takes the first matching line for each pattern.
            boolean totalCpuFound = totalCpuMatcher.find();
            boolean processCpuFound = processCpuMatcher.find();

            // Both lines must match, otherwise neither CPU value is set.
            if (totalCpuFound && processCpuFound) {
                setSystemCPUInfo(OnPremisePollerUtil.convertToDouble(totalCpuMatcher.group(1)));
                setJvmCPUInfo(OnPremisePollerUtil.convertToDouble(processCpuMatcher.group(1)));
                // The elapsed time uses the script's own timestamp against the JVM start time, so
                // it reads correctly only if both use the same clock and local zone.
                long completedTime = DATE_FORMAT.parse(fetchTimeStamp(processCpuMatcher)).getTime();
                // If the timestamp fails to parse, the catch below only logs the error. The CPU
                // values set just above stay set.
                EUMLog.log("DEBUG", "PowerShell execution for CPU Metrics total script execution time: " + TimeUnit.MILLISECONDS.toSeconds(completedTime - scriptStartTime) + "sec");
            } else {
                EUMLog.log("DEBUG", "PowerShell execution failed: Unable to parse CPU metrics from script output");
            }
        } catch (Exception e) {
            EUMLog.log("DEBUG", "PowerShell execution for CPU Metrics failed " + e);
        }
    }

    /**
     * group(0) begins "[yyyy-MM-dd HH:mm:ss]". Space-split tokens 0 and 1 hold the date and time
     * with brackets, which are then stripped.
     */
    private String fetchTimeStamp(Matcher matcher) {
        String timestamp = matcher.group(0).split(" ")[0] + " " + matcher.group(0).split(" ")[1];
        timestamp = timestamp.replaceAll("[\\[\\]]", "");
        return timestamp;
    }

    /**
     * Returns the trimmed text after the first '=' on the first line that starts with key, so
     * "a=b=c" gives "b". It returns "-1" when no line matches. It also returns "-1" when the first
     * matching line has no '=', because the search stops at that line.
     */
    private String extractValue(String output, String key) {
        String[] lines = output.split(System.lineSeparator());
        String result = "-1";
        for (String line : lines) {
            if (line.startsWith(key)) {
                String[] keyValue = line.split("=");
                if (keyValue.length > 1) {
                    result = keyValue[1].trim();
                }
                break;
            }
        }
        return result;
    }

    private void parseWindowsCommandOutput(WindowsSystemMemoryCommands command, String commandOutput) {
        // Serves as a divisor of 1024 for the KB-to-MB step.
        long convertToMB = 1024L;
        EUMLog.log("DEBUG", "command: " + command);
        EUMLog.log("DEBUG", "op: " + commandOutput);
        switch (command) {
            case TOTAL_SYSTEM_MEMORY_COMMAND:
                // The value is in KB and is divided to MB. Unparsed output gives -1, and -1 / 1024
                // is 0 in long division.
                setSystemTotalMemoryInfo(parsePowerShellLong(commandOutput) / convertToMB);
                break;
            case FREE_SYSTEM_MEMORY_COMMAND:
                setSystemFreeMemoryInfo(parsePowerShellLong(commandOutput) / convertToMB);
                break;
            case JVM_MEMORY_COMMAND:
                // Expects text like "Mem Usage:   150,500 K". One or more spaces follow the colon,
                // and exactly one whitespace character comes before the K.
                String memUsagePattern = "Mem Usage:\\s+([\\d,.]+)\\sK";
                Pattern pattern = Pattern.compile(memUsagePattern);
                Matcher matcher = pattern.matcher(commandOutput);

                // When the pattern is not found or total memory is not positive, JVM memory is
                // left unset for this pass.
                if (matcher.find() && getSystemTotalMemoryInfo() > 0) {
                    // Separators are dropped, so "150,500" becomes 150500 KB.
                    String memUsageStr = matcher.group(1).replace(",", "").replace(".", "");
                    long memUsageInKB = Long.parseLong(memUsageStr);
                    // Floating-point division keeps the fraction: 150500 KB gives 146.97 MB.
                    double memUsageInMB = (double) memUsageInKB / convertToMB;
                    // For example, 146.97 MB out of 8192 MB total gives about 1.79 percent.
                    double memoryPercentage = (memUsageInMB / getSystemTotalMemoryInfo()) * 100;
                    setJvmMemoryInfo(memoryPercentage);
                }
                break;
            default:
                EUMLog.log("DEBUG", "Windows command for poller metrics fetch doesn't matching " + command);
        }
    }

    /**
     * Returns the first line made only of digits. It returns -1 for null, no digit line, or a
     * value too large for a long.
     */
    private long parsePowerShellLong(String commandOutput) {
        try {
            if (commandOutput == null) {
                return -1;
            }
            // \R splits on any line break, so both CRLF and LF output are handled.
            for (String line : commandOutput.split("\\R")) {
                String trimmed = line.trim();
                // Lines with signs, decimals or group separators, such as "8,388,608", do not
                // match and are skipped.
                if (!trimmed.isEmpty() && trimmed.matches("\\d+")) {
                    return Long.parseLong(trimmed);
                }
            }
            return -1;
        } catch (Exception e) {
            EUMLog.log("DEBUG", "Failed to parse PowerShell numeric output: " + e);
            return -1;
        }
    }
}
