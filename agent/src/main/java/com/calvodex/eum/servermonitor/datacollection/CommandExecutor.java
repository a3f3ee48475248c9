package com.calvodex.eum.servermonitor.datacollection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a shell command on this machine and returns its output lines.
 */
public class CommandExecutor {

	public static List<String> executeCommand(String command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		}
		process.waitFor();
		return lines;
	}
}
