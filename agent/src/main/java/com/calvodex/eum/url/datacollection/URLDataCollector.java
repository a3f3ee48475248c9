package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient5.HttpClientHolder5;
import com.calvodex.eum.url.httpclient5.HttpConnection5;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.ResponseValidationUtil;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.security.auth.login.LoginException;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.ProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The URL, REST API and SOAP monitor: one HTTP(S) request through HttpConnection5, judged by its
 * status code and checked for keywords, a regular expression, JSON paths or XPaths and response
 * headers. The result is a DC element; UrlXmlresponse carries the same element as Url for the
 * sequence collectors, which run one instance per step. Per-run state lives in fields, so each
 * instance serves one run.
 */
public class URLDataCollector implements DiscoveryInterface {

	private static Logger logger = Logger.getLogger("URL");
	private static final String HEADERS_DELIMITTER = "_sep_";
	private static final String DEFAULT_UP_STATUS_CODES = "100:399";
	private static final Pattern INPUT_TAG = Pattern.compile("<input\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * URL data collections in progress; MetricsServlet shows it.
	 */
	public static int urlReqCount = 0;

	private StringBuilder logs = new StringBuilder();
	private boolean printlogs = false;
	private boolean isDiscovery = false;

	private String monitorid = "-1";
	private String monitortype = "URL";
	private String locationId = "-1";
	private String collectionTime = "";
	private long lastUpdatedTime = -1;
	private String userid = "";
	private String apiKey = "";
	private String clusterName = "";
	private String postUrl = "";
	private String idcLocUrl = "";
	private boolean remoteAgent = false;
	private int currentstatus = 1;
	private int locCurrentStatus = 1;
	private boolean isPollNow = false;
	private boolean isTraceRouteRequired = false;
	private boolean isMOConfigNeeded = false;
	private boolean isTroubleRCA = false;
	private String rcaFunctions = Constants.RCA_FOR_CONNECTION_ERRORS;
	private String context = null;
	private boolean ownContext = false;
	private String probeHtmlRespKey = null;

	private String url = "";
	private String method = Constants.HTTP_GET;
	private String queryString = "";
	private String requestBodyContent = "";
	private String useragent = Constants.SITE24X7_USER_AGENT;
	private String basicAuthUsername = "";
	private String basicAuthPassword = "";
	private String headernames = "";
	private String headervalues = "";
	private String headersDelimitter = HEADERS_DELIMITTER;
	private String nameServer = "";
	private String forcedIPs = "";
	private boolean useIPv6 = false;
	private boolean useDNSCache = true;
	private boolean useSNI = true;
	private String ignoreTrust = null;
	private boolean restrictPrivateIP = true;
	private String sslProtocol = "";
	private String httpVersion = null;
	private int timeout = 15;
	private int soTimeout = 30;
	private long dcTimeout = -1;
	private boolean isProxyRequired = false;
	private String proxyHost = "";
	private int proxyPort = 80;
	private String proxyUsername = "";
	private String proxyPassword = "";
	private String clientCert = "";
	private String clientCertName = "";
	private String clientCertPassword = "";
	private String kdc = "";
	private boolean retry = false;
	private int retryDelay = 5;
	private boolean webContent = false;
	private boolean encodeQueryParams = false;
	private boolean sendHeaders = false;
	private boolean printPayload = false;
	private boolean storeHtmlResp = false;
	private String upStatusCodes = DEFAULT_UP_STATUS_CODES;

	private ArrayList<String> availableMatchStrings = new ArrayList<String>();
	private ArrayList<String> unAvailableMatchStrings = new ArrayList<String>();
	private int caseSensitive = -1;
	private String regExString = "";
	private String responseType = Constants.RESPONSE_TYPE_TEXT;
	private JSONArray jxPaths = null;
	private HashMap<String, ArrayList<String>> configuredHeaders = null;
	private int availabilityContentStatusAlertType = 2;
	private int unAvailabilityContentStatusAlertType = 2;
	private int regExContentStatusAlertType = 2;
	private int jxPathContentStatusAlertType = 2;
	private int responseHeaderStatusAlertType = 2;

	private String variablenames = "";
	private String variablevalues = "";
	private String variabletype = "";
	private String variableFromResponseHeader = "";
	private HashMap<String, String> responseParams = new HashMap<String, String>();
	private HashMap<String, String> dynamicparams = new HashMap<String, String>();

	// results
	private HashMap<String, Object> responsemap = new HashMap<String, Object>();
	private String xmlresponse = "";
	private int availability = 1;
	private int errorCode = 0;
	private String exceptionErrorMsg = "";
	private int responseCode = 0;
	private Response response = null;
	private String responseBody = null;
	private String requestHeaders = "";
	private String responseHeaders = "";
	private String resolvedip = "";
	private List<String> failedIPs = new ArrayList<String>();
	private String nameServerUsed = null;
	private String availableFailedString = "";
	private String unAvailableFailedString = "";
	private boolean regExStatus = false;
	private String jsonFailedString = "";
	private String xmlFailedString = "";
	private String missingHeaders = "";
	private String mismatchedHeaders = "";
	private Set<Constants.SEVERITIES> severities = new HashSet<Constants.SEVERITIES>();
	private boolean htmlRCARequired = false;
	private boolean perfRCARequired = false;
	private String dfsBlockId = null;
	private String dfsFilePath = null;
	private String trOutput = null;

	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		synchronized (URLDataCollector.class) {
			urlReqCount++;
		}
		// an instance may be used for several requests (the Solr monitor does): start each one clean
		responsemap = new HashMap<String, Object>();
		availability = 1;
		errorCode = 0;
		exceptionErrorMsg = "";
		responseCode = 0;
		response = null;
		responseBody = null;
		responseHeaders = "";
		availableFailedString = "";
		unAvailableFailedString = "";
		regExStatus = false;
		jsonFailedString = "";
		xmlFailedString = "";
		missingHeaders = "";
		mismatchedHeaders = "";
		severities = new HashSet<Constants.SEVERITIES>();
		htmlRCARequired = false;
		perfRCARequired = false;
		dfsBlockId = null;
		dfsFilePath = null;
		trOutput = null;
		logs = new StringBuilder();
		try {
			setProperties(config);
			if (printlogs) {
				setLogger("DataCollection Started");
			}
			doDataCollection();
		} catch (Exception e) {
			handleException(e);
			setLogger("Exception in URLDataCollector (startDataCollection) " + Util.getStackTrace(e));
		} finally {
			try {
				doNetworkSanityCheck();
				updateProbeHtmlRespKey();
				storeResponse();
				getTraceRouteOutput();
				getResponseProps();
			} catch (Exception e) {
				setLogger("Exception while building the URL response " + Util.getStackTrace(e));
			}
			if (ownContext) {
				shutdown(context);
			}
			synchronized (URLDataCollector.class) {
				urlReqCount--;
			}
			if (printlogs) {
				setLogger("DataCollection Finished");
			}
			if (ObjectHolder.isSite24x7()) {
				logger.log(Level.SEVERE, monitorid + " : " + logs.toString());
			} else {
				EUMLog.log("URL", monitorid + " : " + logs.toString());
			}
		}
		return responsemap;
	}

