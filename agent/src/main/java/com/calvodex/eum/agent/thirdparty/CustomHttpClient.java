/*
 * Sends one HTTP request per call over an asynchronous client shared through HttpClientHolder5;
 * the URL, body text, body format and headers are fixed at construction. sendData maps a
 * one-letter code to a builder method, and each builder adds the headers and any body before
 * handing off to execute. execute applies the timeouts set through setConnectionTimeOut and
 * setSOTimeOut, waits on the future and stores the status and body in fields. getResponseCode and
 * getResponse read those fields, and each call overwrites them.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.url.httpclient.HttpClientConfiguration;
import com.calvodex.eum.url.httpclient5.HttpClientContextH5;
import com.calvodex.eum.url.httpclient5.HttpClientHolder5;
import com.calvodex.eum.util.EUMLog;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.net.WWWFormCodec;
import org.apache.hc.core5.util.Timeout;

/*
 * HTTP client for requests with a custom URL, body format, headers and timeouts.
 */
public class CustomHttpClient {

	private String url;
	private String queryString;
	/**
	 * Obtained from HttpClientHolder5 under the name "default"; this class never closes it.
	 */
	private CloseableHttpAsyncClient httpClient;

	/**
	 * Picks the body format for POST, PUT and PATCH: JSON bytes when true, UTF-8 form text when
	 * false.
	 */
	private boolean sendAsJson;

	private int responseCode;
	private String response="";

	private Map<String, String> headers = null;
	/**
	 * Milliseconds, where zero or below means unset: no request config is added for that timeout,
	 * and with no socket timeout execute waits without a limit.
	 */
	private int connectTimeoutMillis = -1;
	private int soTimeoutMillis = -1;

	public CustomHttpClient(String baseUrl,boolean sendAsJson,String querString, Map<String,String> headers) {
		// initialize http client here itself
		this.url=baseUrl;
		this.sendAsJson=sendAsJson;
		this.queryString=querString;
		this.headers=headers;

		EUMLog.log("DEBUG", "Going to initiate httpclient via HttpClientHolder5");
		httpClient =  HttpClientHolder5.getHttpClient5("default", null, null, new HttpClientConfiguration());

	}

	/**
	 * Method codes are G, U, A, D; anything else is sent as POST. A null code makes the switch
	 * throw, which is logged here. On any failure this returns "" and getResponseCode gives 0.
	 */
	public String sendData(String method) {
		responseCode = 0;
		response = "";
		try{
			// A String switch compares with equals, so the codes are case-sensitive: "g" is sent
			// as POST.
			switch(method){
			case "G":
				//GET
				sendAsGet();
				break;
			case "U":
				//PUT
				sendAsPut();
				break;
			case "A":
				//PATCH
				sendAsPatch();
				break;
			case "D":
				//DELETE
				sendAsDelete();
				break;
			default:
				sendAsPost();
				break;	
			}

		}catch (Exception e) {
			EUMLog.log("Exception in sendData : "+e);
		}
		return response;
	}

	public String sendAsPost() throws Exception {
		EUMLog.log("DEBUG", "Inside sendAsPost ");
		//Now sending data using custom client
		SimpleRequestBuilder builder = SimpleRequestBuilder.post(url);
		setHeaders(builder);
		if (sendAsJson) {
			// JSON goes as UTF-8 bytes, while form text is set as a string whose content type
			// carries the UTF-8 charset.
			builder.setBody(getBytes(queryString), ContentType.APPLICATION_JSON);
		} else {
			builder.setBody(queryString,
					ContentType.APPLICATION_FORM_URLENCODED.withCharset(Charset.forName("UTF-8")));
		}
		return execute(builder.build());
	}

	public String sendAsGet() throws Exception {
		URIBuilder uriBuilder = new URIBuilder(url);
		// GET carries queryString as the URL query instead of as a body.
		uriBuilder.setCustomQuery(queryString);
		SimpleRequestBuilder builder = SimpleRequestBuilder.get(uriBuilder.build().toString());
		setHeaders(builder);
		return execute(builder.build());
	}

	public String sendAsPut() throws Exception {
		SimpleRequestBuilder builder = SimpleRequestBuilder.put(url);
		setHeaders(builder);
		if (sendAsJson) {
			builder.setBody(getBytes(queryString), ContentType.APPLICATION_JSON);
		} else {
			builder.setBody(queryString,
					ContentType.APPLICATION_FORM_URLENCODED.withCharset(Charset.forName("UTF-8")));
		}
		return execute(builder.build());
	}

