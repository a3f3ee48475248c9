package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.url.httpclient.NVPair;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS access key, secret key, region and service of an endpoint that needs AWS Signature
 * Version 4 (an S3 endpoint, for example); the HTTP clients sign each request with it.
 */
public class AWSIAMCredentials {

	private static final String ALGORITHM = "AWS4-HMAC-SHA256";

	private final String accessKey;
	private final String secretKey;
	private final String region;
	private final String service;

	public AWSIAMCredentials(String accessKey, String secretKey, String region, String service) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.region = region;
		this.service = service;
	}

	/**
	 * Headers to add to the request: x-amz-date, x-amz-content-sha256 and Authorization. The host,
	 * x-amz-content-sha256 and x-amz-date headers are signed.
	 */
	public NVPair[] getSignatureHeaders(String method, URI uri, byte[] payload) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String amzDate = format.format(new Date());
		String date = amzDate.substring(0, 8);
		String payloadHash = hex(MessageDigest.getInstance("SHA-256").digest(payload != null ? payload : new byte[0]));
		String host = uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");

		String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
		String signedHeaders = "host;x-amz-content-sha256;x-amz-date";
		String canonicalRequest = method + "\n" + path + "\n" + canonicalQuery(uri.getRawQuery()) + "\n"
				+ "host:" + host + "\n" + "x-amz-content-sha256:" + payloadHash + "\n" + "x-amz-date:" + amzDate + "\n" + "\n"
				+ signedHeaders + "\n" + payloadHash;
		String scope = date + "/" + region + "/" + service + "/aws4_request";
		String stringToSign = ALGORITHM + "\n" + amzDate + "\n" + scope + "\n"
				+ hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

		byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
		key = hmac(key, region);
		key = hmac(key, service);
		key = hmac(key, "aws4_request");
		String signature = hex(hmac(key, stringToSign));

		return new NVPair[] { new NVPair("x-amz-date", amzDate), new NVPair("x-amz-content-sha256", payloadHash),
				new NVPair("Authorization", ALGORITHM + " Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature) };
	}

	/**
	 * Query parameters encoded as SigV4 asks (RFC 3986 unreserved characters kept) and sorted.
	 */
	private static String canonicalQuery(String rawQuery) throws Exception {
		if (rawQuery == null || rawQuery.isEmpty()) {
			return "";
		}
		List<String> params = new ArrayList<String>();
		for (String param : rawQuery.split("&")) {
			if (param.isEmpty()) {
				continue;
			}
			int index = param.indexOf('=');
			String name = URLDecoder.decode(index == -1 ? param : param.substring(0, index), "UTF-8");
			String value = index == -1 ? "" : URLDecoder.decode(param.substring(index + 1), "UTF-8");
			params.add(encode(name) + "=" + encode(value));
		}
		Collections.sort(params);
		return String.join("&", params);
	}

	private static String encode(String value) {
		StringBuilder sb = new StringBuilder();
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
