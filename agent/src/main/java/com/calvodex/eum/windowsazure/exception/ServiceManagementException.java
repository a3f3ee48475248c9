package com.calvodex.eum.windowsazure.exception;

import com.calvodex.eum.windowsazure.utils.XmlUtil;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Exception class which controls the Error Details regarding Windows Azure Service
 *
 */
public class ServiceManagementException extends RuntimeException{

	/**
	 * Unchecked, so callers are not forced to declare or catch it.
	 */
	private static final long serialVersionUID = 2326081703515154098L;

	/*
	 * the Error Code
	 */
	private int errorCode;
	
	
	/*
	 * the Error Code as string
	 */
	private String errorCodeStr;
	
	/*
	 * the Error Description
	 */
	private String errorDescription;
	
	/*
	 * the status message of the response
	 */
	private String statusMessage;
	
	/*
	 * uniform resource identifier for the request
	 */
	private String uriStr;
	
	/**
	 * Constructor for the Class
	 * @param message
	 */
	public ServiceManagementException(String message){
		// This form leaves uriStr null, so getMessage returns this text unchanged.
		this.errorDescription = message;
	}
	
	/**
	 * Constructor for the Method to construct the Error Message
	 * @param uriStr
	 * @param errorCode
	 * @param errorDescription
	 * @param statusMessage
	 */
	public ServiceManagementException(String uriStr, int errorCode, String errorDescription, String statusMessage){
		this.errorCode = errorCode;
		// Parses errorDescription as XML to fill errorDescription and errorCodeStr; if parsing
		// throws, the raw text is kept as the description.
		processErrorMessage(this.errorCodeStr, errorDescription);
		this.statusMessage = statusMessage;
		this.uriStr = uriStr;
	}
	
	/**
	 * Overrides the Standard getMessage 
	 */
	@Override
	public String getMessage(){
		String toRet = null;
		
		// A non-null uriStr, set only by the four-argument constructor, selects the detailed
		// multi-line message.
		if(this.uriStr != null){
			
			StringBuilder sb =  new StringBuilder("ServiceManagementException occured.");
			sb.append("URL Request :"+this.uriStr + "\n");
			sb.append("Error Code :"+this.errorCode+"\n");
			sb.append("Error Message "+this.statusMessage+"\n");
			sb.append("Error Description :"+this.errorDescription+"\n");
			
		toRet = sb.toString();
			
		}else{
			toRet = this.errorDescription;
		}
		
		return toRet;
	}
	
	/**
	 * Returns the errorCode 
	 * @return errorCode
	 */
	public int getErrorCode(){
		return this.errorCode;
	}
	
	/***
	 * method EXTRACTS ERROR CODE and ERROR DESCRIPTION
	 * @param errorCodeStr
	 * @param errorDescription
	 */
	private void processErrorMessage(String errorCodeStr, String errorDescription){
		try {
			Document doc = XmlUtil.parseXml(errorDescription);
			Element errorElement = "Error".equals(doc.getRootElement().getName()) ? doc.getRootElement() : null;
			// When no Error element is found, the raw text becomes the description and the code
			// string is set to empty.
			if(errorElement == null){
				this.errorDescription = errorDescription;
				this.errorCodeStr = "";
				return;
			}
			// Code and Message are read as children of the root element.
			this.errorCodeStr = doc.getRootElement().elementText("Code");
			this.errorDescription = doc.getRootElement().elementText("Message");
		} catch (AMAzureStorageXMLParserException e) {
			// A parse failure is printed and the raw text is kept as the description.
			e.printStackTrace();
			this.errorDescription = errorDescription;
		}
	}
}
