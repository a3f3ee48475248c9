/*
 * Holds the captured data for one HTTP request and fills it from a Gecko channel: the URL, request
 * and response header text, status, content type and length, and a timestamp for each loading
 * phase. readRequestHdr and readResponseHdr each write a start line and then pass this object to
 * the channel as a header visitor. visitHeader appends each header to the request or response
 * text, depending on the updateRequest flag set around the request visit. The timestamps are
 * written by outside code, and updateResponseTime derives responseTime from them.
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
	 /**
	  * The progress listener uses this value as the map key when it stores this response again.
	  */
	 String url = "";
    long contentLength = -1;
    /**
     * Holds either a raw header value or, after readResponseHdr finishes, one of the categories
     * IMG, SCRIPT, CSS, HTML or OTHERS.
     */
    String contentType = "txt/html";
    String type = "";
    String content = "";
    String headers = "";
    String reqHdr = "";
    String respHdr = "";
    String method = "";
    String originalURL = "";
    String responseText = "";
    long responseStatus = 0;
    long responseTime = 0;
    int size=0;
    
    /**
     * -1 marks a phase that has not been recorded yet.
     */
    long startTime = -1;
    long endTime = -1;

    long resolvingTime = -1;
    long connectingTime= -1;
    long waitingForTime = -1;
    long firstbyteTime = -1;
    /**
     * Set to true on the first receiving event, so the first-byte time is written only once.
     */
    boolean receivingStarted = false;
    
    /**
     * True only while request headers are being visited, which sends visitHeader's output to
     * reqHdr.
     */
    boolean updateRequest = false;
    String resolvedIP = null;
    String host = null;
    String redirectUrl = null;
    String module = "GECKO";
    
    public void setURL(String tUrl)
    {
        url =  tUrl;
    }

    public String getURL() {
		return url;
	}
    
    public void setStartTime(long time)
    {
        startTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(long time)
    {
        endTime = time;
    }
    
    public long getEndTime() {
		return endTime;
	}
 
    public long getResponseStatus(){
    	return responseStatus;
    }
    
    public String getStatusText(){
    	return responseText;
    }
    
    /**
     * Both times must be set first; e.g. start 1000 and end 1350 give 350, while an unset end of
     * -1 gives a negative result.
     */
    public void updateResponseTime(){
        responseTime = endTime - startTime;
    }
    
    public void setContentLength(long size)
    {
        contentLength = size;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Long getContentLength()
    {
        return contentLength;
    }

    public void setContentType(String type)
    {
        contentType = type;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContent(String con)
    {
        content = con;
    }

    /**
     * Each added header is followed by a space and a blank line.
     */
    public void updateHdr(String header){
        headers += (header + " \n\n");
    }
    
    /**
     * Builds the request line from method, path and HTTP version, e.g. GET /index.html HTTP/1.1,
     * then visits each request header with updateRequest set so the headers go to reqHdr.
     */
    public void readRequestHdr(nsIChannel channel){
    	
        // nsIHttpChannel IID
        nsIHttpChannel httpChannel = (nsIHttpChannel)channel.queryInterface("{9277fe09-f0cc-4cd9-bbce-581dd94b0260}");
      
        nsIURI rUri = httpChannel.getReferrer();
        String refererURL = "";
        if(rUri!=null){
        	refererURL = rUri.getSpec();
        }
        
        method = httpChannel.getRequestMethod();
        // nsIHttpChannelInternal IID
        nsIHttpChannelInternal channelInternal = (nsIHttpChannelInternal)httpChannel.queryInterface("{0eb66361-faaa-4e52-8c7e-6c25f11f8e3c}");
        // Single-element arrays act as out-parameters for the version numbers.
        long[] majorVer = new long[1];
        long[] minorVer = new long[1];
        
        channelInternal.getRequestVersion(majorVer, minorVer);
        String requestLine;
        String httpVersion = "HTTP/"+majorVer[0]+"."+minorVer[0];
        nsIURI uri = httpChannel.getURI();
        originalURL = uri.getSpec();
        String path = uri.getPath();
       
        requestLine = method+" "+path+" "+httpVersion;
     
        updateRequest=true;
        reqHdr += requestLine+"\n";
        // visitHeader runs for each header during this call, so updateRequest must stay true until
        // the call returns.
        httpChannel.visitRequestHeaders(this);
        updateRequest=false;
    }
    
    /**
     * Records the status, builds a status line such as HTTP/1.1 200 OK, appends the response
     * headers, then replaces contentType with a coarse category.
     */
    public void readResponseHdr(nsIChannel channel){

        nsIHttpChannel httpChannel = (nsIHttpChannel)channel.queryInterface("{9277fe09-f0cc-4cd9-bbce-581dd94b0260}");

        responseStatus = httpChannel.getResponseStatus();
        responseText = httpChannel.getResponseStatusText();
        nsIHttpChannelInternal channelInternal = (nsIHttpChannelInternal)httpChannel.queryInterface("{0eb66361-faaa-4e52-8c7e-6c25f11f8e3c}");
        long[] majorVer = new long[1];
        long[] minorVer = new long[1];
        channelInternal.getResponseVersion(majorVer, minorVer);
        
        String responseLine;
        String httpVersion = "HTTP/"+majorVer[0]+"."+minorVer[0];
        
        
        responseLine = httpVersion+" "+responseStatus+" "+responseText;
        
        respHdr += responseLine+"\n";
        httpChannel.visitResponseHeaders(this);
        
        // Overwrites any Content-Type captured by visitHeader with the channel's own value before
        // it is categorised.
        contentType = httpChannel.getContentType();

        // The checks run in order and the first match wins; e.g. text/html gives HTML,
        // application/javascript gives SCRIPT, and text/plain falls through to OTHERS.
        if (contentType.indexOf("image") != -1)
            type = "IMG";
        else if (contentType.indexOf("javascript") != -1)
            type = "SCRIPT";
        else if (contentType.indexOf("css") != -1)
            type = "CSS";
        else if (contentType.indexOf("html") != -1)
            type = "HTML";
        else
            type = "OTHERS";
        
        // From here contentType holds the category, not the MIME type.
        setContentType(type);
        // Remember the redirect target
        if(responseStatus == 301 || responseStatus == 302){
        	redirectUrl = httpChannel.getResponseHeader("Location");
        }
        setContentLength(channel.getContentLength());
    }
    
    
    /**
     * Called back by the channel once per header; a Content-Type header in either direction also
     * updates contentType.
     */
    public void visitHeader(String header, String value){
    	if(updateRequest)
    		reqHdr += header+": "+value+"\n";
        else
        	respHdr += header+": "+value+"\n";
    	if(header.equalsIgnoreCase("Content-Type")){
    		contentType = value;
    	}
    }
    
    /**
     * Returns this object for the one listed interface ID and hands every other ID to
     * Mozilla.queryInterface.
     */
    public nsISupports queryInterface(String aIID){
        if (aIID.equals("{0cf40717-d7c1-4a94-8c1e-d6c9734101bb}"))
        	return this;
        return Mozilla.queryInterface(this, aIID);
    }
    
    /**
     * Sums up the URL, status, both header blocks and responseTime, which reads 0 until
     * updateResponseTime has run.
     */
    public String toString(){
    	String str="Response for "+url+"\n";
    	str += ("Response Status : "+responseStatus);
    	str += (reqHdr+"\n\n");
    	str += (respHdr+" \n");
    	str += "Response Time : "+responseTime;  	
    	return str;
    }

	public void setSize(int size) {
		this.size = size;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}
    
}
