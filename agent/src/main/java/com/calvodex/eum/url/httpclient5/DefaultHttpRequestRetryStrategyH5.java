/*
 * Decides whether an Apache HttpClient 5 request is run again after an I/O failure or a response.
 * It starts from the library's default strategy, then adjusts the outcome using per-request state
 * held in an HttpClientContextH5. Each approved retry is logged to the context's event timeline
 * and clears the request-sent flag so the byte counters restart. It may also add connection and
 * SSL durations to the wait time. Two context attributes carry state between calls:
 * "lastRetriedUrl" lets a closed connection on a newly requested URI earn one retry past the
 * limit, and "SNISupported" is toggled after an SNI rejection.
 */
package com.calvodex.eum.url.httpclient5;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.MalformedChunkCodingException;
import org.apache.hc.core5.http.TruncatedChunkException;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http2.H2CorruptFrameException;
import org.apache.hc.core5.http2.H2StreamResetException;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public class DefaultHttpRequestRetryStrategyH5 extends DefaultHttpRequestRetryStrategy {
	/**
	 * Passed to the parent as the IOException types that are not retried, so an exception of one
	 * of these classes ends the attempt whatever the execution count.
	 */
	private static final Set RETRY_SKIPPED_EXCEPTIONS = new HashSet(Arrays.asList(InterruptedIOException.class, UnknownHostException.class, NoRouteToHostException.class,
			H2CorruptFrameException.class, H2StreamResetException.class,TruncatedChunkException.class,MalformedChunkCodingException.class));
	/**
	 * HTTP 429 is the only response status treated as retriable by the first two constructors.
	 */
	private static final Set<Integer> STATUS_CODE_TO_RETRY = new HashSet(Arrays.asList(HttpStatus.SC_TOO_MANY_REQUESTS));
	/**
	 * Held here as well as in the parent because retryRequest compares execCount against it
	 * directly.
	 */
	int maxRetries;
	
	/**
	 * Defaults to a single retry after a 5 ms interval.
	 */
	public DefaultHttpRequestRetryStrategyH5(){
		super(1, Timeout.ofMilliseconds(5), RETRY_SKIPPED_EXCEPTIONS, STATUS_CODE_TO_RETRY);
		maxRetries = 1;
	}
	public DefaultHttpRequestRetryStrategyH5(int maxRetries, TimeValue defaultRetryInterval) {
		super(maxRetries, defaultRetryInterval, RETRY_SKIPPED_EXCEPTIONS, STATUS_CODE_TO_RETRY);
		this.maxRetries = maxRetries;
	}
	
	/**
	 * Lets callers replace both the non-retried exception classes and the retriable status codes.
	 */
	public DefaultHttpRequestRetryStrategyH5(int maxRetries, TimeValue defaultRetryInterval, Collection<Class<? extends IOException>> clazzes, Collection<Integer> codes) {
		super(maxRetries, defaultRetryInterval, clazzes, codes);
		this.maxRetries = maxRetries;
	}
	@Override
	public boolean retryRequest(final HttpRequest request,final IOException exception,final int execCount,final HttpContext context) {
		// The parent's verdict is only a starting point: the steps below can turn a refusal into a
		// retry, or an approval into a refusal.
		boolean isRetry = super.retryRequest(request, exception, execCount, context);
		// Example: with maxRetries 1, suppose a second execution (execCount 2) fails with
		// ConnectionClosedException on a URI other than the one recorded at the last retry. It is
		// retried anyway, so a newly requested URI still gets an attempt.
		if(!isRetry && execCount > maxRetries && context.getAttribute("lastRetriedUrl") != null && !context.getAttribute("lastRetriedUrl").equals(request.getRequestUri())) {
			if(exception instanceof ConnectionClosedException) {
				isRetry = true;
			}
		}
		
		
		if(isRetry && context != null) {
			// Requires the context to be an HttpClientContextH5; any other HttpContext type throws
			// ClassCastException here.
			HttpClientContextH5 httpClientContextH5 = (HttpClientContextH5) context;
			String exMessage = exception.getMessage();
			// A peer reset cancels even an approved retry and is logged as a failure event
			// instead.
			if("Connection reset by peer".equals(exMessage)) {
				httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.fail", exception.toString());
				return false;
			}else if(("Connection is closed".equals(exMessage) || "Connection closed by peer".equals(exMessage)) && httpClientContextH5.isHttpRequestSent() && httpClientContextH5.getBytesReadForCurrentHttpReq() <= 0) {
				//Do not LOG
			}else if(exception instanceof ConnectionClosedException) {			
				// Other closed connections are logged as a server closing without a Connection:
				// close header. The closed-connection case above, where the request went out and
				// no bytes came back, is retried without this entry.
				httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "debug_http.connection.close.redirect.follow.retry", new String[] {"Server closes the connection without sending a Connection: close header"});
				
			}
			// Recorded so that the next failure can tell whether the client has moved on to a
			// different URI.
			context.setAttribute("lastRetriedUrl", request.getRequestUri());
			httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.retry", exception.toString());
			if(httpClientContextH5.isDebugEnabled()) {
				httpClientContextH5.getDebugLogger().log(Level.INFO," Exception caused retry : ",exception);				
			}
			// Besides clearing the flag, this zeroes the byte counters and restamps the send time
			// for the coming attempt.
			httpClientContextH5.setHttpRequestSent(false);
			
			if((httpClientContextH5.getRedirectLocations() == null || httpClientContextH5.getRedirectLocations().size() == 0) && httpClientContextH5.getSslStartTime() > 0 ){//Do time metrics should not reset if this is just a redirect call.
				//Should maintain previous waittime for redirect call.
				httpClientContextH5.resetTimeMetricsForRequestRetry();
			}
			
			if(exMessage != null && exMessage.endsWith("unrecognized_name") && exception instanceof SSLHandshakeException) {//If the server rejects the SNI name then retry with SNI swapped
				// Toggles between unset and FALSE: a first rejection sets FALSE and a second one
				// clears the attribute again.
				context.setAttribute("SNISupported", context.getAttribute("SNISupported") == null ? Boolean.FALSE : null);	//Swapping of SNI if it fails to decide the SNI support for application
				if(httpClientContextH5.isDebugEnabled())
				httpClientContextH5.getDebugLogger().log(Level.INFO, "SNI Swapped : "+context.getAttribute("SNISupported"));
			}
				
		}
		return isRetry;
	}
	@Override
	public boolean retryRequest(final HttpResponse response, final int execCount, final HttpContext context) {
		// The parent approves a retry only for the configured status codes while execCount is
		// within the limit.
		boolean isRetry = super.retryRequest(response, execCount, context);
		if(isRetry && context != null) {
			HttpClientContextH5 httpClientContextH5 = (HttpClientContextH5)context;
			// Unlike the exception path, nothing here records lastRetriedUrl or clears the
			// request-sent flag.
			httpClientContextH5.addToEventTimeLine(System.currentTimeMillis(), "http.req.retry", new String[0]);
			if((httpClientContextH5.getRedirectLocations() == null || httpClientContextH5.getRedirectLocations().size() == 0) && httpClientContextH5.getSslStartTime() > 0 ){//Do time metrics should not reset if this is just a redirect call.
				httpClientContextH5.resetTimeMetricsForRequestRetry();
			}	
		}
		return isRetry;
	}
}
