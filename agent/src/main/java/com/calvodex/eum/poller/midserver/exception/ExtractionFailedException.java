package com.calvodex.eum.poller.midserver.exception;

/**
 * Checked exception for a zip that could not be extracted; keeps the underlying failure as its
 * cause.
 */
public class ExtractionFailedException extends Exception {

	public ExtractionFailedException(String error, Throwable cause)
	{
		super(error, cause);
	}
}
