package com.calvodex.eum.windowsazure.authenticate;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Shared Key signing for the blob (and queue) service:
 * VERB, Content-Encoding, Content-Language, Content-Length, Content-MD5, Content-Type, Date,
 * If-Modified-Since, If-Match, If-None-Match, If-Unmodified-Since and Range, one a line, then the
 * canonicalized x-ms- headers and the canonicalized resource.
 */
public class CommonServiceSharedKeyCredential extends SharedKeyCredential {

	private static final String[] STANDARD_HEADERS = { "Content-Encoding", "Content-Language", "Content-Length", "Content-MD5",
			"Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range" };

	public CommonServiceSharedKeyCredential(String accountName, String accountKey) {
		super(accountName, accountKey);
	}

	@Override
	protected String getStringToSign(HttpRequestBase request) {
		StringBuilder toSign = new StringBuilder();
		toSign.append(request.getMethod()).append("\n");
		for (String name : STANDARD_HEADERS) {
			toSign.append(getHeaderValue(request, name)).append("\n");
		}
		toSign.append(getCanonicalizedHeaders(request));
		toSign.append(getCanonicalizedResource(request.getURI()));
		return toSign.toString();
	}

	/**
	 * Every x-ms- header, name in lower case, sorted by name, one "name:value" a line.
	 */
	private String getCanonicalizedHeaders(HttpRequestBase request) {
		Map<String, String> msHeaders = new TreeMap<String, String>();
		for (Header header : request.getAllHeaders()) {
			String name = header.getName().toLowerCase(Locale.ENGLISH);
			if (name.startsWith("x-ms-")) {
				String value = header.getValue().trim();
				msHeaders.put(name, msHeaders.containsKey(name) ? msHeaders.get(name) + "," + value : value);
			}
		}
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : msHeaders.entrySet()) {
			builder.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
		}
		return builder.toString();
	}

	/**
	 * "/account" and the encoded path, then each query parameter sorted by its lower-case name as
	 * "\nname:value1,value2" with the values decoded and sorted.
	 */
	private String getCanonicalizedResource(URI uri) {
		StringBuilder builder = new StringBuilder("/").append(accountName);
		String path = uri.getRawPath();
		builder.append((path == null || path.isEmpty()) ? "/" : path);
		Map<String, List<String>> params = new TreeMap<String, List<String>>();
		String query = uri.getRawQuery();
		if (query != null && !query.isEmpty()) {
			for (String param : query.split("&")) {
				int index = param.indexOf('=');
				String name = decode(index == -1 ? param : param.substring(0, index)).toLowerCase(Locale.ENGLISH);
				String value = index == -1 ? "" : decode(param.substring(index + 1));
				List<String> values = params.get(name);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(name, values);
				}
				values.add(value);
			}
		}
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			List<String> values = entry.getValue();
			Collections.sort(values);
			builder.append("\n").append(entry.getKey()).append(":").append(String.join(",", values));
		}
		return builder.toString();
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
