package com.calvodex.eum.oracle.ebs.datacollection;

import com.calvodex.eum.enterpriseapp.logger.EnterpriseAppLogger;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Util;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * HTTP probe wrapper for the EBS data-collection flow. Executes a GET
 * or a form POST through {@link HttpConnection5} and returns a
 * {@code HashMap<String,Object>} keyed with {@code responsecode} /
 * {@code htmlresponse} (plus {@code responseHeaders} when enabled).
 * Failures are reported through the {@code error} and
 * {@code errorType} keys instead of being thrown.
 */

public class URLDataCollectionUtil {

	private static final EnterpriseAppLogger LOGGER = new EnterpriseAppLogger(
			"EBSDC");

	/**
	 * When set, the response map includes a {@code responseHeaders}
	 * key with a {@code name : value; } flat string of all
	 * response headers.
	 */
	private boolean includeResponseHeaders = false;

	/**
	 * When {@code true} {@link #getData} uses HTTP GET to fetch the
	 * response body; when {@code false} it POSTs {@link #formParams}.
	 */
	private boolean useGet = true;

	/**
	 * Form parameters to send in a POST request. Keys are field names,
	 * values are field values.
	 */
	private Map<String, String> formParams = new HashMap<String, String>();

	/**
	 * Request headers sent with the probe by {@link #getData}.
	 */
	private Map<String, String> extraHeaders = new HashMap<String, String>();

	private String monitorType = "";

	public static final String HTTP_GET = "GET";
	public static final String HTTP_POST = "POST";
	public static final String RESPONSE_TYPE_XML = "xml";

	/**
	 * The units are in the names: seconds for the socket timeout, milliseconds for the connection
	 * timeout. Both equal 30 s.
	 */
	private static final int SO_TIMEOUT_SECONDS = 30;
	private static final long CONN_TIMEOUT_MS = 30000L;

	public void enableResponseHeader(final boolean enable) {
		includeResponseHeaders = enable;
	}

	/** API-compat for ported call sites — the response type is not used. */
	public void setResponseType(final String type) {
		// API-compat shim — no-op.
	}

	/** API-compat for ported call sites — the transport is always
	 * {@link HttpConnection5}. */
	public void useHTTPClient5() {
		// API-compat shim — no-op.
	}

	/**
	 * Records the monitor type for this probe.
	 *
	 * @param monitorType the MONITOR_TYPE property
	 */
	public void setMonitorType(final String monitorType) {
		this.monitorType = monitorType;
	}

	/**
	 * Sets the request headers for this probe; {@code null} clears them.
	 */
	public void setHeaders(final Map<String, String> headers) {
		// The caller's map is kept as-is, not copied, so later changes to it affect later probes.
		extraHeaders = headers != null ? headers : new HashMap<String, String>();
	}

	/**
	 * Selects GET or POST from the given method and clears
	 * {@link #formParams}.
	 *
	 * @param method the HTTP method name or its one-letter short form
	 */
	public void setFormSubmissionData(final String method) {
		// Anything other than POST or P, case-insensitive and including null, selects GET.
		useGet = !isPost(method);
		formParams = new HashMap<String, String>();
	}

	/**
	 * Selects GET or POST from the given method and sets the form
	 * parameters sent on POST; {@code null} means no parameters.
	 *
	 * @param method the HTTP method name or its one-letter short form
	 * @param params the form fields to POST
	 */
	public void setFormSubmissionData(final String method, final Map<String, String> params) {
		useGet = !isPost(method);
		formParams = params != null ? params : new HashMap<String, String>();
	}

	// Accepts the full method name or its one-letter short form.
	private boolean isPost(final String method) {
		return HTTP_POST.equalsIgnoreCase(method) || "P".equalsIgnoreCase(method);
	}

