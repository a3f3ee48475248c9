package com.calvodex.eum.isp.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a command line (split on blanks, no shell) and returns its exit code with the combined
 * standard output and error text.
 */
public class ISPCommandExecutor {

	public static ISPCommandResult execute(String command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command.trim().split("\\s+"));
		builder.redirectErrorStream(true);
		Process process = builder.start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append("\n");
			}
		}
		int exitCode = process.waitFor();
		return new ISPCommandResult(exitCode, output.toString());
	}
}
