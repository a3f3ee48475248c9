/*
 * Sends one HTTP request per call to a fixed URL, through an Apache HttpClient made by
 * HttpClientHolder in the constructor. The constructor fixes the URL, the body or query text, the
 * headers and the body format. sendData picks the verb from a one-letter code and routes to one of
 * the sendAs methods, each of which adds headers and calls execute. execute stores the status code
 * and body in fields that getResponseCode and getResponse read back, so an instance holds only the
 * latest reply. The timeout setters change the client's parameters for later requests, and
 * shutdown closes its connection manager.
 */
package com.calvodex.eum.agent.thirdparty;

import com.calvodex.eum.url.httpclient.HttpClientHolder;
import com.calvodex.eum.util.EUMLog;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class CustomHttpClient {
	private String url;
	private String queryString;
	private HttpClient httpClient;
	/**
	 * When true, queryString is sent unchanged as the body of POST, PUT and PATCH; when false it
	 * is parsed as name=value pairs into a form body.
	 */
	private boolean sendAsJson;
	private int responseCode;
	private String response="";
	private Map<String,String> headers=null;

	public CustomHttpClient(String url,boolean sendAsJson, String queryString, Map<String,String> headers) {
		this.url = url;
		this.sendAsJson = sendAsJson;
		this.queryString = queryString;
		this.headers = headers;
		EUMLog.log("DEBUG","Going to initiate httpclient by createMultiThreadHttpClient");
		httpClient = HttpClientHolder.createMultiThreadHttpClient(null, null);
	}

	/**
	 * Any code other than "G", "U", "A" or "D" is sent as POST. Every exception is logged and
	 * swallowed; on a failure before any reply this returns "" and getResponseCode gives 0.
	 */
	public String sendData(String method) {
		responseCode = 0;
		response = "";
		try {
			switch (method) {

			case "G":
				sendAsGet();
				break;

			case "U":
				sendAsPut();
				break;

			case "A":
				sendAsPatch();
				break;

			case "D":
				sendAsDelete();
				break;

			default:
				sendAsPost();
			}

		} catch (Exception e) {
			EUMLog.log("Exception in sendData : " + e);
		}
		return response;
	}


	public String sendAsPost() throws Exception {

		EUMLog.log("DEBUG","Inside sendAsPost ");
		HttpPost httpPost = new HttpPost(url);

		setHeaders(httpPost);

		if (sendAsJson) {
			httpPost.setEntity(new StringEntity(queryString, "UTF-8"));
		} else {
			httpPost.setEntity(new UrlEncodedFormEntity(getPostParameters(), "UTF-8"));
		}

		return execute(httpPost);

	}

	public String sendAsGet() throws Exception {
		// GET ignores sendAsJson: queryString replaces any query already present in url.
		URIBuilder uriBuilder=new URIBuilder(url);
		uriBuilder.setQuery(queryString);
		HttpGet httpGet = new HttpGet(uriBuilder.toString());
		setHeaders(httpGet);
		return execute(httpGet);
	}

	public String sendAsPut() throws Exception {
		HttpPut httpPut = new HttpPut(url);
		setHeaders(httpPut);
		if (sendAsJson) {
			httpPut.setEntity(new StringEntity(queryString, "UTF-8"));
		} else {
			httpPut.setEntity(new UrlEncodedFormEntity(getPostParameters(), "UTF-8"));
		}

		return execute(httpPut);

	}

	public String sendAsPatch() throws Exception {

		HttpPatch httpPatch = new HttpPatch(url);

		setHeaders(httpPatch);

		if (sendAsJson) {
			httpPatch.setEntity(new StringEntity(queryString, "UTF-8"));
		} else {
			httpPatch.setEntity(new UrlEncodedFormEntity(getPostParameters(), "UTF-8"));
		}

		return execute(httpPatch);

	}

	public String sendAsDelete() throws Exception {

		// DELETE sends no body, so queryString is not used here.
		HttpDelete httpDelete = new HttpDelete(url);
		setHeaders(httpDelete);
		return execute(httpDelete);

	}

	public void setHeaders(HttpRequestBase httpRequestBase) {

		try {
			// If headers is null, the NullPointerException is caught and logged, and the request
			// goes out with no custom headers.
			Iterator iter = headers.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				httpRequestBase.addHeader(key, headers.get(key));
			}

		} catch (Exception e) {
			EUMLog.log("Exception in setHeaders : ");
		}

	}

	public List<NameValuePair> getPostParameters() {

		// For example, "a=1&b=x%20y" yields the pairs a=1 and b="x y", decoded as UTF-8, which
		// UrlEncodedFormEntity then re-encodes for the body.
		List<NameValuePair> params = URLEncodedUtils.parse(queryString,
				Charset.forName("UTF-8"));
		return params;

	}

	public String execute(HttpRequestBase httpRequestBase) throws Exception
	{
		HttpResponse httpResponse = httpClient.execute(httpRequestBase);
		HttpEntity entity = httpResponse.getEntity();
		// The code is stored before the body is read, so if reading the body throws,
		// getResponseCode still reports the status while the response stays "".
		responseCode =httpResponse.getStatusLine().getStatusCode();
		EUMLog.log("DEBUG","CustomHttpClient responseCode : "+responseCode);
			if (entity != null)
			{
				// Without a body the response is not replaced; sendData clears it to "" before
				// each call.
				response = EntityUtils.toString(entity);
			}
		return response;
	}

	// timeout is given in seconds
	public void setConnectionTimeOut(int timeout) {
		// For example, 30 becomes 30000 milliseconds.
		httpClient.getParams()
				.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout * 1000);
	}

	// timeout is given in seconds
	public void setSOTimeOut(int timeout) {
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				timeout * 1000);
	}

	public void shutdown() {
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

}
