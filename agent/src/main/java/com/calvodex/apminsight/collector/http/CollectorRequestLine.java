package com.calvodex.apminsight.collector.http;

import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;

import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicRequestLine;

/**
 * A request line that also reads the parameters of its URI's query string.
 */
public class CollectorRequestLine extends BasicRequestLine {

	public CollectorRequestLine(String method, String uri, ProtocolVersion version) {
		super(method, uri, version);
	}

	/**
	 * The decoded value of the first query-string parameter of that name, "" for a name without a
	 * value, or null when the URI has no such parameter.
	 */
	public String getParameter(String name) {
		String uri = getUri();
		int queryStart = uri.indexOf('?');
		if (queryStart < 0) {
			return null;
		}
		for (String pair : uri.substring(queryStart + 1).split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
				return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
