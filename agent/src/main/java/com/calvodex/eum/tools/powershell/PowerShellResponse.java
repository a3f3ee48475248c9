package com.calvodex.eum.tools.powershell;

/**
 * Outcome of one script run: what it wrote to standard output, whether it failed (non-zero exit
 * or timeout) and whether it was stopped for running past the allowed time.
 */
public class PowerShellResponse {

	private String commandOutput = "";
	private boolean error;
	private boolean timeout;

	public PowerShellResponse() {
	}

	public PowerShellResponse(String commandOutput, boolean error, boolean timeout) {
		this.commandOutput = commandOutput;
		this.error = error;
		this.timeout = timeout;
	}

	public String getCommandOutput() {
		return commandOutput;
	}

	public boolean isError() {
		return error;
	}

	public boolean isTimeout() {
		return timeout;
	}
}
