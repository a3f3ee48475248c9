/*
 * Carries the outcome of one connection attempt. On success it holds the AS400 handle, signon
 * response time and days until password expiry; on failure it holds an error code and message.
 * Every shorter constructor and both failure factories funnel into the six-argument constructor.
 * They fill unused fields with -1, null or an empty string.
 */
package com.adventnet.server.as400.connection;

import com.ibm.as400.access.AS400;

/**
 * Connection result container with success and error attributes.
 * 
 * <p>Holds connection attempt result including metrics and AS400 handle on success,
 * or error information on failure.</p>
 * 
 * <p>Failure factory: {@code AS400ConnectionResult.failure(errorCode)}</p>
 * 
 * <p>Thread-safety: Immutable after construction</p>
 */
public class AS400ConnectionResult {
	private final boolean success;
	private final AS400 as400;
	private final long responseTimeMs;
	private final int passwordDaysToExpire;
	private final int errorCode;
	private final String errorMsg;

	public AS400ConnectionResult(int errorCode) {
		// A failure given no message stores an empty string, not null.
		this(errorCode, "");
	}

	public AS400ConnectionResult(int errorCode, String errorMsg) {
		// Failure results hold a null handle and -1 for response time and days to expire.
		this(false, null, -1, -1, errorCode, errorMsg);
	}

	public AS400ConnectionResult(AS400 as400, long responseTimeMs, int passwordDaysToExpire) {
		// Success results store -1 as the error code, so getErrorCode is meaningful only when
		// isSuccess is false.
		this(true, as400, responseTimeMs, passwordDaysToExpire, -1, "");
	}

	public AS400ConnectionResult(boolean success, AS400 as400, long responseTimeMs, int passwordDaysToExpire,
			int errorCode, String errorMsg) {
		super();
		this.success = success;
		this.as400 = as400;
		this.responseTimeMs = responseTimeMs;
		this.passwordDaysToExpire = passwordDaysToExpire;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}
	
	public static AS400ConnectionResult failure(int errorCode) {
		return new AS400ConnectionResult(errorCode);
	}
	
	public static AS400ConnectionResult failure(int errorCode, String errorMsg) {
		return new AS400ConnectionResult(errorCode, errorMsg);
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public AS400 getAs400() {
		return as400;
	}
	
	public long getResponseTimeMs() {
		return responseTimeMs;
	}
	
	public int getPasswordDaysToExpire() {
		return passwordDaysToExpire;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
}
