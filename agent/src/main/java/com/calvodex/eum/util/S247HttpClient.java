/*
 * Wraps an AbstractHttpConnection, created as an HttpConnection543, in a fluent builder for GET
 * and POST requests. Setters either adjust the connection directly or record settings in props and
 * fields. Those recorded settings reach the connection once, on the first call(), so they must be
 * set before it. Unless singleHostStaticClient() was chosen, each call shuts the connection down
 * for its context afterwards, and otherwise the caller ends it with shutdown().
 */
package com.calvodex.eum.util;

import com.calvodex.eum.url.httpclient.AbstractHttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient543.HttpConnection543;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class S247HttpClient {
	
	/**
	 * This name is passed to the connection on the first call and to every shutdown.
	 */
	private String context = "default";
	
	private AbstractHttpConnection con;
	
	private Properties props;
	
	private List<NVPair> headers;
	
	private boolean singleHostStaticClient = false;
	
	/**
	 * Only the single-host flag can be set. multiHostStaticClient() always throws, so this flag
	 * stays false.
	 */
	private boolean multiHostStaticClient = false;
	
	private String httpVersionPolicy = "H1.1";
	
	/**
	 * Passed to setUseIPV6 on the first call. ipType() accepts only 0, 1 or 2.
	 */
	private int ipType = 2;
	
	/**
	 * Guards the one-time setup in call(). Once it is true, setConnectionProperties, setUseIPV6,
	 * setStaticClient and setContext are not called again, so later changes to these settings are
	 * not sent.
	 */
	private boolean clientInitialised = false;
	
	/**
	 * newLatestConnection rejects a null or blank URL, so the public constructor throws
	 * IllegalArgumentException for one just as createClient does.
	 */
	public S247HttpClient(String url) {
		con = newLatestConnection(url);
		this.context("default");
		con.setTimeout(Duration.ofSeconds(10));
		con.setSOTimeOut(Duration.ofSeconds(30));
		con.clientLifeTime(Duration.ofSeconds(60));
		props = new Properties();
		this.headers = new LinkedList<NVPair>();		
		this.headers.add(new NVPair("User-Agent", "Site24x7"));
		this.headers.add(new NVPair("Accept", "*/*"));
		this.headers.add(new NVPair("Accept-Encoding", "gzip"));
	}
	
	//Factory method to create the HTTPClient instance
	public static S247HttpClient createClient(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new IllegalArgumentException("URL cannot be null or empty");
		}
		return new S247HttpClient(url);
	}
	
	//Factory method to create the Latest Available HTTPClient instance internally
	public static AbstractHttpConnection newLatestConnection(String url) {
		if (url == null || url.trim().isEmpty()) {
			throw new IllegalArgumentException("URL cannot be null or empty");
		}
		return new HttpConnection543(url);
	}
	
	/**
	 * call() refuses to run until this is set. The stored value has the current epoch millis
	 * appended, so "check42" becomes "check42_" followed by the millis.
	 */
	public S247HttpClient requestId(String uniqueId) {
		if (uniqueId == null || uniqueId.trim().isEmpty()) {
			throw new IllegalArgumentException("Unique ID cannot be null or empty");
		}
		
		props.put("uniqueId", uniqueId+"_"+System.currentTimeMillis());
		
		return this;
	}
	
	public S247HttpClient context(String context) {
		if (context == null || context.trim().isEmpty()) {
			throw new IllegalArgumentException("Context cannot be null or empty");
		}
		this.context=context;
		return this;
	}
	
	/**
	 * Passes the value to both overloads of setTimeout, once as a Duration and once as
	 * milliseconds.
	 */
	public S247HttpClient timeout(Duration timeout) {
		if (timeout == null ) {
			throw new IllegalArgumentException("timeout cannot be null");
		}
		con.setTimeout(timeout);
		con.setTimeout(timeout.toMillis());
		return this;
	}
	
	/**
	 * Passes the value both as a Duration and as whole seconds. The int form drops any fraction,
	 * so 1500 ms becomes 1, and Math.toIntExact throws ArithmeticException if the seconds exceed
	 * int range.
	 */
	public S247HttpClient socketIdleTimeout(Duration timeout) {
		if (timeout == null ) {
			throw new IllegalArgumentException("timeout cannot be null");
		}
		con.setSOTimeOut(timeout);
		con.setSOTimeOut(Math.toIntExact(timeout.getSeconds()));
		return this;
	}
	
	public S247HttpClient lifeTime(Duration timeout) {
		if (timeout == null ) {
			throw new IllegalArgumentException("timeout cannot be null");
		}
		con.clientLifeTime(timeout);
		return this;
	}
	
	public Duration timeout() {
		return con.timeout();
	}
	
	public Duration socketIdleTimeout() {
		return con.soTimeOut();
	}
	
	public Duration lifeTime() {
		return con.clientLifeTime();
	}
	
	/**
	 * Only records the flags. They reach the connection through setConnectionProperties on the
	 * first call.
	 */
	public S247HttpClient trustAll() {
		props.put("ignoreTrust", true);
		props.put("ignoreHost", true);
		return this;
	}
	
	public S247HttpClient noTrust() {
		props.put("ignoreTrust", false);
		props.put("ignoreHost", false);
		return this;
	}
	
	public S247HttpClient singleHostStaticClient() {
		singleHostStaticClient=true;
		return this;	
	}
	
	public S247HttpClient multiHostStaticClient() {
		throw new IllegalArgumentException("Multi-Host Static Client not supported yet");
	}
	
	/**
	 * The field defaults to "H1.1", but props carries an httpversion entry only after this method
	 * is called.
	 */
	public S247HttpClient httpVersionPolicy(String httpVersion) {
		if(httpVersion == null || (!httpVersion.equals("H1.1") && !httpVersion.equals("H2"))) {
			throw new IllegalArgumentException("Unsupported HTTP version: " + httpVersion);
		}
		this.httpVersionPolicy=httpVersion;
		props.put("httpversion",this.httpVersionPolicy);
		return this;
	}
	
	/**
	 * Headers are appended, never replaced, so every header with a repeated name is sent.
	 */
	public S247HttpClient addHeader(String name, String value) {
		if (name == null || value == null) {
			throw new IllegalArgumentException("Header name and value cannot be null");
		}
		this.headers.add(new NVPair(name, value));
		return this;
	}
	
	public S247HttpClient userAgent(String userAgent) {
		if (userAgent == null || userAgent.trim().isEmpty()) {
			throw new IllegalArgumentException("User-Agent cannot be null or empty");
		}
		// The User-Agent entry set up by the constructor is always first in the list; it is replaced here.
		// accept() adds a second Accept entry instead.
		this.headers.set(0, new NVPair("User-Agent", userAgent));
		return this;
	}
	
	public S247HttpClient accept(String accept) {
		if (accept == null || accept.trim().isEmpty()) {
			throw new IllegalArgumentException("Accept header value cannot be null or empty");
		}
		this.headers.add(new NVPair("Accept", accept));
		return this;
	}
	
	/**
	 * Each call adds another Connection header instead of replacing an earlier one.
	 */
	public S247HttpClient keepAlive(boolean keepAlive) {
		this.headers.add(new NVPair("Connection", keepAlive ? "Keep-Alive" : "close"));
		return this;
	}
	
	public S247HttpClient ipType(int ipType) {
		if (ipType != 0 && ipType != 1 && ipType != 2) {
			throw new IllegalArgumentException("Invalid IP type: " + ipType);
		}
		this.ipType = ipType;
		return this;
	}
	
	/**
	 * The request id is checked first, then the one-time setup runs, then the request is sent. The
	 * client's headers go out first, followed by the per-call list, which may be null. GET ignores
	 * the payload. POST uses the first non-null of payload(), formData(), queryString() and
	 * rawBytes(), and throws IllegalArgumentException when none is set, as it does for any other
	 * method name.
	 */
	public Response call(String method,String url, AbstractHttpConnection.Payload payload,List<NVPair> headers) throws Exception {
		
		if(!props.containsKey("uniqueId")) {
			throw new NullPointerException("Unique ID is not set. Please set it using requestId() method.");
		}	
		
		// A null method throws NullPointerException with this message before the connection is
		// configured.
		if (method == null) Objects.requireNonNull(method, "HTTP method should not be null");
				
		if(clientInitialised==false) {
			con.setConnectionProperties(props);
			con.setUseIPV6(ipType);
			// setStaticClient is called only if a static mode was chosen before the first call.
			if(singleHostStaticClient || multiHostStaticClient) {
				con.setStaticClient();
			}
			con.setContext(context);
			clientInitialised=true;
		}
		
		try {
			
			List<NVPair> tempHeaders = new LinkedList<NVPair>();
			tempHeaders.addAll(this.headers);
			if(headers!=null) {tempHeaders.addAll(headers);}		
	        
	        Response response = null;			
	        
			switch (method) {
				case "GET":
					response = con.Get(Util.getURI(url), "", tempHeaders.toArray(new NVPair[0]));
					break;
				case "POST":
					Objects.requireNonNull(payload, "Payload cannot be null for POST request");
					if (payload.payload() != null) {
						response = con.PostXml(Util.getURI(url), payload.payload(), tempHeaders.toArray(new NVPair[0]));
					} else if (payload.formData() != null) {
						response = con.Post(Util.getURI(url), payload.formData().toArray(new NVPair[0]), tempHeaders.toArray(new NVPair[0]));
					} else if (payload.queryString() != null) {
						response = con.Post(Util.getURI(url), payload.queryString(), tempHeaders.toArray(new NVPair[0]));
					} else if(payload.rawBytes() != null) {
						response = con.PostBytes(Util.getURI(url),payload.rawBytes(), tempHeaders.toArray(new NVPair[0]));
					}else {
						throw new IllegalArgumentException("Invalid payload for POST request");
					}
					break;
				default:
					throw new IllegalArgumentException("Unsupported HTTP method: " + method);
			}
	        
	        return response;
		}finally {
			// This runs even when the request throws, so a non-static client's connection is shut
			// down after every call, whether or not it succeeded. A static client stays open until
			// shutdown().
			if(singleHostStaticClient==false) {con.shutdown(context);}
		}
	}
	
	/**
	 * Required to release a static client. It uses the context value current at the time of the
	 * call.
	 */
	public void shutdown() {
		con.shutdown(context);
	}
	
}
