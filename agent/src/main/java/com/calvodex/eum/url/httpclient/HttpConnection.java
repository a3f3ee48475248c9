package com.calvodex.eum.url.httpclient;

import com.calvodex.eum.url.httpclient5.HttpConnection5;

/**
 * Older name of the HTTP connection, kept for the callers that still use it.
 */
public class HttpConnection extends HttpConnection5 {

	public HttpConnection(String url) {
		super(url);
	}
}
