package com.calvodex.eum.url.httpclient;

import com.calvodex.eum.url.datacollection.AWSIAMCredentials;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;

/**
 * Common contract for the HTTP clients. It covers request methods, timeouts, proxy and target
 * authentication, DNS and IP selection, TLS and Kerberos settings, and per-request results such as
 * cookies and tried IPs.
 */
public interface HttpClientInterface {

	/**
	 * Labels for the protocol version, HTTP/1.1 and HTTP/2.
	 */
	public static final String HTTP_VERSION_1_1 = "H1.1";
	public static final String HTTP_VERSION_2 = "H2";

	/**
	 * Switches the execution context. In AbstractHttpConnection this may shut down the live client
	 * first, when the previous context needed its own client.
	 */
	public void setContext(String context);
	
	/**
	 * set the connection timeout
	 * 
	 * */
	public void setTimeout(Duration duration);

	/**
	 * set the socket connection timeout
	 * 
	 * */
	public void setSOTimeOut(Duration duration);

	/**
	 * set the client object life time
	 * @param duration
	 */
	public void clientLifeTime(Duration duration);
	
	/**
	 * gets the connection timeout
	 * */
	public Duration timeout();
	
	/**
	 * gets the socket connection timeout
	 * 
	 * */
	public Duration soTimeOut();
	
	/**
	 * gets the client object life time
	 * @return
	 */
	public Duration clientLifeTime();

	/**
	 * Integer form kept only for older callers. The Duration overload is the non-deprecated
	 * counterpart.
	 */
	@Deprecated
	public void setSOTimeOut(int timeout);

	/**
	 * Set the URL of the API
	 * 
	 * @param url
	 */
	public void setURL(String url);

	/**
	 * Set the proxy credentials if needed
	 * 
	 * @param proxyHost
	 * @param proxyPort
	 * @param proxyUserName
	 * @param proxyPassword
	 */
	public void setProxyDetails(String proxyHost, int proxyPort, String proxyUserName, String proxyPassword);

	/**
	 * Set the Target auth  credentials if needed
	 * 
	 * @param targetAuthHost
	 * @param targetAuthPort
	 * @param targetAuthUserName
	 * @param targetAuthPassword
	 */
	public void setTargetAuthDetails(String targetAuthHost, int targetAuthPort, String targetAuthUserName, String targetAuthPassword);
	
	/**
	 * Set additional properties to the HTTP client connection
	 * 
	 * @param properties
	 */
	public void setConnectionProperties(Properties properties);

	/**
	 * Set the timeout
	 * 
	 * @param connectTimeout
	 */
	@Deprecated
	public void setTimeout(long connectTimeout);

	/**
	 * to automatically handle http response that have status 301/302
	 * 
	 * @param values
	 */
	public void setHandleRedirection(boolean values);

	/**
	 * Set the redirection limit
	 * 
	 * @param limit
	 */
	public void setRedirectionLimit(int limit);

	/**
	 * Disable reading of buffered input stream
	 * 
	 * @param readContent
	 */
	public void setReadContent(boolean readContent);

	/**
	 * Set default headers for individual requests
	 * 
	 * @param headers
	 */
	public void setDefaultHeaders(NVPair[] headers);

