package com.calvodex.eum.tools.powershell;

/**
 * Neither pwsh nor powershell could be started on this machine.
 */
public class PowerShellNotAvailableException extends Exception {

	public PowerShellNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
