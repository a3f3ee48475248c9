/*
 * HTTP server connection that reads request lines through CollectorLineParser, so each request
 * parsed on it gets a CollectorRequestLine. Collector binds one of these to every accepted socket
 * before passing it to a worker.
 */
package com.calvodex.apminsight.collector.http;

import org.apache.http.HttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.impl.io.HttpRequestParser;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.params.HttpParams;

/**
 * Overrides the existing behavior such as creating a customized request-line parser
 */

 public class CollectorHttpServerConnection extends DefaultHttpServerConnection {
	@Override
	protected HttpMessageParser createRequestParser(SessionInputBuffer buffer, HttpRequestFactory requestFactory,
			HttpParams params) {
			// Builds the standard request parser; only the line parser is replaced.
			return new HttpRequestParser(buffer, new CollectorLineParser(), requestFactory, params);
	}
}
