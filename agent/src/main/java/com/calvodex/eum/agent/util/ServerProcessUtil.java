package com.calvodex.eum.agent.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;

/**
 * Holds the processes and services chosen for server monitoring, as last saved to
 * data/processlist.json (relative to the working directory).
 */
public class ServerProcessUtil {

	private static final String PROCESS_LIST_FILE = "data" + File.separator + "processlist.json";

	private static JSONArray configuredProcess = new JSONArray();

	/**
	 * Reloads the configured process list from its file; the previous list stays when the file
	 * is missing or cannot be parsed.
	 */
	public static void loadConfiguredProcess() {
		try {
			File file = new File(PROCESS_LIST_FILE);
			if (file.exists()) {
				configuredProcess = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
