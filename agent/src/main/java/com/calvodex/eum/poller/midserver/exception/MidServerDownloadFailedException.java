/*
 * Checked exception that carries a message and, optionally, the underlying cause; callers must
 * declare or catch it.
 */
package com.calvodex.eum.poller.midserver.exception;

public class MidServerDownloadFailedException extends Exception {

	public MidServerDownloadFailedException(String error)
	{
		super(error);
	}
	public MidServerDownloadFailedException(String error, Throwable cause)
	{
		super(error, cause);
	}
}
