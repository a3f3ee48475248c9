package com.calvodex.eum.vmware.exceptions;

/**
 * The searched VMware resource is not in the server's inventory.
 */
public class ResourceNotFoundException extends Exception {

	public ResourceNotFoundException(String message) {
		super(message);
	}
}