	/**
	 * Hashtable values may be Strings or, from some callers, Integers and Booleans; all are read
	 * through their text.
	 */
	public void setProperties(Hashtable config) {
		monitorid = Util.getProperty(config, "mid", monitorid);
		monitortype = Util.getProperty(config, "mt", monitortype);
		locationId = Util.getProperty(config, "locid", locationId);
		collectionTime = Util.getProperty(config, "ct", String.valueOf(System.currentTimeMillis()));
		lastUpdatedTime = Util.parseLong(Util.getProperty(config, "ut", null), lastUpdatedTime);
		if (Util.parseInt(Util.getProperty(config, "log", "0"), 0) == 1) {
			printlogs = true;
		}
		userid = Util.getProperty(config, "uid", userid);
		apiKey = Util.getProperty(config, "api", apiKey);
		clusterName = Util.getProperty(config, "s247CN", clusterName);
		postUrl = Util.getProperty(config, "postUrl", ServerAgentConstants.getServerHost());
		idcLocUrl = "https://" + postUrl + "/app/receivemultipartdata";
		remoteAgent = Util.getBooleanValue(Util.getProperty(config, "isRemoteAgent", null), remoteAgent);
		currentstatus = Util.parseInt(Util.getProperty(config, "currentstatus", null), currentstatus);
		locCurrentStatus = Util.parseInt(Util.getProperty(config, "locStatus", null), locCurrentStatus);
		isPollNow = Util.getBooleanValue(Util.getProperty(config, "pollNow", null), isPollNow);
		// Trace route follows pollNow unless the sequence turns it off for a repeated host.
		isTraceRouteRequired = Util.getBooleanValue(Util.getProperty(config, "isTraceRouteRequired", null), isPollNow);
		isMOConfigNeeded = Util.getBooleanValue(Util.getProperty(config, "moConfig", null), isMOConfigNeeded);
		isTroubleRCA = Util.getBooleanValue(Util.getProperty(config, "troublerca", null), isTroubleRCA);
		rcaFunctions = Util.getProperty(config, "rcaFN", rcaFunctions);
		// A sequence shares one context (one HTTP client) across its steps and shuts it down
		// itself; a collector run alone closes its own client.
		context = Util.getProperty(config, "context", null);
		if (context == null) {
			ownContext = true;
			context = monitortype + "_" + monitorid + "_" + locationId + "_" + System.currentTimeMillis();
		}

		url = Util.trim(Util.getProperty(config, "a", url));
		method = Util.getProperty(config, "m", method);
		queryString = Util.getProperty(config, "PD", queryString);
		requestBodyContent = Util.getProperty(config, "rbc", requestBodyContent);
		// J and X post a JSON or XML body.
		if (method.equals(Constants.REQUEST_BODY_JSON) || method.equals(Constants.REQUEST_BODY_XML)) {
			requestBodyContent = method;
			method = Constants.HTTP_POST;
		}
		useragent = Util.trim(Util.getProperty(config, "ua", useragent), useragent);
		basicAuthUsername = Util.getProperty(config, "un", basicAuthUsername);
		basicAuthPassword = Util.getProperty(config, "ps", basicAuthPassword);
		headernames = Util.getProperty(config, "hn", headernames);
		headervalues = Util.getProperty(config, "hv", headervalues);
		headersDelimitter = Util.getProperty(config, "hd", headersDelimitter);
		nameServer = Util.getProperty(config, "customDomainResolver", nameServer);
		forcedIPs = Util.getProperty(config, "forced_ips", forcedIPs);
		useIPv6 = Util.getBooleanValue(Util.getProperty(config, "use_ipv6", null), useIPv6);
		useDNSCache = Util.getBooleanValue(Util.getProperty(config, "dnsCache", null), useDNSCache);
		useSNI = Util.getBooleanValue(Util.getProperty(config, "use_sni", null), useSNI);
		ignoreTrust = Util.getProperty(config, "ignoreTrust", ignoreTrust);
		// Private addresses are refused by default only on the data center's own agents.
		restrictPrivateIP = Util.getBooleanValue(Util.getProperty(config, "restrictPrivateIP", null), ObjectHolder.isSite24x7() && !ObjectHolder.isProbe());
		sslProtocol = Util.getProperty(config, "ssl_protocol", sslProtocol);
		if (sslProtocol.equals("Auto")) {
			sslProtocol = "";
		}
		httpVersion = Util.getProperty(config, "httpv", httpVersion);
		// t and sotimeout are seconds, dctimeout is milliseconds.
		timeout = Util.parseInt(Util.getProperty(config, "t", null), timeout);
		soTimeout = Util.parseInt(Util.getProperty(config, "sotimeout", null), soTimeout);
		dcTimeout = Util.parseLong(Util.getProperty(config, "dctimeout", null), dcTimeout);
		isProxyRequired = Util.getBooleanValue(Util.getProperty(config, "isProxyRequired", null), isProxyRequired);
		if (isProxyRequired) {
			proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
			proxyPort = Util.parseInt(Util.getProperty(config, "proxyPort", null), proxyPort);
			proxyUsername = Util.getProperty(config, "proxyUsername", proxyUsername);
			proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
		}
		clientCert = Util.trim(Util.getProperty(config, "client_cert", clientCert));
		clientCertName = Util.getProperty(config, "client_cert_name", clientCertName);
		clientCertPassword = Util.getProperty(config, "client_cert_pass", clientCertPassword);
		kdc = Util.trim(Util.getProperty(config, "kdc", kdc));
		retry = Util.getBooleanValue(Util.getProperty(config, "retry", null), retry);
		retryDelay = Util.parseInt(Util.getProperty(config, "retryDelay", null), retryDelay);
		webContent = "yes".equalsIgnoreCase(Util.getProperty(config, "webContent", null));
		encodeQueryParams = Util.getBooleanValue(Util.getProperty(config, "encodeQueryParams", null), encodeQueryParams);
		sendHeaders = Util.getBooleanValue(Util.getProperty(config, "sendHeaders", null), sendHeaders)
				|| Util.getBooleanValue(Util.getProperty(config, "isresponseHeadersEnabled", null), false);
		printPayload = Util.getBooleanValue(Util.getProperty(config, "printPayload", null), printPayload);
		storeHtmlResp = Util.getBooleanValue(Util.getProperty(config, "storeHtmlResp", null), storeHtmlResp);
		upStatusCodes = Util.trim(Util.getProperty(config, "upStatusCodes", upStatusCodes), DEFAULT_UP_STATUS_CODES);

		// content checks
		caseSensitive = Util.parseInt(Util.getProperty(config, "keyword_case", null), caseSensitive);
		if (Util.isNotEmpty(Util.getProperty(config, "acc", null))) {
			availableMatchStrings = Util.getStrings(Util.getProperty(config, "acc", ""), true);
			availabilityContentStatusAlertType = Util.parseInt(Util.getProperty(config, "avail_alert", null), availabilityContentStatusAlertType);
		}
		if (Util.isNotEmpty(Util.getProperty(config, "ucc", null))) {
			unAvailableMatchStrings = Util.getStrings(Util.getProperty(config, "ucc", ""), true);
			unAvailabilityContentStatusAlertType = Util.parseInt(Util.getProperty(config, "unavail_alert", null), unAvailabilityContentStatusAlertType);
		}
		regExString = Util.getProperty(config, "regex", regExString);
		regExContentStatusAlertType = Util.parseInt(Util.getProperty(config, "regex_alert", null), regExContentStatusAlertType);
		// rt is the response type: T (text), J (JSON) or X (XML); jxpath holds the JSON paths or
		// XPaths, a JSON array, that must find a value.
		responseType = Util.getProperty(config, "rt", responseType);
		String paths = Util.getProperty(config, "jxpath", null);
		if (Util.isNotEmpty(paths)) {
			try {
				jxPaths = paths.trim().startsWith("[") ? new JSONArray(paths) : new JSONArray().put(paths);
			} catch (Exception e) {
				setLogger("Invalid jxpath (" + paths + ") : " + e);
			}
			jxPathContentStatusAlertType = Util.parseInt(Util.getProperty(config, "jxpath_alert", null), jxPathContentStatusAlertType);
		}
		// rhc: a JSON array of {name, value}; a value starting with a quote is split into its quoted
		// phrases and words, any other value is one string.
		String headerCheck = Util.getProperty(config, "rhc", null);
		if (Util.isNotEmpty(headerCheck)) {
			try {
				configuredHeaders = new HashMap<String, ArrayList<String>>();
				JSONArray headersArr = new JSONArray(headerCheck);
				for (int i = 0; i < headersArr.length(); i++) {
					JSONObject headerObj = headersArr.getJSONObject(i);
					String value = headerObj.getString("value");
					configuredHeaders.put(headerObj.getString("name").toLowerCase(), Util.getStrings(value, value.startsWith("\"")));
				}
			} catch (Exception e) {
				setLogger("Exception occured While get Configured Headers " + Util.getStackTrace(e));
			}
			responseHeaderStatusAlertType = Util.parseInt(Util.getProperty(config, "rhc_alert", null), responseHeaderStatusAlertType);
		}

		variablenames = Util.getProperty(config, "vn", variablenames);
		variablevalues = Util.getProperty(config, "vv", variablevalues);
		variabletype = Util.getProperty(config, "vt", variabletype);
		variableFromResponseHeader = Util.getProperty(config, "vh", variableFromResponseHeader);
		// The caller's maps are used as they are, so a sequence sees the values of this step.
		if (config.get("responseParams") instanceof HashMap) {
			responseParams = (HashMap<String, String>) config.get("responseParams");
		}
		if (config.get("dynamicparams") instanceof HashMap) {
			dynamicparams = (HashMap<String, String>) config.get("dynamicparams");
		}
	}