	/**
	 * 
	 * Post the message to the end point
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param body
	 *            Message to posted
	 * @param headers
	 *            HTTP headers
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response Post(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Post the message to the end point
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param body
	 *            Message to posted
	 * @param headers
	 *            HTTP headers
	 * @param queryParams
	 *            Query params to be added to the URL
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response Post(String url, String body, NVPair[] headers, NVPair[] queryParams)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Post the message to the end point
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param formData
	 *            Form data to be posted
	 * @param headers
	 *            HTTP headers
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response Post(String url, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;
	
	/**
	 * Post the message to the end point
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param formData
	 *            Form data to be posted
	 * @param headers
	 *            HTTP headers
	 * @param queryParams
	 *            Query params to be added to the URL
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response Post(String url, NVPair[] formData, NVPair[] headers, NVPair[] queryParams)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * 
	 * Post the message to the end point
	 * 
	 * @param url         Rest Api end point 
	 * @param body Message
	 *            to posted 
	 * @param headers HTTP headers
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response PostXml(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Post bytes to the server
	 * 
	 * @param url
	 *            Url for post request
	 * @param rawBuffer
	 *            Byte data to be posted
	 * @param headers
	 *            Custom headers
	 * @return Response from the server
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 * @throws Exception
	 */
	public Response PostBytes(String url, byte[] rawBuffer, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * 
	 * Sends HTTP HEAD message to the url
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param body
	 *            Message to posted
	 * @param headers
	 *            HTTP headers
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response Head(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * 
	 * Sends HTTP GET message to the url
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param body
	 *            Message to posted
	 * @param headers
	 *            HTTP headers
	 * @return {@link Response}
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response Get(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Closes the client that belongs to the given context name. AbstractHttpConnection passes the
	 * outgoing context here before switching.
	 */
	public void shutdown(String context);

	/**
	 * Logger used by the implementation for its own output.
	 */
	public void setLogger(Logger logger);

	/**
	 * Set certificate authentication
	 */
	public void setClientCertAuthentication(KeyManagerFactory kmf);

	/**
	 * Passes a download size in bytes to the implementation.
	 */
	public void setDownloadSize(long downloadSize);

	/**
	 * set whether SNI required or not
	 */
	public void setUseSNI(boolean useSNI);

	/**
	 * Set if you need the entire content before the request is reported as
	 * completed
	 */
	public void includeStreamReadInLastByte(boolean value);

	/**
	 * Set support for SSL protocols
	 */
	public void setSSLProtocols(String sslProto);

	/**
	 * NameServer to be used for resolving the URL.
	 * 
	 * @param nameServer, nameServers comma separated.
	 */
	public void setNameServer(String nameServer);

	/**
	 * Enable / Disable the name server
	 * 
	 * @param enabled
	 */
	public void setNameServerEnabled(boolean enabled);

	/**
	 * use IPV6 enable/disable
	 */
	public void setUseIPV6(int useIPV6);

	/*
	 * Enable/Disable DNS Cache
	 * 
	 */
	public void setUseDNSCache(boolean useDNSCache);

	/**
	 * Forced IPs that will be used
	 * 
	 * @param ips comma separated list of ips that will be used.
	 */
	public void setForcedIPs(String ips);

	/**
	 * Set the HTTP request retry count
	 * 
	 * @param httpRequestRetryCount
	 */
	public void setHttpRequestRetryCount(int httpRequestRetryCount);

	/**
	 * Gets the resolved IP address
	 *
	 * @return
	 */
	public String getResolvedIp();

	/**
	 * Get list of IPs that was tried to reach the url
	 */
	public List<String> getTriedIPs();

	/**
	 * Companion to getTriedIPs, listing the addresses that failed.
	 */
	public List<String> getFailedIPs();

	/**
	 * Get Server details for Cookie, User-Agent, Content-Length
	 *
	 * @return List<String>
	 */
	public List<String> getServerDetails();

	/**
	 * Set host header for multi domain server
	 */
	public void setHostHeader(String hostHeader);
	
	/** 
	 * Put the message to the end point
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param body
	 *            Message to posted
	 * @param headers
	 *            HTTP headers
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response PutXml(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;
	
	/** 
	 * Patch the message to the end point
	 * 
	 * @param url
	 *            Rest Api end point
	 * @param body
	 *            Message to posted
	 * @param headers
	 *            HTTP headers
	 * @return
	 * @throws SocketTimeoutException
	 * @throws ConnectException
	 */
	public Response PatchXml(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Sends a PUT with form data.
	 */
	public Response Put(String endpoint, NVPair[] formData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Sends a PATCH with form data.
	 */
	public Response Patch(String endpoint, NVPair[] formData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Sends a DELETE carrying a string body, like DeleteBody.
	 */
	public Response Delete(String endpoint, String body, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Sends a DELETE with form data.
	 */
	public Response Delete(String endpoint, NVPair[] formData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;
	
	// Delete method with body
	public Response DeleteBody(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Sends a request with an arbitrary method name, a string body and extra parameters.
	 */
	public Response customHTTPMethod(String endpoint, String body, NVPair[] headers, String method, NVPair[] params)
			throws ConnectException, SocketTimeoutException, Exception;

	/**
	 * Get the cookies
	 * 
	 * @return
	 */
	public List<Cookie> getCookies();
	
	/**
	 * Get the event time line
	 * 
	 * @return
	 */
	public List<String> getEventTimeLine();
	
	/**
	 * Implementations that do not override this report no certificate details, so callers must
	 * handle null.
	 */
	public default SSLCertProperties getSslCertDetails() {
		return null;
	}
	
	public Response PutMultipart(String endpoint, NVPair[] formData, MultipartNVPair[] multipartFormData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;
	
	public Response PostMultipart(String endpoint, NVPair[] formData, MultipartNVPair[] multipartFormData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception;
	
	/**
	 * Get name server used.
	 * @return
	 */
	public String getNameServerUsed();
	
	/**
	 * Get domain ip addresses.
	 * @return
	 */
	public InetAddress[] getDomainIps();
	
	/**
	 * Get Context Attribute.
	 * @param key
	 * @return attribute value
	 */
	public Object getContextAttribute(String key);
	
	/**
	 * Set Context Attribute
	 * @param key, value
	 */
	public void setContextAttribute(String key, Object value);
	
	/**
	 * Captures the details of the Expired Certificate and keeps it in HTTP Client Object. Should be called while "validating SSL"
	 * @param throwable
	 */
	public default void captureExpiredCertDetails(Throwable throwable) {
		// Depends on implementations storing the SSLEngine under "SSL_ENGINE". Anything else
		// stored under that key throws ClassCastException, and a missing entry passes null on.
		SSLEngine engine = (SSLEngine) getContextAttribute("SSL_ENGINE");
		
		SSLCertProperties sslCertProps = SSLCertProperties.fromValidatorException(throwable, engine);
		// Only a successful parse is stored. Otherwise any earlier "SSL_CERT_DETAILS" value is
		// left in place.
		if (sslCertProps != null) {
			setContextAttribute("SSL_CERT_DETAILS"	, sslCertProps);			
		}
	}
	
	/**
	 * Sets the credentials required for connecting to AWS
	 * @param credentials
	 */
	public void setAWSIAMCredentials(AWSIAMCredentials credentials);
	
	/**
	 * To check whether name server is provide CNAME.
	 * 
	 * @return
	 */
	public boolean isNameServerProvideCNAMEOnly();
	
	/**
	 * Enable Kerberos authentication
	 */
	public void enableKerberosAuthentication(String userName, String password, String productName);
	
	/**
	 * Response of the last request made by this client.
	 */
	public Response getResponse();
	
	/**
	 * Tells whether the underlying client is still open. setContext in AbstractHttpConnection
	 * checks this before deciding on a shutdown.
	 */
	public boolean isClientAlive();
}
