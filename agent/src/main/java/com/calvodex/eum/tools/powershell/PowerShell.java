package com.calvodex.eum.tools.powershell;

import com.calvodex.eum.util.EUMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * A PowerShell process (pwsh, else Windows PowerShell) that runs one script. The call is written
 * to the process's standard input, so arguments such as passwords never show on its command line.
 * openSession starts the process, executeScript runs the script in it and waits for its end, close
 * ends the process if it still runs.
 */
public class PowerShell {

	private static final String[] EXECUTABLES = { "pwsh", "powershell" };

	/**
	 * 0 waits for the script however long it runs.
	 */
	private long maxWaitTime = 0;

	private volatile Process process;

	public void setMaxWaitTime(long maxWaitTimeInMillis) {
		this.maxWaitTime = maxWaitTimeInMillis;
	}

	public void openSession() throws PowerShellNotAvailableException {
		IOException lastException = null;
		for (String executable : EXECUTABLES) {
			try {
				process = new ProcessBuilder(executable, "-NoLogo", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", "-").start();
				return;
			} catch (IOException e) {
				lastException = e;
			}
		}
		throw new PowerShellNotAvailableException("PowerShell is not available (pwsh, powershell)", lastException);
	}

	/**
	 * params are PowerShell arguments as written on a command line, e.g. 'host' 'domain'.
	 */
	public PowerShellResponse executeScript(String scriptPath, String params) throws IOException, InterruptedException {
		Process shell = process;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		Thread outputReader = startReader(shell.getInputStream(), output);
		Thread errorReader = startReader(shell.getErrorStream(), error);

		String command = "& '" + scriptPath.replace("'", "''") + "'" + ((params != null) ? " " + params : "") + System.lineSeparator();
		try (OutputStream in = shell.getOutputStream()) {
			in.write(command.getBytes(Charset.defaultCharset()));
		}

		boolean finished;
		try {
			if (maxWaitTime > 0) {
				finished = shell.waitFor(maxWaitTime, TimeUnit.MILLISECONDS);
			} else {
				shell.waitFor();
				finished = true;
			}
		} catch (InterruptedException e) {
			stop(shell);
			throw e;
		}
		if (!finished) {
			EUMLog.log("DEBUG", "PowerShell: " + scriptPath + " did not end within " + maxWaitTime + "ms, so it is stopped.");
			stop(shell);
		}
		outputReader.join();
		errorReader.join();

		String errorText = error.toString(Charset.defaultCharset());
		if (!errorText.trim().isEmpty()) {
			EUMLog.log("DEBUG", "PowerShell: " + scriptPath + " error output: " + errorText);
		}
		boolean failed = !finished || shell.exitValue() != 0;
		return new PowerShellResponse(output.toString(Charset.defaultCharset()), failed, !finished);
	}

	public void close() {
		Process shell = process;
		if (shell != null && shell.isAlive()) {
			stop(shell);
		}
	}

	/**
	 * Ends the shell and whatever the script started, which would otherwise keep the output open.
	 */
	private static void stop(Process shell) {
		shell.descendants().forEach(ProcessHandle::destroyForcibly);
		shell.destroyForcibly();
	}

	private static Thread startReader(final InputStream stream, final ByteArrayOutputStream sink) {
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				int read;
				try {
					while ((read = stream.read(buffer)) != -1) {
						sink.write(buffer, 0, read);
					}
				} catch (IOException e) {
					// the stream ends when the process is stopped
				}
			}
		}, "PowerShellReader");
		reader.setDaemon(true);
		reader.start();
		return reader;
	}
}
