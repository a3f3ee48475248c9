/*
 * Checked exception whose getErrorCode always returns 10201; neither constructor can change that
 * code.
 */
package com.calvodex.eum.vmware.exceptions;

public class ForbiddenRequestException extends Exception {
	private int errorCode = 10201;
	
	public ForbiddenRequestException() {
		super();
	}
	
	public ForbiddenRequestException(String message) {
		super(message);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
