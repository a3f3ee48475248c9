package com.calvodex.eum.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * Runs a command in its own thread and collects its output (error output merged in) into stdout,
 * each line followed by the output line separator. finished turns true once the command has ended
 * and all its output is read; callers poll it and call stopCommand() when they give up waiting.
 */
public class EUMProcessExecutor extends Thread {

	public volatile boolean finished = false;
	public StringBuilder stdout = new StringBuilder();

	private String command = null;
	private String encoding = null;
	private String outputLineSeperator = System.getProperty("line.separator");
	private volatile Process process = null;

	public EUMProcessExecutor(String command) {
		this.command = command;
	}

	/**
	 * @param encoding charset the command writes its console output in
	 */
	public EUMProcessExecutor(String command, String encoding) {
		this.command = command;
		this.encoding = encoding;
	}

	public void setOutputLineSeperator(String outputLineSeperator) {
		this.outputLineSeperator = outputLineSeperator;
	}

	@Override
	public void run() {
		BufferedReader br = null;
		try {
			// split on white space, as Runtime.exec(String) does
			StringTokenizer st = new StringTokenizer(command);
			String[] cmdArray = new String[st.countTokens()];
			for (int i = 0; st.hasMoreTokens(); i++) {
				cmdArray[i] = st.nextToken();
			}
			ProcessBuilder pb = new ProcessBuilder(cmdArray);
			pb.redirectErrorStream(true);
			process = pb.start();
			br = encoding != null ? new BufferedReader(new InputStreamReader(process.getInputStream(), encoding))
					: new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			while ((line = br.readLine()) != null) {
				stdout.append(line).append(outputLineSeperator);
			}
			process.waitFor();
		} catch (Exception e) {
			EUMLog.log("Exception while executing the command " + command + " : " + Util.getStackTrace(e));
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception e) {
			}
			finished = true;
		}
	}

	/**
	 * Kills the command; the reading thread then ends.
	 */
	public void stopCommand() {
		if (process != null) {
			process.destroy();
		}
	}
}
