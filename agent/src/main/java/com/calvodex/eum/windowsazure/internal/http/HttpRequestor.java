package com.calvodex.eum.windowsazure.internal.http;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.windowsazure.authenticate.SharedKeyCredential;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * Sends HTTP requests and builds the HTTP clients used for them.
 * 
 */

public final class  HttpRequestor {
  private static boolean enableSystemProxy = false;
  private static Hashtable<String, String> proxyConfig = new Hashtable<String, String>();
  private static DefaultHttpClient httpClient = null;
  private static ThreadSafeClientConnManager manager =null;

  public static void initializeRequestor(SSLSocketFactory sslSocketFactory) {
	  HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params,HttpVersion.HTTP_1_1);
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
      
      // Create an HttpClient with the ThreadSafeClientConnManager.
      // This connection manager must be used if more than one thread will
      // be using the HttpClient.
       ThreadSafeClientConnManager oldManager = manager;
       manager = new ThreadSafeClientConnManager(params,schemeRegistry);
       // This replaces the shared client for all later getResponse calls.
       httpClient = new DefaultHttpClient(manager, params);
       if (oldManager != null) {
         oldManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
       }
		//Include Keep-alive headers for all the requests
       httpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy());
	    // Proxy settings are read once, when the client is built. Later calls to setProxyConfig,
	    // enableSystemProxy or removeProxyConfig only take effect after this method runs again.
	    addProxyConfiguration(httpClient);

  }
  
  public static boolean getEnableSystemProxyStatus(){
	  return enableSystemProxy;
  }
  
  public static void enableSystemProxy(boolean enableProxy){
	  enableSystemProxy = enableProxy;
  }
  
  public static void setProxyConfig(Map<String, String> prop){
	  // Entries are merged into existing ones; keys missing from prop keep their old values until
	  // removeProxyConfig. Hashtable throws NullPointerException on null keys or values.
	  proxyConfig.putAll(prop);
  }
  
  /**
   * Both sources are checked whatever enableSystemProxy says. Each source needs both host and
   * port.
   */
  public static boolean proxyExists() {
	  Properties prop = System.getProperties();
	  if(prop.containsKey("http.proxyHost") && prop.containsKey("http.proxyPort")) {
		  return true;
	  } else if(proxyConfig.containsKey("http.proxyHost") && proxyConfig.containsKey("http.proxyPort")) {
		  return true;
	  }
	  return false;
  }
  
  /**
   * This clears JVM-wide system properties, which other code in the same process also sees.
   * Clients that are already built keep their proxy.
   */
  public static void removeProxyConfig(){
	  Properties prop = System.getProperties();
	  prop.remove("http.proxyHost");
	  prop.remove("http.proxyPort");
	  prop.remove("http.proxyUser");
	  prop.remove("http.proxyPassword");
	  prop.remove("http.proxyDomain");
	  proxyConfig.clear();
  }

  /**
   * Method to send an HTTP request and to get an HTTP response
   * 
   * @param uri
   *          the URI of the request
   * @param methodName
   *          the http request's method name
   * @param httpHeaders
   *          the headers passed in the request
   * @param credential
   *          the specific credential for a Microsoft Azure account (needed to
   *          access access services)
   * @throws ClientProtocolException
   *           exception in respect to HTTP protocol
   * @throws IllegalStateException
   *           illegal state of atom
   * @throws IOException
   *           general IO Exception
   * @return HttpWebResponse an object of the HTTP response 
   */
  public static HttpWebResponse sendHttpRequestAndGetResponse(URI uri, String methodName,
      Header[] httpHeaders, SharedKeyCredential credential, int timeOut)
      throws ClientProtocolException, IOException {
    HttpResponse httpResponse = null;
	HttpRequestBase httpRequestBase = null;
    httpRequestBase = HttpRequestor.createHttpRequest(uri, methodName);
    // Common headers go in first and caller headers use setHeader, so a caller header with the
    // same name, such as x-ms-date or x-ms-version, replaces the default.
    addCommonAzureHeadersInHttpRequest(httpRequestBase);
    // add all proper headers into the request
    if (httpHeaders != null)
    {
     for (Header header : httpHeaders) {
        httpRequestBase.setHeader(header.getName(), header.getValue());
    }
    }
    // authentication
    if (credential != null)
    	credential.setSharedKeyInRequest(httpRequestBase);
    // send the request
    httpResponse = HttpRequestor.getResponse(httpRequestBase, false, null, timeOut);
    return new HttpWebResponse(httpResponse);
  }
  
  /**
   * Method to send a SSL HTTP request and to get an HTTP response 
   * 
   * @param uri
   *          the URI of the request
   * @param methodName
   *          the http request's method name
   * @param httpHeaders
   *          the headers passed in the request
   * @param bodyContent
   *          the http request's body content
   * @param sslSocketFactory
   *          the SSL socket factory passed on with the request
   * @throws ClientProtocolException
   *           exception in respect to HTTP protocol
   * @throws IllegalStateException
   *           illegal state of atom
   * @throws IOException
   *           general IO Exception
   * @return HttpWebResponse an object of the HTTP response 
   */
  public static HttpWebResponse sendHttpRequestAndGetSSLResponse(URI uri, String methodName,
		      Header[] httpHeaders, String bodyContent, SSLSocketFactory sslSocketFactory, int timeOut)
		      throws ClientProtocolException, IOException {
	  HttpResponse httpResponse = null;
	  HttpRequestBase httpRequestBase = null;
	  httpRequestBase = HttpRequestor.createHttpRequest(uri, methodName);
	  // add all proper headers into the request
	  if (httpHeaders != null) {
		  for (Header header : httpHeaders) {
			  // Headers are added, so repeated names are all kept. This path adds no common Azure
			  // headers and does no shared-key signing.
			  httpRequestBase.addHeader(header.getName(),header.getValue());
		  }
	  }
	  // A null or empty body sends no entity. A non-empty body works only for POST and PUT; the
	  // cast fails for GET and DELETE. getBytes uses the platform default charset.
	  if(!(bodyContent == null || bodyContent .equals("")))
      	((HttpEntityEnclosingRequest)httpRequestBase).setEntity(new ByteArrayEntity(bodyContent.getBytes()));
	  // send the request
	  httpResponse = HttpRequestor.getResponse(httpRequestBase, true, sslSocketFactory, timeOut);
	  return new HttpWebResponse(httpResponse);
	}

 
 
  /**
   * create an HTTP request for the given method name and URI.
   * 
   * @param methodName
   *          the http request's methodName
   * @param uri
   *          the URI of the request
   * 
   * @return HttpRequestBase a complete http requestBase for specific request.
   */
  public static HttpRequestBase createHttpRequest(URI uri, String methodName) {

    HttpRequestBase httpRequestBase = null;
    // The match ignores case. A null or unknown method name falls through to
    // IllegalArgumentException.
    if ("GET".equalsIgnoreCase(methodName)) {
      httpRequestBase = new HttpGet(uri);
    } else if ("POST".equalsIgnoreCase(methodName)) {
      httpRequestBase = new HttpPost(uri);
    } else if ("DELETE".equalsIgnoreCase(methodName)) {
      httpRequestBase = new HttpDelete(uri);
    } else if ("PUT".equalsIgnoreCase(methodName)) {
      httpRequestBase = new HttpPut(uri);
    } else {
      throw new IllegalArgumentException("Not a valid Http Method");
    }

    return httpRequestBase;

  }

  /**
   * set the request's common headers(ie: x-ms-version, x-ms-date,Content-Length)
   * to a given Http request. 
   * */
  private static void addCommonAzureHeadersInHttpRequest(
      HttpUriRequest httpUriRequest) {
    // generating the GMT date string with proper date format
    SimpleDateFormat sdfrmt = new SimpleDateFormat(
        "EEE, dd MMM yyyy HH:mm:ss z", Locale.UK);
    sdfrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    String msDateFormat = sdfrmt.format(new Date());
    // set Content-Length header
    if (!(httpUriRequest instanceof HttpEntityEnclosingRequest)) {
      httpUriRequest.addHeader("Content-Length", "0");
    }
    // set x-ms-date header
    httpUriRequest.addHeader("x-ms-date", msDateFormat);
    // set x-ms-version header
    httpUriRequest.setHeader("x-ms-version", "2009-09-19");
  }

  /**
   * send a Http request and get the response message
   * 
   * @param httpRequestBase
   *          the complete request 
   * @throws ClientProtocolException
   *           the exception in respect to HTTP protocol
   * @throws IOException
   *           general IO Exception
   * @return HttpResponse an object of the HTTP response
   */
  public static HttpResponse getResponse(HttpRequest httpRequestBase, boolean isSSLRequest , SSLSocketFactory sslSocketFactory, int thresholdSeconds)
		  throws ClientProtocolException, IOException {
	HttpResponse httpResponse = null;
	// Seconds to milliseconds, e.g. 30 becomes 30000. Values above 2147483 seconds overflow int.
	int timeoutMillis = thresholdSeconds * 1000;
	
	// This writes to the params of this request only, so other requests keep their own timeout.
	// A value of 0 seconds gives 0 ms, which HttpClient treats as no timeout.
	httpRequestBase.getParams().setIntParameter("http.socket.timeout", timeoutMillis);
	long responseTimeMilli = -1;
	long timeMillis1 =-1 ;
	long timeMillis2 = -1;
	try{
		timeMillis1 = System.currentTimeMillis();
		// httpClient is only set by initializeRequestor, which must run before any call here. The
		// SSL flag and factory arguments are not used; the shared client's registry decides the
		// socket factory.
		httpResponse = httpClient.execute((HttpUriRequest) (httpRequestBase));
		timeMillis2 = System.currentTimeMillis();
	}finally{
		
		// If execute throws, timeMillis2 is still -1, so the logged time is negative. The URI is
		// still logged.
		responseTimeMilli = (timeMillis2 - timeMillis1);
		String urlToLog = ((HttpUriRequest) httpRequestBase).getURI().toString();
		EUMLog.log("INFO", "HttpResponse :: getResponse() :: URI :: " + urlToLog + " TIME TAKEN :: " + responseTimeMilli + " ms");
	}
    
    return httpResponse;
  }

  /**
   * Each call returns a new client, separate from the shared one, that uses the default SSL socket
   * factory. No keep-alive strategy is set on it.
   */
  public static HttpClient createHttpClient() {
	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params,schemeRegistry);
	    DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
	    addProxyConfiguration(httpclient);
	    return httpclient;
	 }
  
  private static  void addProxyConfiguration(DefaultHttpClient httpClient)
	 {
		// With enableSystemProxy set, every value comes from JVM system properties; otherwise it
		// comes from the map filled by setProxyConfig.
		String proxyHost = enableSystemProxy ? System.getProperty("http.proxyHost") : proxyConfig.get("http.proxyHost");
		// Only the system-property source defaults the port to "80". A missing map entry gives
		// null, which parseInt rejects, so the catch also sets 80.
		String aProxyPort = enableSystemProxy ? System.getProperty("http.proxyPort", "80") : proxyConfig.get("http.proxyPort");
		int proxyPort = 80;
		try{
			proxyPort = Integer.parseInt(aProxyPort);
		}catch(NumberFormatException e){
			proxyPort = 80; //Default 80
		}
		String proxyUserName = enableSystemProxy ? System.getProperty("http.proxyUser") : proxyConfig.get("http.proxyUser");
		String proxyPassword = enableSystemProxy ? System.getProperty("http.proxyPassword") : proxyConfig.get("http.proxyPassword");
		String windowsDomain = enableSystemProxy ? System.getProperty("http.proxyDomain") : proxyConfig.get("http.proxyDomain");
	    // Without a host, no proxy is set, and user, password and domain are ignored.
	    if (proxyHost != null) {
	      HttpHost proxy = new HttpHost(proxyHost, proxyPort);
	      httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	      // Credentials are set only when both user and password are present. The workstation is
	      // empty and the domain may be null.
	      if( (proxyUserName != null) && (proxyPassword != null) ) {
	        AuthScope proxyAuth = new AuthScope(proxyHost, proxyPort, AuthScope.ANY_REALM);
	        NTCredentials credentials = new NTCredentials( proxyUserName, proxyPassword, "", windowsDomain );
	        httpClient.getCredentialsProvider().setCredentials(proxyAuth, credentials);
	        List<String> authPreferenceList = new ArrayList<String>();
	        authPreferenceList.add(AuthPolicy.NTLM);
	      }
	    }
	 }
 
  /**
   * This is the same as createHttpClient, except that https uses the supplied socket factory.
   */
  public static HttpClient createHttpsClient(SSLSocketFactory sslSocketFactory) {
	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
	    DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
	    addProxyConfiguration(httpclient);
	    return httpclient;
	 }
}
