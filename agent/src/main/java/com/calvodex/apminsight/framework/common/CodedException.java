package com.calvodex.apminsight.framework.common;

/**
 * An exception that carries a fixed error code besides its message, e.g. NOT_IN_TXN.
 */
public class CodedException extends Exception {

	private final String code;

	public CodedException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
