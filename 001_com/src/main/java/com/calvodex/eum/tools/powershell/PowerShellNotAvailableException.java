package com.calvodex.eum.tools.powershell;

/**
 * Neither pwsh nor powershell could be started on this machine.
 */
public class PowerShellNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public PowerShellNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