	public void doDataCollection() throws Exception {
		if (url.isEmpty()) {
			availability = 0;
			errorCode = Constants.DC_URL_CONIFIGURATION_ERR;
			exceptionErrorMsg = "No URL to monitor";
			return;
		}
		HttpConnection5 connection = new HttpConnection5(url);
		connection.setContext(context);
		if (printlogs) {
			connection.setLogger(logger);
		}
		connection.setTimeout(timeout * 1000L);
		connection.setSOTimeOut(soTimeout);
		if (dcTimeout > 0) {
			connection.setDCTimeout((int) dcTimeout);
		}
		Properties connectionProps = new Properties();
		connectionProps.put("restrictPrivateIp", String.valueOf(restrictPrivateIP));
		connectionProps.put("uniqueId", monitorid);
		if (ignoreTrust != null) {
			connectionProps.put("ignoreTrust", ignoreTrust);
		}
		if (httpVersion != null) {
			connectionProps.put("httpversion", httpVersion);
		}
		connection.setConnectionProperties(connectionProps);
		connection.setUseSNI(useSNI);
		if (Util.isNotEmpty(sslProtocol)) {
			connection.setSSLProtocols(sslProtocol);
		}
		if (useIPv6) {
			connection.setUseIPV6(Constants.USE_IPV4_IPV6);
		}
		connection.setUseDNSCache(useDNSCache);
		if (Util.isNotEmpty(nameServer)) {
			connection.setNameServer(nameServer);
			connection.setNameServerEnabled(true);
		}
		if (Util.isNotEmpty(forcedIPs)) {
			connection.setForcedIPs(forcedIPs);
		}
		if (isProxyRequired && Util.isNotEmpty(proxyHost)) {
			connection.setProxyDetails(proxyHost, proxyPort, proxyUsername, proxyPassword);
		}
		URI uri = new URI(url);
		if (Util.isNotEmpty(kdc) && Util.isNotEmpty(basicAuthUsername)) {
			// un is the principal (user@REALM); its realm is served by the KDC given.
			Krb5Config.checkAndAddKrbConf(uri.getHost(), basicAuthUsername, kdc);
			connection.enableKerberosAuthentication(basicAuthUsername, basicAuthPassword, "URL");
		} else if (Util.isNotEmpty(basicAuthUsername)) {
			connection.setTargetAuthDetails(uri.getHost(), uri.getPort(), basicAuthUsername, basicAuthPassword);
		}
		boolean clientCertUsed = false;
		if (isClientCertConfigured()) {
			KeyManagerFactory kmf = getClientCertKeyManagerFactory();
			if (kmf == null) {
				return;
			}
			connection.setClientCertAuthentication(kmf);
			clientCertUsed = true;
		}

		NVPair[] headers = getRequestHeaders();
		String requestUrl = applyDynamicParams(url);
		String payload = queryString;
		if (encodeQueryParams && (method.equals(Constants.HTTP_GET) || method.equals(Constants.HTTP_HEAD))) {
			payload = encodeParams(payload);
		}
		payload = applyDynamicParams(payload);
		if (printPayload) {
			setLogger("Request " + method + " " + requestUrl + " payload : " + Util.maskData(payload));
		}
		try {
			sendAndEvaluate(connection, requestUrl, payload, headers);
			// one more attempt after retryDelay seconds when the first one failed
			if (availability == 0 && retry) {
				setLogger("Retrying after " + retryDelay + " seconds as the request failed (" + errorCode + ")");
				Thread.sleep(retryDelay * 1000L);
				availability = 1;
				errorCode = 0;
				exceptionErrorMsg = "";
				responseCode = 0;
				responseBody = null;
				responseHeaders = "";
				sendAndEvaluate(connection, requestUrl, payload, headers);
			}
		} finally {
			// a client with a certificate is the connection's own
			if (clientCertUsed) {
				connection.shutdown(context);
			}
		}
		if (availability == 1) {
			doContentChecks();
		}
		captureDynamicParams();
		extractResponseParams();
	}

