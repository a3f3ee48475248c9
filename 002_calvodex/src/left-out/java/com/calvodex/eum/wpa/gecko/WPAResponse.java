/*
 * Collects one HTTP exchange from a Gecko channel into a serializable record. readRequestHdr
 * builds a request line and header block, while readResponseHdr builds the status line, the
 * response headers, a coarse resource category, the redirect target and the length. The object
 * passes itself to the channel as the header visitor, and the updateRequest flag decides whether
 * each visited header goes to the request or the response text. Start and end times come from the
 * caller, and updateResponseTime derives their difference.
 */
package com.calvodex.eum.wpa.gecko;

import java.io.Serializable;

import org.mozilla.interfaces.nsIChannel;
import org.mozilla.interfaces.nsIHttpChannel;
import org.mozilla.interfaces.nsIHttpChannelInternal;
import org.mozilla.interfaces.nsIHttpHeaderVisitor;
import org.mozilla.interfaces.nsISupports;
import org.mozilla.interfaces.nsIURI;
import org.mozilla.xpcom.Mozilla;

public class WPAResponse implements Serializable,nsIHttpHeaderVisitor{
	private static final long serialVersionUID = 1L;
	String url = "";
	long contentLength=-1;
	String contentType = "txt/html",type="";
	String content = "",headers="",reqHdr="",respHdr="";
	String method="",originalURL="";
	String responseText = "";
	long responseStatus = 0;
	long responseTime = 0;
	int size = 0;
	long startTime=-1,endTime=-1,resolvingTime=-1,connectingTime=-1,waitingForTime=-1, firstbyteTime=-1;
	boolean receivingStarted = false;
	boolean updateRequest = false;
	String resolvedIP = null;
	String host = null;
	String redirectUrl = null;
	String module="GECKO";
	
	public void setURL (String tUrl){
		url = tUrl;
	}
	public String getURL(){
		return url;
	}
	
