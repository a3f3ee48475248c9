package com.calvodex.eum.vservers.vdi.util;

import com.calvodex.eum.tools.powershell.PowerShellResponse;

/**
 * Result of one VDI script run: the shell's response, and the message of the exception that kept
 * the run from finishing (timeout, no PowerShell, ...), null when there was none. The response is
 * an empty one until a run sets it.
 */
public class ScriptResponseBean {

	private PowerShellResponse response = new PowerShellResponse();
	private String exceptionMessage;

	public PowerShellResponse getResponse() {
		return response;
	}

	public void setResponse(PowerShellResponse response) {
		this.response = response;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}
}
