package com.calvodex.eum.agent.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one program with its arguments and waits at most timeOut seconds for it.
 * With readIOStream the output (of the stream named by streamType) is collected into the output
 * buffer and the other stream into the error message; the run fails when the program does not end
 * in time. Without it the program is left running and only its exit value is taken, waiting for it
 * up to the time-out when retryGetExitValue is set; -1 means the program had not ended.
 */
public class ProcessBuilderUtil {

	public static final String DEFAULT_WINDOWS_PATH = "C:\\Windows\\System32\\";
	private static final String INPUT_STREAM = "inputstream";
	private static final String ERROR_STREAM = "errorstream";
	private static final String module = "AGENT";

	private String path = null;
	private List<String> args = null;
	private Map<String, String> environment = null;
	private int timeOut = 0;

	private boolean addWindowsPath = false;
	private boolean doNotUseRuntime = false;
	private boolean readIOStream = true;
	private boolean redirectErrorStream = false;
	private boolean retryGetExitValue = false;
	private String streamType = INPUT_STREAM;
	private File executionDirectory = null;

	private StringBuffer outputBuff = new StringBuffer();
	private StringBuffer errorBuff = new StringBuffer();
	private String errorMsg = null;
	private int exitValue = -1;

	/**
	 * @param path        program to run
	 * @param args        its arguments
	 * @param environment variables added to the program's environment, or null
	 * @param timeOut     seconds to wait for the program
	 */
	public ProcessBuilderUtil(String path, List<String> args, Map<String, String> environment, int timeOut) {
		this.path = path;
		this.args = args;
		this.environment = environment;
		this.timeOut = timeOut;
	}

	public boolean runProcess() {
		Process process = null;
		try {
			List<String> command = new ArrayList<String>();
			command.add(addWindowsPath ? DEFAULT_WINDOWS_PATH + path : path);
			if (args != null) {
				command.addAll(args);
			}
			EUMLog.log(module, "ProcessBuilderUtil :: running " + command);
			if (doNotUseRuntime) {
				ProcessBuilder pb = new ProcessBuilder(command);
				pb.redirectErrorStream(redirectErrorStream);
				if (executionDirectory != null) {
					pb.directory(executionDirectory);
				}
				if (environment != null) {
					pb.environment().putAll(environment);
				}
				process = pb.start();
			} else {
				String[] envp = null;
				if (environment != null) {
					Map<String, String> env = new HashMap<String, String>(System.getenv());
					env.putAll(environment);
					envp = new String[env.size()];
					int i = 0;
					for (Map.Entry<String, String> entry : env.entrySet()) {
						envp[i++] = entry.getKey() + "=" + entry.getValue();
					}
				}
				process = Runtime.getRuntime().exec(command.toArray(new String[0]), envp, executionDirectory);
			}

			if (!readIOStream) {
				if (retryGetExitValue) {
					process.waitFor(timeOut, TimeUnit.SECONDS);
				}
				exitValue = process.isAlive() ? -1 : process.exitValue();
				return true;
			}

			// the error stream is empty when it is redirected into the input stream
			boolean outputFromError = ERROR_STREAM.equalsIgnoreCase(streamType);
			Thread outputReader = startReader(outputFromError ? process.getErrorStream() : process.getInputStream(), outputBuff);
			Thread errorReader = startReader(outputFromError ? process.getInputStream() : process.getErrorStream(), errorBuff);
			if (!process.waitFor(timeOut, TimeUnit.SECONDS)) {
				process.destroy();
				errorMsg = "Process did not end within " + timeOut + " seconds";
				EUMLog.log(module, "ProcessBuilderUtil :: " + errorMsg + " : " + command);
				return false;
			}
			outputReader.join();
			errorReader.join();
			exitValue = process.exitValue();
			if (errorBuff.length() > 0) {
				errorMsg = errorBuff.toString();
			}
			return true;
		} catch (Exception e) {
			errorMsg = e.getMessage();
			EUMLog.log(module, "ProcessBuilderUtil :: Exception while running " + path + " : " + Util.getStackTrace(e));
			if (process != null && process.isAlive()) {
				process.destroy();
			}
			return false;
		}
	}

	private Thread startReader(final InputStream is, final StringBuffer buffer) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
					String line = null;
					while ((line = br.readLine()) != null) {
						buffer.append(line).append("\n");
					}
				} catch (Exception e) {
					EUMLog.log(module, "ProcessBuilderUtil :: Exception while reading process output : " + e.getMessage());
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	public StringBuffer getOutputBuff() {
		return outputBuff;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getExitValue() {
		return exitValue;
	}

	public void setAddWindowsPath(boolean addWindowsPath) {
		this.addWindowsPath = addWindowsPath;
	}

	public void setDoNotUseRuntime(boolean doNotUseRuntime) {
		this.doNotUseRuntime = doNotUseRuntime;
	}

	public void setExecutionDirectory(File executionDirectory) {
		this.executionDirectory = executionDirectory;
	}

	public void setReadIOStream(boolean readIOStream) {
		this.readIOStream = readIOStream;
	}

	public void setRedirectErrorStream(boolean redirectErrorStream) {
		this.redirectErrorStream = redirectErrorStream;
	}

	public void setRetryGetExitValue(boolean retryGetExitValue) {
		this.retryGetExitValue = retryGetExitValue;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}
}