	public void setStartTime(long time){
		startTime = time;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	public void setEndTime(long time){
		endTime = time;
	}
	
	public long getEndTime(){
		return endTime;
	}
	
	public long getResponseStatus(){
		return responseStatus;
	}
	
	public String getStatusText(){
		return responseText;
	} 
	
	/**
	 * Needs setStartTime and setEndTime first. Left at the -1 defaults the result is 0; start 1000
	 * and end 1450 give 450.
	 */
	public void updateResponseTime(){
		responseTime = endTime - startTime;
	}
	
	public void setContentLength(long size) {
		contentLength = size;
	}
	
	public Long getContentLength() {
		return contentLength;
	}
	
	public void setContentType(String type) {
		contentType = type;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContent (String con){
		content = con;
	}
	
	/**
	 * Each call appends the text followed by a space and a blank line, so headers keeps growing
	 * across calls.
	 */
	public void updateHdr(String header){
		headers = headers + header+" \n\n";
	}
	
	/**
	 * This method captures the request information of the HTTP channel
	 * @param channel
	 */
	public void readRequestHdr(nsIChannel channel) {
		// nsIHttpChannel interface id
		nsIHttpChannel httpChannel = (nsIHttpChannel) channel.queryInterface("{9277fe09-f0cc-4cd9-bbce-581dd94b0260}");
		nsIURI rUri = httpChannel.getReferrer();
		String refererURL = "";
		if(rUri != null){
			refererURL = rUri.getSpec();
		}
		method = httpChannel.getRequestMethod();
		// nsIHttpChannelInternal interface id
		nsIHttpChannelInternal chInternal = (nsIHttpChannelInternal) httpChannel
		              .queryInterface("{0eb66361-faaa-4e52-8c7e-6c25f11f8e3c}");
		// Single-element arrays act as out-parameters for the XPCOM version call; values 1 and 1
		// yield "HTTP/1.1".
		long[] majorVer = new long[1];
		long [] minorVer = new long[1];
		chInternal.getRequestVersion(majorVer,minorVer);
		String http_Version  = "HTTP/"+majorVer[0]+"."+minorVer[0];
		
		nsIURI nsIUri = httpChannel.getURI();
		originalURL= nsIUri.getSpec();
		String path = nsIUri.getPath();
		// The request line uses the URI path, not the full spec, e.g. "GET /index.html HTTP/1.1".
		String corLine  = method+" "+path+" "+http_Version;
		// While the flag is set, visitHeader writes into reqHdr; clearing it afterwards sends
		// later response visits to respHdr.
		updateRequest = true;
		reqHdr = reqHdr+corLine+"\n";
		httpChannel.visitRequestHeaders(this);
		updateRequest = false;
	}
	
	/**
	 * This will visit specific response parameter 
	 * It will record essential headers and content Type
	 * @param channel
	 */
   public void readResponseHdr(nsIChannel channel){
	   nsIHttpChannel httpChannel = (nsIHttpChannel) channel.queryInterface("{9277fe09-f0cc-4cd9-bbce-581dd94b0260}");
	   responseStatus = httpChannel.getResponseStatus();
	   responseText = httpChannel.getResponseStatusText();
	   nsIHttpChannelInternal chInternal = (nsIHttpChannelInternal) httpChannel
       .queryInterface("{0eb66361-faaa-4e52-8c7e-6c25f11f8e3c}");
   	   long[] majorVer = new long[1];
   	   long [] minorVer = new long[1];
   	   chInternal.getResponseVersion(majorVer,minorVer);
   	   String http_Version  = "HTTP/" +majorVer[0]+"."+minorVer[0];
   	   String corLine  = http_Version+" "+responseStatus+" "+responseText;
   	   respHdr = respHdr+corLine+"\n";
   	   // Visiting may set contentType from a Content-Type header, but the next line overwrites it
   	   // with the channel's own content type.
   	   httpChannel.visitResponseHeaders(this);
   	   contentType = httpChannel.getContentType();
	   // The substring checks run in this order and the first match wins. "application/javascript"
	   // becomes SCRIPT, "text/html" becomes HTML, and a type matching none, such as
	   // "application/json", becomes OTHERS.
	   if(contentType.indexOf("image") != -1){
		   type = "IMG";
	   }else if(contentType.indexOf("javascript")!=-1){
		   type = "SCRIPT";
	   }else if(contentType.indexOf("css")!=-1){
		   type = "CSS";
	   }else if(contentType.indexOf("html")!=-1){
		   type = "HTML";
	   }else{
		   type = "OTHERS";
	   }
	   
	   // From here on contentType holds the category, not the MIME type, so getContentType returns
	   // values like IMG.
	   setContentType(type);
	   
	   // if status is 301 or 302 capture redirect url
	   if(responseStatus == 301 || responseStatus == 302){
		   // Only these two statuses set redirectUrl; for any other status it keeps its previous
		   // value, null by default.
		   redirectUrl = httpChannel.getResponseHeader("Location");
	   }
	   setContentLength(channel.getContentLength());
   }
   
	/**
	 * Called for each header while visiting the request or response headers
	 */
    public void visitHeader(String header, String value) {
    	// Each header adds one "Name: value" line to whichever block the flag selects.
    	if(updateRequest){
    		reqHdr = reqHdr+header+": "+value+"\n";
    	}else{
    	   respHdr = respHdr+header+": "+value+"\n";
    	}
    	if(header.equalsIgnoreCase("Content-Type"))
    		contentType = value;
    }
    
    /**
     * Returns this object for the header-visitor interface so the channel can call visitHeader;
     * every other ID goes to the Mozilla bridge.
     */
    public nsISupports queryInterface(String aIID) {
        // nsIHttpHeaderVisitor interface id
        if (aIID.equals("{0cf40717-d7c1-4a94-8c1e-d6c9734101bb}")) {
           return this;
        } else {
           return Mozilla.queryInterface(this, aIID);
        }
    }
    
    public String toString(){
    	String str="Response for "+url+"\n";
    	str=str+"Response Status : "+responseStatus;
    	str=str+reqHdr+"\n\n";
    	str=str+respHdr+" \n";
    	str=str+"Response Time : "+responseTime;
    	return str;
    }

	public void setSize(int size) {
		this.size = size;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