	public String sendAsPatch() throws Exception {
		SimpleRequestBuilder builder = SimpleRequestBuilder.patch(url);
		setHeaders(builder);
		if (sendAsJson) {
			builder.setBody(getBytes(queryString), ContentType.APPLICATION_JSON);
		} else {
			builder.setBody(queryString,
					ContentType.APPLICATION_FORM_URLENCODED.withCharset(Charset.forName("UTF-8")));
		}
		return execute(builder.build());
	}

	public String sendAsDelete() throws Exception {
		SimpleRequestBuilder builder = SimpleRequestBuilder.delete(url);
		setHeaders(builder);
		// DELETE sends no body, even when queryString is set.
		return execute(builder.build());
	}

	// Set given headers to current request
	private void setHeaders ( SimpleRequestBuilder builder) {
		try{
			if ( headers == null ) return;

			// Each map entry becomes one added header; an exception stops the loop, keeps the
			// headers added so far and is only logged.
			Iterator<String> iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				builder.addHeader(key, headers.get(key));
			}
		} catch (Exception e) {
			EUMLog.log("Exception in setHeaders : "+e.getMessage());
		}
	}

	public List<NameValuePair> getPostParameters() {
		// Decodes form text into pairs, e.g. "a=1&b=x%20y" gives a=1 and b="x y".
		return WWWFormCodec.parse(queryString, Charset.forName("UTF-8"));
	}

	private String execute(SimpleHttpRequest request) throws Exception {
		applyRequestTimeouts(request);
		// A new context is made for each request, and no callback is given, so the result is read
		// from the returned future.
		Future<SimpleHttpResponse> future = httpClient.execute(request, new HttpClientContextH5(), null);
		// With a socket timeout of 5000 ms, the wait ends after 5 s with a TimeoutException, which
		// sendData logs before returning an empty string; with no socket timeout, the thread
		// blocks until the exchange ends.
		SimpleHttpResponse httpResponse = soTimeoutMillis > 0 ? future.get(soTimeoutMillis, TimeUnit.MILLISECONDS) : future.get();
		if (httpResponse != null) {
			// A null response leaves responseCode untouched: 0 after sendData's reset, or the
			// earlier value when a sendAs method is called directly.
			responseCode = httpResponse.getCode();
			response = httpResponse.getBodyText();
			EUMLog.log("DEBUG", "CustomHttpClient responseCode : " + responseCode);
		} else {
			response = "";
		}
		return response;
	}

	private void applyRequestTimeouts(SimpleHttpRequest request) {
		if ( connectTimeoutMillis <= 0 && soTimeoutMillis <= 0 ) {
			return;
		}

		RequestConfig.Builder configBuilder = RequestConfig.custom();
		if ( connectTimeoutMillis > 0 ) {
			Timeout connectTimeout = Timeout.ofMilliseconds(connectTimeoutMillis);
			configBuilder.setConnectTimeout(connectTimeout);
			// The connect timeout also limits the wait to lease a pooled connection.
			configBuilder.setConnectionRequestTimeout(connectTimeout);
		}
		if ( soTimeoutMillis > 0 ) {
			configBuilder.setResponseTimeout(Timeout.ofMilliseconds(soTimeoutMillis));
		}
		request.setConfig(configBuilder.build());
	}

	private int toMillis(int timeoutInSeconds) {
		if ( timeoutInSeconds <= 0 ) {
			return -1;
		}
		// Multiplying by a long avoids int overflow, e.g. 3,000,000 s gives 3,000,000,000 ms,
		// which is clamped to 2,147,483,647. Zero or negative seconds give -1, meaning unset.
		long timeoutMillis = timeoutInSeconds * 1000L;
		return timeoutMillis > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) timeoutMillis;
	}

	public void setConnectionTimeOut(int timeout) {
		connectTimeoutMillis = toMillis(timeout);
		EUMLog.log("DEBUG", "setConnectionTimeOut applied in CustomHttpClient, seconds=" + timeout + ", millis=" + connectTimeoutMillis);
	}

	public void setSOTimeOut(int timeout) {
		soTimeoutMillis = toMillis(timeout);
		EUMLog.log("DEBUG", "setSOTimeOut applied in CustomHttpClient, seconds=" + timeout + ", millis=" + soTimeoutMillis);
	}

	// Cleanup purpose only. Releases this instance's reference to the shared http client
	public void shutdown() {
		if ( httpClient != null ) {
			// Later requests on this instance fail in execute, and sendData turns that failure
			// into an empty response.
			httpClient = null;
		}
		EUMLog.log("DEBUG", "shutdown called - pooled async client managed by HttpClientHolder5 and not closed here.");
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	private byte[] getBytes(final String str) {
		// A null body text is passed on as null rather than throwing.
		if (str == null) {
			return null;
		}
		return str.getBytes(Charset.forName("UTF-8"));
	}
}
