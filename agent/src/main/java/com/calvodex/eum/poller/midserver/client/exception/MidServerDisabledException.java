/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.calvodex.eum.poller.midserver.client.exception;

public class MidServerDisabledException extends RuntimeException{

	public MidServerDisabledException(String msg)
	{
		super(msg);
	}
}