	/**
	 * Sends the request and judges its status code against upStatusCodes (by default 100 to 399).
	 */
	private void sendAndEvaluate(HttpConnection5 connection, String requestUrl, String payload, NVPair[] headers) {
		try {
			response = sendRequest(connection, requestUrl, payload, headers);
		} catch (Exception e) {
			handleException(e);
			response = connection.getResponse();
		} finally {
			resolvedip = Util.trim(connection.getResolvedIp());
			// a connection reused from an earlier step reports no connect; the host's address then
			if (resolvedip.isEmpty() && connection.getDomainIps() != null && connection.getDomainIps().length > 0) {
				resolvedip = connection.getDomainIps()[0].getHostAddress();
			}
			failedIPs = connection.getFailedIPs();
			nameServerUsed = connection.getNameServerUsed();
			requestHeaders = getSentHeaders(connection, headers);
		}
		if (availability == 0) {
			return;
		}
		responseCode = response.getStatusCode();
		responseHeaders = getHeadersString(response.getResponseHeaders());
		responseBody = getBody(response);
		if (!Util.upStatusCodeCheck(responseCode, upStatusCodes)) {
			availability = 0;
			errorCode = responseCode >= 400 ? Constants.HTTP_ERROR : Constants.DC_UP_STATUS_CODE_ERROR;
			setLogger("Response code " + responseCode + " is not one of " + upStatusCodes);
		}
	}

	private Response sendRequest(HttpConnection5 connection, String requestUrl, String payload, NVPair[] headers) throws Exception {
		if (method.equals(Constants.HTTP_GET)) {
			return connection.Get(requestUrl, payload, headers);
		} else if (method.equals(Constants.HTTP_HEAD)) {
			return connection.Head(requestUrl, payload, headers);
		} else if (method.equals(Constants.HTTP_POST)) {
			return connection.Post(requestUrl, payload, headers);
		} else if (method.equals(Constants.HTTP_PUT)) {
			return connection.customHTTPMethod(requestUrl, payload, headers, "PUT", null);
		} else if (method.equals(Constants.HTTP_DELETE)) {
			return connection.DeleteBody(requestUrl, payload, headers);
		} else if (method.equals(Constants.HTTP_PATCH)) {
			return connection.customHTTPMethod(requestUrl, payload, headers, "PATCH", null);
		} else if (method.equals(Constants.HTTP_PROPFIND)) {
			return connection.customHTTPMethod(requestUrl, payload, headers, Constants.HTTP_METHOD_PROPFIND, null);
		} else if (method.startsWith(Constants.HTTP_CUSTOM)) {
			return connection.customHTTPMethod(requestUrl, payload, headers, method.substring(Constants.HTTP_CUSTOM.length()), null);
		}
		throw new IllegalArgumentException("Unknown request method " + method);
	}

	/**
	 * The configured headers (hn/hv, paired by position), the user agent and the content type of
	 * the body (rbc) unless a configured header gives it.
	 */
	private NVPair[] getRequestHeaders() {
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		if (Util.isNotEmpty(headernames) && Util.isNotEmpty(headervalues)) {
			String[] names = headernames.split(headersDelimitter);
			String[] values = headervalues.split(headersDelimitter);
			for (int i = 0; i < names.length && i < values.length; i++) {
				if (Util.isNotEmpty(names[i])) {
					headers.put(names[i].trim(), values[i]);
				}
			}
		}
		boolean hasUserAgent = false;
		boolean hasContentType = false;
		for (String name : headers.keySet()) {
			hasUserAgent |= name.equalsIgnoreCase("User-Agent");
			hasContentType |= name.equalsIgnoreCase("Content-Type");
		}
		if (!hasUserAgent) {
			headers.put("User-Agent", useragent);
		}
		String contentType = getContentType();
		if (!hasContentType && contentType != null) {
			headers.put("Content-Type", contentType);
		}
		NVPair[] pairs = new NVPair[headers.size()];
		int i = 0;
		for (Map.Entry<String, String> header : headers.entrySet()) {
			pairs[i++] = new NVPair(header.getKey(), header.getValue());
		}
		return pairs;
	}

	private String getContentType() {
		if (method.equals(Constants.HTTP_GET) || method.equals(Constants.HTTP_HEAD)) {
			return null;
		}
		if (requestBodyContent.equals(Constants.REQUEST_BODY_FORM)) {
			return "application/x-www-form-urlencoded";
		} else if (requestBodyContent.equals(Constants.REQUEST_BODY_TEXT)) {
			return "text/plain; charset=UTF-8";
		} else if (requestBodyContent.equals(Constants.REQUEST_BODY_XML)) {
			return "text/xml; charset=UTF-8";
		} else if (requestBodyContent.equals(Constants.REQUEST_BODY_JSON) || requestBodyContent.equals(Constants.REQUEST_BODY_GRAPHQL)) {
			return "application/json; charset=UTF-8";
		}
		return null;
	}

	/**
	 * "$name=value" in a query string is a dynamic form parameter: it is sent as name=value, with
	 * the value the previous step's page gave the field when there is one. Other parameters stay.
	 */
	private String applyDynamicParams(String text) throws Exception {
		if (text == null || text.indexOf('$') == -1) {
			return text;
		}
		String prefix = "";
		String query = text;
		int queryStart = text.indexOf('?');
		if (text.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
			if (queryStart == -1) {
				return text;
			}
			prefix = text.substring(0, queryStart + 1);
			query = text.substring(queryStart + 1);
		}
		StringBuilder sb = new StringBuilder();
		for (String token : query.split("&", -1)) {
			if (token.startsWith("$")) {
				int i = token.indexOf('=');
				String name = i != -1 ? token.substring(1, i) : token.substring(1);
				String value = i != -1 ? token.substring(i + 1) : "";
				String captured = dynamicparams.get(name);
				if (Util.isNotEmpty(captured)) {
					value = URLEncoder.encode(captured, "UTF-8");
				}
				token = name + "=" + value;
			}
			sb.append(sb.length() > 0 ? "&" : "").append(token);
		}
		return prefix + sb;
	}

