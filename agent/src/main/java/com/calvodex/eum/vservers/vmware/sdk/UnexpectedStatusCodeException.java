package com.calvodex.eum.vservers.vmware.sdk;

/**
 * Thrown when a server answers with a status code the caller does not handle.
 */
public class UnexpectedStatusCodeException extends Exception {

	public UnexpectedStatusCodeException(String message) {
		super(message);
	}
}