	/**
	 * Executes the probe against {@code scheme://host:port + path}.
	 * The connection is always shut down before returning.
	 */
	public HashMap<String, Object> getData(final String host, final int port, final boolean ssl,
			final String user, final String pass, final String path, final boolean useProxy,
			final Properties proxyProps) {
		final HashMap<String, Object> result = new HashMap<String, Object>();
		HttpConnection5 con = null;
		try {
			final String scheme = ssl ? "https" : "http";
			final String fullUrl = scheme + "://" + host + ":" + port + path;
			con = new HttpConnection5(fullUrl);
			con.setSOTimeOut(SO_TIMEOUT_SECONDS);
			con.setContext("default");
			// Credentials are set only for a non-empty user; an empty password is still sent when
			// pass is non-null.
			if (user != null && !user.isEmpty() && pass != null) {
				con.setTargetAuthDetails(host, port, user, pass);
			}
			if (useProxy && proxyProps != null
					&& "true".equals(proxyProps.getProperty("isProxyRequired"))) {
				final String proxyHost = proxyProps.getProperty("proxyHost");
				if (proxyHost != null && !proxyHost.isEmpty()) {
					// 8080 is passed as the fallback port for a missing or unparseable proxyPort.
					final int proxyPort = Util.parseInt(proxyProps.getProperty("proxyPort"), 8080);
					final String proxyUser = proxyProps.getProperty("proxyUsername");
					final String proxyPass = proxyProps.getProperty("proxyPassword");
					con.setProxyDetails(proxyHost, proxyPort, proxyUser, proxyPass);
				} else {
					LOGGER.warn("getData() :: proxyHost not configured, skipping proxy");
				}
			}
			con.setTimeout(CONN_TIMEOUT_MS);
			final NVPair[] headers = buildNVPairs(extraHeaders);
			final Response rsp;
			if (useGet) {
				rsp = con.Get(path, "", headers);
			} else {
				rsp = con.Post(path, buildNVPairs(formParams), headers);
			}
			result.put("responsecode", String.valueOf(rsp.getStatusCode()));
			final byte[] data = rsp.getData();
			// The body is always decoded as UTF-8, whatever charset the response declares. A null
			// body becomes "".
			result.put("htmlresponse", data != null ? new String(data, StandardCharsets.UTF_8) : "");
			if (includeResponseHeaders) {
				result.put("responseHeaders", buildResponseHeaderString(rsp));
			}
		} catch (final SocketTimeoutException e) {
			LOGGER.error("getData() :: host=" + host + " :: Timeout: " + e.getMessage(), e);
			// responsecode stays a String on every path. Timeouts report 613, and other failures
			// report 0.
			result.put("responsecode", "613");
			result.put("error", "eum.dc.errorcode.5314");
			result.put("errorType", "TIMEOUT");
		} catch (final ConnectException e) {
			LOGGER.error("getData() :: host=" + host + " :: Connection refused: " + e.getMessage(), e);
			result.put("responsecode", "0");
			result.put("error", "eum.dc.errorcode.5301");
			result.put("errorType", "CONNECTION_REFUSED");
		} catch (final UnknownHostException e) {
			LOGGER.error("getData() :: host=" + host + " :: Unknown host: " + e.getMessage(), e);
			result.put("responsecode", "0");
			result.put("error", "eum.dc.errorcode.5306");
			result.put("errorType", "UNKNOWN_HOST");
		} catch (final Exception e) {
			LOGGER.error("getData() :: host=" + host + " :: Exception: " + e.getMessage(), e);
			result.put("responsecode", "0");
			// The raw exception message is preferred, and the key is used only when the message is
			// null.
			result.put("error", e.getMessage() != null ? e.getMessage() : "eum.dc.errorcode.5405");
			result.put("errorType", "GENERIC");
		} finally {
			if (con != null) {
				try {
					// This runs on success and on every failure, so each probe releases the
					// "default" context.
					con.shutdown("default");
				} catch (final Exception e) {
					LOGGER.error("getData() :: host=" + host + " :: Exception while closing connection: "
							+ e.getMessage(), e);
				}
			}
		}
		return result;
	}

	// Returns null for a null or empty map.
	private NVPair[] buildNVPairs(final Map<String, String> map) {
		if (map != null && !map.isEmpty()) {
			final NVPair[] pairs = new NVPair[map.size()];
			int i = 0;
			for (final Map.Entry<String, String> entry : map.entrySet()) {
				pairs[i++] = new NVPair(entry.getKey(), entry.getValue());
			}
			return pairs;
		}
		return null;
	}

	private String buildResponseHeaderString(final Response rsp) {
		final StringBuilder headers = new StringBuilder();
		final Enumeration<?> names = rsp.listHeaders();
		if (names != null) {
			while (names.hasMoreElements()) {
				// Example output: "Server : x; Content-Type : text/html; ". Names are cast to
				// String, so the enumeration must yield Strings.
				final String name = (String) names.nextElement();
				headers.append(name).append(" : ").append(rsp.getHeader(name)).append("; ");
			}
		}
		return headers.toString();
	}

}