	/**
	 * For each dynamic parameter, the value of the page's input field of that name, for the next
	 * step to send.
	 */
	private void captureDynamicParams() {
		if (dynamicparams.isEmpty() || responseBody == null) {
			return;
		}
		Matcher tags = INPUT_TAG.matcher(responseBody);
		while (tags.find()) {
			String tag = tags.group();
			String name = getTagAttribute(tag, "name");
			if (name != null && dynamicparams.containsKey(name)) {
				String value = getTagAttribute(tag, "value");
				dynamicparams.put(name, value != null ? value : "");
			}
		}
	}

	private static String getTagAttribute(String tag, String attribute) {
		Matcher m = Pattern.compile("\\b" + attribute + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(tag);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : (m.group(3) != null ? m.group(3) : m.group(4));
	}

	private static String encodeParams(String query) throws Exception {
		if (Util.isEmpty(query)) {
			return query;
		}
		StringBuilder sb = new StringBuilder();
		for (String token : query.split("&")) {
			if (token.isEmpty()) {
				continue;
			}
			// a dynamic parameter keeps its mark for applyDynamicParams
			String mark = token.startsWith("$") ? "$" : "";
			token = token.substring(mark.length());
			int i = token.indexOf('=');
			sb.append(sb.length() > 0 ? "&" : "").append(mark);
			if (i == -1) {
				sb.append(URLEncoder.encode(token, "UTF-8"));
			} else {
				sb.append(URLEncoder.encode(token.substring(0, i), "UTF-8")).append('=').append(URLEncoder.encode(token.substring(i + 1), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private boolean isClientCertConfigured() {
		return Util.isNotEmpty(clientCert) && !clientCert.equals("$NO_VAL$") && !clientCert.equalsIgnoreCase("false");
	}

	/**
	 * client_cert "true" names a PKCS12 file of the certificate folder (client_cert_name);
	 * otherwise the monitor's certificate is fetched from the service. Null, with the error set,
	 * when it cannot be loaded.
	 */
	private KeyManagerFactory getClientCertKeyManagerFactory() {
		File certFile = null;
		if (clientCert.equalsIgnoreCase("true")) {
			certFile = new File(Constants.CERTIFICATE_DIRECTORY, clientCertName);
		} else {
			HashMap certReqConf = new HashMap();
			certReqConf.put("mid", monitorid);
			certReqConf.put("ct", collectionTime);
			certReqConf.put("clusterName", clusterName);
			certReqConf.put("postUrl", "https://" + postUrl);
			certReqConf.put("apiKey", apiKey);
			certReqConf.put("rt", "URL");
			certReqConf.put("localFileName", monitorid + "_" + lastUpdatedTime + ".p12");
			ArrayList<String> certFiles = Util.getCertFile(certReqConf, logs);
			if (certFiles != null && !certFiles.isEmpty()) {
				certFile = new File(certFiles.get(0));
			}
		}
		InputStream in = null;
		try {
			if (certFile == null || !certFile.exists()) {
				throw new IOException("Client certificate not found : " + (certFile != null ? certFile.getName() : clientCert));
			}
			char[] password = clientCertPassword != null ? clientCertPassword.toCharArray() : new char[0];
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			in = new FileInputStream(certFile);
			keyStore.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			return kmf;
		} catch (Exception e) {
			availability = 0;
			exceptionErrorMsg = Util.trim(e.getMessage());
			errorCode = exceptionErrorMsg.contains("password") ? Constants.DC_CLIENT_CERTIFICATE_PASSWORD_ERR : Constants.DC_EXCEPTION_ERR;
			setLogger("Unable to load the client certificate (" + errorCode + ") : " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	private void handleException(Exception e) {
		availability = 0;
		exceptionErrorMsg = Util.trim(e.getMessage());
		String msg = exceptionErrorMsg.toLowerCase(Locale.ENGLISH);
		if (e instanceof UnknownHostException) {
			errorCode = Constants.DC_UNKOWNHOST_ERR;
		} else if (e instanceof UnsupportedOperationException && msg.contains("private ip")) {
			errorCode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
		} else if (e instanceof ConnectTimeoutException || (e instanceof SocketTimeoutException && msg.contains("connect"))) {
			errorCode = Constants.DC_CONNECT_TIMEOUT;
		} else if (e instanceof SocketTimeoutException) {
			errorCode = Constants.URL_READ_TIME_OUT;
		} else if (e instanceof SSLException) {
			errorCode = Constants.SSL_CONNECTION_ERROR;
		} else if (e instanceof ConnectException) {
			errorCode = msg.contains("refused") ? Constants.DC_CONNECTION_REFUSED : Constants.DC_CONNECT_ERR;
		} else if (e instanceof NoRouteToHostException) {
			errorCode = Constants.DC_NOROUTE_TO_HOST;
		} else if (e instanceof SocketException) {
			if (msg.contains("network is unreachable")) {
				errorCode = Constants.DC_NETWORK_UNREACHABLE;
			} else if (msg.contains("connection reset")) {
				errorCode = Constants.DC_CONNECTION_RESET;
			} else {
				errorCode = Constants.DC_URL_NETWORK_ERR;
			}
		} else if (e instanceof LoginException) {
			if (msg.contains("pre-authentication") || msg.contains("password")) {
				errorCode = Constants.KDC_INVALID_PASSWORD;
			} else if (msg.contains("not found in kerberos database")) {
				errorCode = Constants.KDC_INVALID_PRINCIPAL;
			} else {
				errorCode = Constants.KDC_UNABLE_TO_REACH;
			}
		} else if (e instanceof ProtocolException) {
			errorCode = Constants.DC_PROTOCOL_ERR;
		} else if (e instanceof URISyntaxException || e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
			errorCode = Constants.DC_URL_CONIFIGURATION_ERR;
		} else if (e instanceof IOException) {
			errorCode = Constants.DC_URL_NETWORK_ERR;
		} else {
			errorCode = Constants.DC_EXCEPTION_ERR;
		}
		setLogger("Request failed (" + errorCode + ") : " + e);
	}

	/**
	 * The checks of an available response; each failed check adds its alert type (0 down, 2
	 * trouble, 3 critical) to the severities.
	 */
	private void doContentChecks() {
		String body = responseBody != null ? responseBody : "";
		if (!availableMatchStrings.isEmpty()) {
			availableFailedString = Util.trim(Util.doStringAvailabilityCheckAndFormat(body, availableMatchStrings, caseSensitive == 1, true, logs));
			if (!availableFailedString.isEmpty()) {
				addSeverity(availabilityContentStatusAlertType);
			}
		}
		if (!unAvailableMatchStrings.isEmpty()) {
			unAvailableFailedString = Util.trim(Util.doStringAvailabilityCheckAndFormat(body, unAvailableMatchStrings, caseSensitive == 1, false, logs));
			if (!unAvailableFailedString.isEmpty()) {
				addSeverity(unAvailabilityContentStatusAlertType);
			}
		}
		if (Util.isNotEmpty(regExString)) {
			// true means the expression found no match
			regExStatus = Util.doRegExCheck(regExString, body, logs);
			if (regExStatus) {
				setLogger("The given regular Expression - \"" + regExString + "\" doesnt Match");
				addSeverity(regExContentStatusAlertType);
			}
		}
		if (jxPaths != null && jxPaths.length() > 0) {
			if (Constants.RESPONSE_TYPE_JSON.equals(responseType)) {
				jsonFailedString = Util.trim(Util.doJSONCheck(body, jxPaths, logs));
				if (!jsonFailedString.isEmpty()) {
					addSeverity(jxPathContentStatusAlertType);
				}
			} else if (Constants.RESPONSE_TYPE_XML.equals(responseType)) {
				xmlFailedString = Util.trim(ResponseValidationUtil.doXMLCheck(body, jxPaths, logs));
				if (!xmlFailedString.isEmpty()) {
					addSeverity(jxPathContentStatusAlertType);
				}
			}
		}
		if (configuredHeaders != null && !configuredHeaders.isEmpty()) {
			HashMap<String, String> result = Util.doResponseHeaderCheck(Util.parseResponseHeader(responseHeaders), configuredHeaders, logs);
			missingHeaders = Util.trim(result.get("missingHeaders"));
			mismatchedHeaders = Util.trim(result.get("mismatchHeaders"));
			if (!missingHeaders.isEmpty() || !mismatchedHeaders.isEmpty()) {
				addSeverity(responseHeaderStatusAlertType);
			}
		}
		htmlRCARequired = !severities.isEmpty();
		// A trouble or critical result while the location was up asks for a trouble RCA.
		int severity = getHighSeverity(severities);
		perfRCARequired = isTroubleRCA && locCurrentStatus == 1 && (severity == Constants.SEVERITIES.TROUBLE.getValue() || severity == Constants.SEVERITIES.CRITICAL.getValue());
	}

	private void addSeverity(int alertType) {
		Constants.SEVERITIES severity = Constants.SEVERITIES.parseToSeverities(alertType);
		if (severity != null) {
			severities.add(severity);
		}
	}

	/**
	 * Body variables come from vn, vv and vt; header variables from vh, a JSON array of [name,
	 * "Header[:regex]"] pairs.
	 */
	private void extractResponseParams() {
		try {
			ResponseValidationUtil.extractResponseParams(responseBody != null ? responseBody : "", variablenames, variablevalues, variabletype, HEADERS_DELIMITTER, responseParams);
			if (Util.isNotEmpty(variableFromResponseHeader)) {
				Map<String, List<String>> headersMap = Util.parseResponseHeader(responseHeaders);
				JSONArray variableArr = new JSONArray(variableFromResponseHeader);
				for (int index = 0; index < variableArr.length(); index++) {
					JSONArray variablePair = variableArr.optJSONArray(index);
					if (variablePair == null || variablePair.length() != 2) {
						continue;
					}
					String varName = variablePair.optString(0, "");
					String propVal = variablePair.optString(1, "");
					if (varName.trim().isEmpty() || propVal.trim().isEmpty()) {
						continue;
					}
					String variableValue = "";
					String[] headerArray = propVal.split(":", 2);
					List<String> hvList = headersMap.get(headerArray[0].trim().toLowerCase(Locale.ENGLISH));
					if (hvList != null && !hvList.isEmpty()) {
						if (headerArray.length == 2 && !headerArray[1].trim().isEmpty()) {
							for (String headerValue : hvList) {
								variableValue = ResponseValidationUtil.getRegexValidationResponse(headerValue, headerArray[1].trim());
								if (!variableValue.isEmpty()) {
									break;
								}
							}
						} else {
							variableValue = hvList.get(0);
						}
					}
					responseParams.put(varName, variableValue);
				}
			}
		} catch (Exception e) {
			setLogger("Exception while extracting response params : " + Util.getStackTrace(e));
		}
	}

	private static String getBody(Response rsp) {
		byte[] data = rsp.getData();
		if (data == null) {
			return "";
		}
		Charset charset = StandardCharsets.UTF_8;
		String contentType = rsp.getHeader("Content-Type");
		if (contentType != null) {
			Matcher m = CHARSET.matcher(contentType);
			if (m.find()) {
				try {
					charset = Charset.forName(m.group(1));
				} catch (Exception e) {
					charset = StandardCharsets.UTF_8;
				}
			}
		}
		return new String(data, charset);
	}

	// "name : value<br/>" per header
	private static String getHeadersString(NVPair[] headers) {
		StringBuilder sb = new StringBuilder();
		if (headers != null) {
			for (NVPair header : headers) {
				sb.append(header.getName()).append(" : ").append(header.getValue()).append(Constants.HTML_BR_TAG);
			}
		}
		return sb.toString();
	}

	/**
	 * The headers of the last request the client sent (after redirects), else the ones configured.
	 */
	private static String getSentHeaders(HttpConnection5 connection, NVPair[] configured) {
		Object sent = connection.getContextAttribute("session-headers");
		if (sent instanceof Vector && !((Vector) sent).isEmpty()) {
			HttpRequest request = (HttpRequest) ((Vector) sent).lastElement();
			StringBuilder sb = new StringBuilder();
			for (Header header : request.getHeaders()) {
				sb.append(header.getName()).append(" : ").append(header.getValue()).append(Constants.HTML_BR_TAG);
			}
			return sb.toString();
		}
		return getHeadersString(configured);
	}

	/**
	 * On the data center's agents, a connection failure while the network itself is down is
	 * reported as 2104 instead.
	 */
	private void doNetworkSanityCheck() {
		if (ObjectHolder.isSite24x7()) {
			boolean connectionError = String.valueOf(errorCode).matches(Constants.DC_S247_CONNECTION_ERRORS);
			if (availability == 0 && connectionError && !NetworkSanityChecker.getInstance().isNetworkAvailable()) {
				errorCode = Constants.DC_S247_NETWORK_ERROR;
				responseCode = 0;
			} else if (!connectionError && !NetworkSanityChecker.getInstance().checkLocalService(url)) {
				NetworkSanityChecker.getInstance().notifyNetworkUp();
			}
		}
	}

	/**
	 * On a probe a failed check stores the page unless the cache entry "storehtml" of the
	 * monitor's key says "0" (a sequence sets that on its shared key, as it stores the pages
	 * itself); a run whose checks pass removes the entry.
	 */
	private void updateProbeHtmlRespKey() {
		if (!ObjectHolder.isProbe()) {
			return;
		}
		String key = probeHtmlRespKey != null ? probeHtmlRespKey : Util.getMonitorId(monitorid, monitortype);
		if (htmlRCARequired) {
			if (ObjectHolder.getInstance().getMonitorConfDetails().getCacheProperty(key, "storehtml", "1").equals("1")) {
				storeHtmlResp = true;
			}
		} else if (ObjectHolder.getInstance().getMonitorConfDetails().hasCacheProperty(key, "storehtml")) {
			ObjectHolder.getInstance().getMonitorConfDetails().removeCacheProperties(key, "storehtml");
		}
	}

	/**
	 * The page of a failed check (or of a poll now) goes to DFS when storeHtmlResp asks for it.
	 */
	private void storeResponse() {
		if (!storeHtmlResp || !(htmlRCARequired || isPollNow) || errorCode == Constants.DC_S247_NETWORK_ERROR || Util.isEmpty(responseBody)) {
			return;
		}
		try {
			HashMap dfsConfig = new HashMap();
			dfsConfig.put("mid", monitorid);
			dfsConfig.put("uid", userid);
			dfsConfig.put("apiKey", apiKey);
			dfsConfig.put("locationId", locationId);
			dfsConfig.put("collectionTime", collectionTime);
			dfsConfig.put("response", responseBody);
			dfsConfig.put("remoteAgent", remoteAgent);
			dfsConfig.put("clusterName", clusterName);
			dfsConfig.put("dfsTTL", (isPollNow ? -1 : 24));
			dfsConfig.put("idcLocUrl", idcLocUrl);
			dfsConfig.put("reCheckResponse", Boolean.TRUE);
			dfsConfig.put("monitorType", monitortype);
			HashMap dfsResponse = Util.storeResponseInDFS(dfsConfig, logs);
			if (dfsResponse != null) {
				dfsBlockId = (String) dfsResponse.getOrDefault("dfsBlockId", null);
				dfsFilePath = (String) dfsResponse.getOrDefault("dfsFilePath", null);
			}
		} catch (Exception e) {
			setLogger("Exception while storing the response in DFS : " + Util.getStackTrace(e));
		}
	}

	private void getTraceRouteOutput() {
		if (!isPollNow || !isTraceRouteRequired || ObjectHolder.isProbe() || errorCode == Constants.DC_S247_NETWORK_ERROR || errorCode == Constants.DC_UNKOWNHOST_ERR) {
			return;
		}
		try {
			URI uri = new URI(url);
			Hashtable<String, String> trConfig = new Hashtable<String, String>();
			trConfig.put("mid", monitorid);
			trConfig.put("ct", collectionTime);
			trConfig.put("a", Util.isNotEmpty(resolvedip) ? resolvedip : uri.getHost());
			trConfig.put("probes", "3");
			trConfig.put("packetSize", "40");
			trConfig.put("use_ipv6", String.valueOf(useIPv6 && Util.isValidIPv6AddressFormat(resolvedip)));
			trConfig.put("protocol", "T");
			trConfig.put("port", String.valueOf(uri.getPort() != -1 ? uri.getPort() : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80)));
			trOutput = Util.getTraceRouteAnalysedOutput(trConfig, logs).replaceAll("\n", "&lt;BR&gt;").replaceFirst("&lt;BR&gt;", "\n");
		} catch (Exception e) {
			setLogger("Exception in PollNow-URL-Traceroute " + Util.getStackTrace(e));
		}
	}

	private void getResponseInXml() {
		long responseTime = response != null ? response.getResponseTime() : -1;
		boolean withHeaders = sendHeaders || printlogs || (currentstatus == 1 && (availability == 0 || isPollNow));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC");
		sb.append(" mid=\"").append(Util.escapeXML(monitorid)).append("\"");
		sb.append(" locid=\"").append(Util.escapeXML(locationId)).append("\"");
		sb.append(" ct=\"").append(Util.escapeXML(collectionTime)).append("\"");
		if (isDiscovery) {
			sb.append(" discovery=\"true\"");
		}
		sb.append(" pollNow=\"").append(isPollNow).append("\"");
		sb.append(" availability=\"").append(availability).append("\"");
		sb.append(" error_code=\"").append(errorCode).append("\"");
		sb.append(" responseCode=\"").append(responseCode).append("\"");
		sb.append(" responseTime=\"").append(responseTime).append("\"");
		if (response != null) {
			sb.append(" dnstime=\"").append(response.getDNSTime()).append("\"");
			sb.append(" connectiontime=\"").append(response.getConnectionTime()).append("\"");
			sb.append(" sslhandshaketime=\"").append(response.getSSLHandshakeTime()).append("\"");
			sb.append(" firstbytetime=\"").append(response.getFirstByteTime()).append("\"");
			sb.append(" lastbytetime=\"").append(response.getLastByteTime()).append("\"");
			sb.append(" downloadtime=\"").append(response.getDownloadTime()).append("\"");
			sb.append(" redirecttime=\"").append(response.getRedirectionTime()).append("\"");
			sb.append(" contentLength=\"").append(response.getContentLength()).append("\"");
		}
		if (Util.isNotEmpty(resolvedip)) {
			sb.append(" resolvedip=\"").append(Util.escapeXML(resolvedip)).append("\"");
		}
		if (failedIPs != null && !failedIPs.isEmpty()) {
			sb.append(" failedIPs=\"").append(Util.escapeXML(String.join(",", failedIPs))).append("\"");
		}
		// Left empty otherwise; the sequence collectors fill them in when they need them.
		sb.append(" requestHeaders=\"").append(withHeaders ? Util.escapeXML(requestHeaders) : "").append("\"");
		sb.append(" responseHeaders=\"").append(withHeaders ? Util.escapeXML(responseHeaders) : "").append("\"");
		if (availability == 0 && Util.isNotEmpty(exceptionErrorMsg)) {
			sb.append(" errMsg=\"").append(Util.escapeXML(exceptionErrorMsg)).append("\"");
		}
		if (!availableFailedString.isEmpty()) {
			sb.append(" acontentcheck=\"true\"");
			sb.append(" accStr=\"").append(Util.escapeXML(availableFailedString)).append("\"");
		}
		if (!unAvailableFailedString.isEmpty()) {
			sb.append(" ucontentcheck=\"true\"");
			sb.append(" uccStr=\"").append(Util.escapeXML(unAvailableFailedString)).append("\"");
		}
		sb.append(" regex_check=\"").append(regExStatus).append("\"");
		if (regExStatus) {
			sb.append(" regex=\"").append(Util.escapeXML(regExString)).append("\"");
		}
		if (!jsonFailedString.isEmpty()) {
			sb.append(" jsoncheck=\"true\"");
			sb.append(" jpccStr=\"").append(Util.escapeXML(jsonFailedString)).append("\"");
		}
		if (!xmlFailedString.isEmpty()) {
			sb.append(" xmlcheck=\"true\"");
			sb.append(" xpccStr=\"").append(Util.escapeXML(xmlFailedString)).append("\"");
		}
		if (!missingHeaders.isEmpty() || !mismatchedHeaders.isEmpty()) {
			sb.append(" rhc=\"true\"");
			if (!missingHeaders.isEmpty()) {
				sb.append(" missingHeaders=\"").append(Util.escapeXML(missingHeaders)).append("\"");
			}
			if (!mismatchedHeaders.isEmpty()) {
				sb.append(" mismatchHeaders=\"").append(Util.escapeXML(mismatchedHeaders)).append("\"");
			}
		}
		// 1 when every check passed, else the highest alert type of the failed ones
		int severity = getHighSeverity(severities);
		sb.append(" keyword_status=\"").append(severity == -1 ? 1 : severity).append("\"");
		if (dfsFilePath != null && dfsBlockId != null) {
			sb.append(" dfsfp=\"").append(Util.escapeXML(dfsFilePath)).append("\"");
			sb.append(" dfsbid=\"").append(Util.escapeXML(dfsBlockId)).append("\"");
		}
		if (Util.isNotEmpty(trOutput)) {
			sb.append(" trOutput=\"").append(trOutput).append("\"");
		}
		sb.append(">");
		if (isMOConfigNeeded && errorCode != Constants.DC_S247_NETWORK_ERROR) {
			try {
				ArrayList<String> ips = null;
				if (response != null && response.getDomainIps() != null) {
					ips = new ArrayList<String>();
					for (java.net.InetAddress address : response.getDomainIps()) {
						if (!ips.contains(address.getHostAddress())) {
							ips.add(address.getHostAddress());
						}
					}
				}
				Util.writeMoConfigXMLData(sb, new URI(url).getHost(), ips, errorCode != Constants.DC_UNKOWNHOST_ERR, logs);
			} catch (Exception e) {
				setLogger("Exception on getting MoConfig data = " + Util.getStackTrace(e));
			}
		}
		sb.append("\n</DC>");
		xmlresponse = sb.toString();
	}

	private HashMap<String, Object> getResponseProps() {
		getResponseInXml();
		responsemap.put("xmlResponse", xmlresponse);
		responsemap.put("UrlXmlresponse", xmlresponse.replace("\uFEFF", "").replaceAll("<\\?xml[^>]*\\?>", "").replace("<DC", "<Url").replace("</DC>", "</Url>"));
		responsemap.put("availability", String.valueOf(availability));
		responsemap.put("responsecode", responseCode > 0 ? String.valueOf(responseCode) : String.valueOf(errorCode));
		responsemap.put("errorCode", String.valueOf(errorCode));
		responsemap.put("resolvedip", resolvedip);
		if (nameServerUsed != null) {
			responsemap.put("nsUsed", nameServerUsed);
		}
		// escaped, as the sequence collectors put them into the step's attributes as they are
		responsemap.put("requestHeaders", Util.escapeXML(requestHeaders));
		responsemap.put("responseHeaders", Util.escapeXML(responseHeaders));
		if (webContent) {
			responsemap.put("htmlresponse", responseBody != null ? responseBody : "");
		}
		responsemap.put("availableFailedString", availableFailedString);
		responsemap.put("unAvailableFailedString", unAvailableFailedString);
		if (Util.isNotEmpty(regExString)) {
			responsemap.put("regExStatus", String.valueOf(regExStatus));
		}
		responsemap.put("jsoncheck", String.valueOf(!jsonFailedString.isEmpty()));
		responsemap.put("xmlcheck", String.valueOf(!xmlFailedString.isEmpty()));
		responsemap.put("rhc", String.valueOf(!missingHeaders.isEmpty() || !mismatchedHeaders.isEmpty()));
		if (dfsFilePath != null && dfsBlockId != null) {
			responsemap.put("dfsfp", dfsFilePath);
			responsemap.put("dfsbid", dfsBlockId);
		}
		if (perfRCARequired) {
			responsemap.put("troubleRCA", true);
			responsemap.put("actions", rcaFunctions);
			responsemap.put("currentSeverity", getHighSeverity(severities));
		}
		return responsemap;
	}

	private void setLogger(String msg) {
		if (printlogs) {
			logs.append("\n" + new Date(System.currentTimeMillis()) + " : " + msg);
		} else {
			logs.append("\n" + msg);
		}
	}

	/**
	 * Response of the request, or of the failed request as far as it got; null when none was sent.
	 */
	public Response getResponse() {
		return response;
	}

	public HashMap<String, String> getResponseParams() {
		return responseParams;
	}

	/**
	 * The dynamic form parameters, with the values this step's page gave them.
	 */
	public HashMap<String, String> getDynamicProps() {
		return dynamicparams;
	}

	public Set<Constants.SEVERITIES> getCurrentAlertSeveritySet() {
		return severities;
	}

	/**
	 * A check failed, so the page is worth keeping for the root cause analysis.
	 */
	public boolean isHtmlRCARequired() {
		return htmlRCARequired;
	}

	/**
	 * The result turned trouble or critical while the location was up and trouble RCA is on.
	 */
	public boolean isPerfRCARequired() {
		return perfRCARequired;
	}

	/**
	 * On a probe, the cache key whose "storehtml" entry decides whether a failed check stores the
	 * page (a sequence shares one for all its steps).
	 */
	public void setProbeHtmlRespKey(String key) {
		this.probeHtmlRespKey = key;
	}

	/**
	 * -1 for no severity, else the value of the highest one.
	 */
	public static int getHighSeverity(Set<Constants.SEVERITIES> severities) {
		return Constants.SEVERITIES.getHighSeverity(severities);
	}

	/**
	 * Closes the HTTP client of a context (all the steps of a sequence share one).
	 */
	public static void shutdown(String context) {
		try {
			HttpClientHolder5.removeHttpClient5(context, null);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while closing the HTTP client of " + context + " : " + e);
		}
	}
}
