/*
 * Wraps an Apache HttpClient response, parsing its status line, selected headers and entity once
 * in the constructor and exposing the results through getters. parseWebResponse must run before
 * isSuccess is computed, because success depends on the parsed status code. The entity's content
 * stream is fetched during construction, so callers read the body through getInputStream and
 * release it with close. Headers the response lacks leave their fields null, and contentLength
 * then stays 0.
 */
package com.calvodex.eum.windowsazure.internal.http;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.windowsazure.utils.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The class for HTTP response.
 * 
 */
public final class HttpWebResponse {

  private String errorStatusMessage;
  private int statusCode;
  private String contentType;
  private InputStream inputStream;
  private Header[] headers;
  private Timestamp lastModified;
  private long contentLength;
  private String contentLanguage;
  private String contentLocation;
  private String contentMD5;
  private String contentRange;
  private String contentEncoding;
  private String dateStr;
  private HttpEntity httpentity;
  private HttpResponse httpResponse;
  private boolean isSuccess = false;


  /**
   * the constructor for HttpWebResponse.
   * 
   * @param httpResponse
   *          a basic HttpResponse.
   * @throws IllegalStateException
   *           illegal state of atom
   * @throws IOException
   *           general IO Exception
   */
  public HttpWebResponse(HttpResponse httpResponse)
      throws IllegalStateException, IOException {
    // The response must be stored before parsing, because parseWebResponse reads everything from
    // this field.
    this.httpResponse = httpResponse ;
    parseWebResponse();
    // Only status 200 counts as success; other 2xx codes such as 201 or 204 leave isSuccess false.
    this.isSuccess = (this.statusCode == HttpStatus.SC_OK);
    EUMLog.log("DEBUG","STATUS CODE="+this.statusCode + "/tError Message :" + this.errorStatusMessage);

  }
  
  

  /**
   * parse the values of HTTP response's relevant information.
   * 
   * @throws IllegalStateException
   *           illegal state of atom
   * @throws IOException
   *           general IO Exception
   */
  private void parseWebResponse() throws IllegalStateException, IOException {

    this.statusCode = httpResponse.getStatusLine().getStatusCode();
	// The reason phrase is stored whatever the status, so a 200 response usually carries "OK" here
	// rather than an error text.
	this.errorStatusMessage = httpResponse.getStatusLine().getReasonPhrase();
    headers = httpResponse.getAllHeaders();
    
    Header header = null;
    
    // Each lookup takes only the first header of that name; later duplicates stay reachable only
    // through getHeaders.
    if ((header = this.httpResponse.getFirstHeader("Last-Modified")) != null) {
    	
        String time = header.getValue();
        if(time != null){
        	lastModified = Utilities.getTimestampFromString(time);
        }
        
      }
    
    if ((header = this.httpResponse.getFirstHeader("Content-Language")) != null) {
      this.contentLanguage = header.getValue();
    }
    if ((header = this.httpResponse.getFirstHeader("Content-Location")) != null) {
        this.contentLocation = header.getValue();
    }
    if ((header = this.httpResponse.getFirstHeader("Content-Range")) != null) {
        this.contentRange = header.getValue();
    }
    if ((header = this.httpResponse.getFirstHeader("Content-MD5")) != null) {
        this.contentMD5 = header.getValue();
    }
    if ((header = this.httpResponse.getFirstHeader("Content-Encoding")) != null) {
        this.contentEncoding = header.getValue();
    }
    // A response without a Date header leaves dateStr null.
    if ((header = this.httpResponse.getFirstHeader("Date")) != null) {
        this.dateStr = header.getValue();
    }
    
    // Content type, length and stream are read only when an entity exists; without one they stay
    // null, 0 and null.
    final HttpEntity entity = httpResponse.getEntity();
    if(entity != null){
    	this.httpentity = entity;  
	    if ((header = httpResponse.getEntity().getContentType()) != null) {
	    	String contentTypeString = header.getValue();
	    	contentType = contentTypeString;
	    }
	    
	    // The length comes from the response header, not the entity; a missing header or a
	    // non-numeric value such as "abc" leaves 0.
	    if ((header = httpResponse.getFirstHeader("Content-Length")) != null) {
	        try {
	          contentLength = Long.parseLong(header.getValue());
	        } catch (NumberFormatException e) {
	          contentLength = 0;
	        }
	    }
	    // The stream is fetched once and kept, so close() shuts the same stream that
	    // getInputStream hands to callers.
	    this.inputStream = httpResponse.getEntity().getContent();
	    
    }
    

  }

  /**
   * get the response's error status message if an error exists.
   * 
   * @return error status message.
   */
  public String getErrorStatusMessage() {
    return this.errorStatusMessage;
  }
/**
 * get the response's status code.
 * 
 * @return status code.
 */
  public int getStatusCode() {
    return this.statusCode;
  }
/**
 * get the response's content type.
 * 
 * @return content type.
 */
  public String getContentType() {
    return this.contentType;
  }

  public InputStream getInputStream() {
    return this.inputStream;
  }

  public Header[] getHeaders() {
    return this.headers;
  }

  public Timestamp getLastModified() {
    return this.lastModified;
  }

  public long getContentLength() {
    return this.contentLength;
  }

  public String getContentLanguage(){
	  return this.contentLanguage;
  }
  
  public String getContentLocation(){
	  return this.contentLocation;
  }
  
  public String getContentMD5(){
	  return this.contentMD5;
  }
  
  public String getContentRange(){
	  return this.contentRange;
  }
  
  public String getContentEncoding(){
	  return this.contentEncoding;
  }
  
  public String getDate(){
	  return this.dateStr;
  }  

  public HttpResponse getHttpResponse(){
	  return this.httpResponse;
  }
  
  /**
   * Reflects only the 200 check made in the constructor, not whether the body has been read.
   */
  public boolean isSuccess() {
	  return this.isSuccess;
  }
 
  public HttpEntity getHttpEntity() {
	  return this.httpentity;
  }
  public void close()
  {
	  final HttpEntity entity = this.httpResponse.getEntity();
      // Nothing is closed for a missing or non-streaming entity or a null stream.
      if (entity != null && entity.isStreaming() && this.inputStream != null)
      {
         try
       {
			this.inputStream.close();
       }
       catch(final IOException e)
       {
          // A failure while closing is printed and swallowed, so close never throws and can sit in
          // cleanup code without a catch.
          e.printStackTrace();
       }
      }
	  
  }
}
