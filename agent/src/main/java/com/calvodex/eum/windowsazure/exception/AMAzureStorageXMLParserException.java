package com.calvodex.eum.windowsazure.exception;

/**
 * 
 * A custom exception signalling an error while parsing Azure storage XML.
 * 
 *
 */
public class AMAzureStorageXMLParserException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances readable while the class shape stays the
	 * same.
	 */
	private static final long serialVersionUID = 1L;

	public AMAzureStorageXMLParserException() {
		super();
	}
	public AMAzureStorageXMLParserException(String errMsg) {
		super(errMsg);
	}
	public  AMAzureStorageXMLParserException(Throwable cause) {
		super(cause);
	}
	public AMAzureStorageXMLParserException(String errMsg,
			Throwable cause) {
		super(errMsg,cause);
	}
}
