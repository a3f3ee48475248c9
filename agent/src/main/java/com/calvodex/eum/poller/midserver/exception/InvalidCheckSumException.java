package com.calvodex.eum.poller.midserver.exception;

/**
 * Checked exception for a downloaded file whose checksum does not match the published one.
 */
public class InvalidCheckSumException extends Exception {

	public InvalidCheckSumException(String error)
	{
		super(error);
	}
}
