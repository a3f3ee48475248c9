/*
 * Line parser that builds each request line as a CollectorRequestLine from the parsed method, URI
 * and protocol version.
 */
package com.calvodex.apminsight.collector.http;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicLineParser;

public class CollectorLineParser extends BasicLineParser {
	@Override
	protected RequestLine createRequestLine(String method, String uri, ProtocolVersion ver) {
		return new CollectorRequestLine(method, uri, ver);
	}
}
