/*
 * Checked exception whose getErrorCode always returns 10200, whichever constructor built it.
 */
package com.calvodex.eum.vmware.exceptions;

public class BadRequestException extends Exception {
	private int errorCode = 10200;
	
	public BadRequestException() {
		super();
	}
	
	
	public BadRequestException(String message) {
		super(message);	
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
