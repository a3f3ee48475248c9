package com.calvodex.eum.selfmonitor.datacollection;

import com.calvodex.eum.util.EUMLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a PowerShell script file with arguments and collects its combined output. A script still
 * running after the timeout is killed and reported as failed.
 */
public class WindowsMetricsScriptRunner {

    public static ScriptRunResult run(String scriptPath, List<String> arguments, long timeoutMs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add("powershell");
        command.add("-NoProfile");
        command.add("-ExecutionPolicy");
        command.add("Bypass");
        command.add("-File");
        command.add(scriptPath);
        command.addAll(arguments);

        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read on its own thread so a full pipe cannot block the script.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (Exception e) {
                EUMLog.log("DEBUG", "Exception while reading PowerShell output " + e);
            }
        }, "WindowsMetricsScriptRunner");
        reader.start();

        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            reader.join(1000);
            EUMLog.log("DEBUG", "PowerShell script " + scriptPath + " timed out after " + timeoutMs + " ms");
            return new ScriptRunResult(-1, output.toString(StandardCharsets.UTF_8.name()));
        }
        reader.join(timeoutMs);
        return new ScriptRunResult(process.exitValue(), output.toString(StandardCharsets.UTF_8.name()));
    }

    public static class ScriptRunResult {
        private final int exitCode;
        private final String output;

        ScriptRunResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean isSuccess() {
            return exitCode == 0;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }
    }
}
