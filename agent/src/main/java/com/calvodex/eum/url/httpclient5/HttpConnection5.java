package com.calvodex.eum.url.httpclient5;

import com.calvodex.eum.dns.util.DomainResolver;
import com.calvodex.eum.url.datacollection.AWSIAMCredentials;
import com.calvodex.eum.url.datacollection.Krb5Config;
import com.calvodex.eum.url.httpclient.AbstractHttpConnection;
import com.calvodex.eum.url.httpclient.Cookie;
import com.calvodex.eum.url.httpclient.HttpClientConfiguration;
import com.calvodex.eum.url.httpclient.MultipartNVPair;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.url.httpclient.SSLCertProperties;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;

import org.apache.hc.client5.http.async.methods.AbstractBinResponseConsumer;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.KerberosCredentials;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.protocol.RedirectLocations;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.Message;
import org.apache.hc.core5.http.nio.entity.BasicAsyncEntityProducer;
import org.apache.hc.core5.http.nio.support.AsyncRequestBuilder;
import org.apache.hc.core5.http2.HttpVersionPolicy;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.reactor.IOReactorStatus;
import org.apache.hc.core5.util.Timeout;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.xbill.DNS.Type;

/**
 * HTTP connection over Apache HttpClient 5 (async). The client comes from HttpClientHolder5 under
 * the connection's context; every request runs with the connection's HttpClientContextH5, from
 * which the timings of the Response are taken.
 *
 * The url given to a request method may be absolute or relative to the url of the connection (a
 * path, for example). The String argument of Get and Head is a query string added to the url.
 * Connections of the "probe" context (the agent's own requests to its data center) check the
 * server certificate against the JVM trust store and the host name; other contexts follow
 * HttpClientConfiguration, unless the connection properties "ignoreTrust" / "ignoreHost" say
 * otherwise.
 */
public class HttpConnection5 extends AbstractHttpConnection {

	private static final String MODULE = "DEBUG";
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";
	private static final String XML_CONTENT_TYPE = "text/xml; charset=UTF-8";
	private static final String BYTES_CONTENT_TYPE = "application/octet-stream";
	private static final HttpClientConfiguration DEFAULT_CONFIGURATION = new HttpClientConfiguration();

	private String url;
	private HttpVersionPolicy httpVersionPolicy = HttpVersionPolicy.FORCE_HTTP_1;
	private final HttpClientConfiguration clientConfiguration = new HttpClientConfiguration();
	private final HttpClientContextH5 context = new HttpClientContextH5();
	private final BasicCookieStore cookieStore = new BasicCookieStore();
	private CloseableHttpAsyncClient httpClient = null;
	private String httpClientContext = null;
	private Boolean ignoreTrust = null;
	private Boolean ignoreHost = null;

	private String proxyHost = null;
	private int proxyPort = -1;
	private String proxyUserName = null;
	private String proxyPassword = null;
	private String targetAuthHost = null;
	private int targetAuthPort = -1;
	private String targetAuthUserName = null;
	private String targetAuthPassword = null;
	private String kerberosUserName = null;
	private String kerberosPassword = null;
	private String kerberosLoginName = null;
	private GSSCredential kerberosCredential = null;
	private AWSIAMCredentials awsIAMCredentials = null;

	private boolean handleRedirection = true;
	private int redirectionLimit = 10;
	private NVPair[] defaultHeaders = null;
	private boolean includeStreamReadInLastByte = true;
	private int httpRequestRetryCount = 0;
	private long dcTimeout = -1;

	private String nameServer = null;
	private boolean nameServerEnabled = false;
	private boolean useDNSCache = false;
	private int useIPV6 = Constants.INVALID_IP_TYPE;
	private String forcedIPs = null;
	private String nameServerUsed = null;
	private boolean nameServerProvideCNAMEOnly = false;
	private InetAddress[] domainIps = null;
	private long dnsTime = 0;

	private Response response = null;

	public HttpConnection5(String url) {
		this.url = url;
	}

	// ---- client and context ----

	@Override
	protected void setClientContext(String context) {
		if (httpClient != null && !String.valueOf(context).equals(httpClientContext)) {
			// a client of another context is left to that context
			httpClient = null;
			httpClientContext = null;
		}
	}

	@Override
	public boolean isClientAlive() {
		return httpClient != null && httpClient.getStatus() == IOReactorStatus.ACTIVE;
	}

	private String clientContextName() {
		String name = getContext();
		return name == null || name.isEmpty() ? "default" : name;
	}

	private CloseableHttpAsyncClient getHttpClient() {
		String name = clientContextName();
		if (isClientAlive() && name.equals(httpClientContext)) {
			return httpClient;
		}
		boolean agentTraffic = "probe".equals(name);
		clientConfiguration.setIgnoreTrust(ignoreTrust != null ? ignoreTrust : (agentTraffic ? false : DEFAULT_CONFIGURATION.isIgnoreTrust()));
		clientConfiguration.setIgnoreHost(ignoreHost != null ? ignoreHost : (agentTraffic ? false : DEFAULT_CONFIGURATION.isIgnoreHost()));
		clientConfiguration.setSoTimeout((int) Math.max(1, soTimeOut().getSeconds()));
		clientConfiguration.setProxyHost(proxyHost);
		clientConfiguration.setProxyPort(proxyPort);
		httpClient = HttpClientHolder5.getHttpClient5(name, getClientCertAuthentication(), httpVersionPolicy, clientConfiguration);
		httpClientContext = name;
		return httpClient;
	}

	/**
	 * A client of its own ("default", "probe" or with a client certificate) is closed; a shared
	 * one is removed from HttpClientHolder5 and closed for every HTTP version.
	 */
	@Override
	public void shutdown(String context) {
		if (context == null) {
			return;
		}
		try {
			if (isSeparateClientNeeded(context, getClientCertAuthentication())) {
				if (httpClient != null && context.equals(httpClientContext)) {
					httpClient.close(CloseMode.IMMEDIATE);
				}
			} else {
				HttpClientHolder5.removeHttpClient5(context, null);
			}
		} catch (Exception e) {
			EUMLog.log(MODULE, "HttpConnection5 : exception while closing the client of " + context + " : " + e.getMessage());
		}
		if (context.equals(httpClientContext)) {
			httpClient = null;
			httpClientContext = null;
		}
	}

	/**
	 * Reads "ignoreTrust", "ignoreHost", "restrictPrivateIp",
	 * "httpversion" ("H1.1" or "H2") and "uniqueId".
	 */
	@Override
	public void setConnectionProperties(Properties properties) {
		if (properties == null) {
			return;
		}
		if (properties.get("ignoreTrust") != null) {
			ignoreTrust = Boolean.parseBoolean(String.valueOf(properties.get("ignoreTrust")));
		}
		if (properties.get("ignoreHost") != null) {
			ignoreHost = Boolean.parseBoolean(String.valueOf(properties.get("ignoreHost")));
		}
		Object restrictPrivateIp = properties.get("restrictPrivateIp");
		if (restrictPrivateIp != null) {
			context.setRestrictPrivateIp(Boolean.parseBoolean(String.valueOf(restrictPrivateIp)));
		}
		if (properties.get("httpversion") != null) {
			httpVersionPolicy = HTTP_VERSION_2.equals(String.valueOf(properties.get("httpversion"))) ? HttpVersionPolicy.FORCE_HTTP_2 : HttpVersionPolicy.FORCE_HTTP_1;
		}
		if (properties.get("uniqueId") != null) {
			requestId(String.valueOf(properties.get("uniqueId")));
		}
	}

	@Override
	public void setURL(String url) {
		this.url = url;
	}

	// ---- timeouts ----

	@Override
	@Deprecated
	public void setTimeout(long connectTimeout) {
		if (connectTimeout > 0) {
			setTimeout(Duration.ofMillis(connectTimeout));
		}
	}

	@Override
	@Deprecated
	public void setSOTimeOut(int timeout) {
		if (timeout > 0) {
			setSOTimeOut(Duration.ofSeconds(timeout));
		}
	}

	/**
	 * Socket (read) timeout in seconds, as setSOTimeOut(int).
	 */
	public void setSocketTimeout(int timeout) {
		setSOTimeOut(timeout);
	}

	/**
	 * Longest time in milliseconds a request may take as a whole; 0 or less sets no such limit.
	 */
	public void setDCTimeout(int dcTimeout) {
		this.dcTimeout = dcTimeout;
	}

	// ---- proxy and authentication ----

	@Override
	public void setProxyDetails(String proxyHost, int proxyPort, String proxyUserName, String proxyPassword) {
		boolean changed = !String.valueOf(proxyHost).equals(String.valueOf(this.proxyHost)) || proxyPort != this.proxyPort;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyUserName = proxyUserName;
		this.proxyPassword = proxyPassword;
		// The proxy is part of the client; a client of its own is built again with the new one.
		if (changed && httpClient != null && isSeparateClientNeeded(clientContextName(), getClientCertAuthentication())) {
			shutdown(httpClientContext);
		}
	}

	@Override
	public void setTargetAuthDetails(String targetAuthHost, int targetAuthPort, String targetAuthUserName, String targetAuthPassword) {
		this.targetAuthHost = targetAuthHost;
		this.targetAuthPort = targetAuthPort;
		this.targetAuthUserName = targetAuthUserName;
		this.targetAuthPassword = targetAuthPassword;
	}

	/**
	 * The user logs in to Kerberos (realms and KDCs as written by Krb5Config) before the next
	 * request; productName names the login.
	 */
	@Override
	public void enableKerberosAuthentication(String userName, String password, String productName) {
		this.kerberosUserName = userName;
		this.kerberosPassword = password;
		this.kerberosLoginName = productName == null || productName.isEmpty() ? "HttpConnection5" : productName;
		this.kerberosCredential = null;
	}

	@Override
	public void setAWSIAMCredentials(AWSIAMCredentials credentials) {
		this.awsIAMCredentials = credentials;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * A "DOMAIN\\user" name gives NTLM credentials.
	 */
	private static Credentials credentials(String userName, String password) {
		char[] pass = password != null ? password.toCharArray() : new char[0];
		int index = userName.indexOf('\\');
		if (index != -1) {
			return new NTCredentials(userName.substring(index + 1), pass, null, userName.substring(0, index));
		}
		return new UsernamePasswordCredentials(userName, pass);
	}

	private BasicCredentialsProvider credentialsProvider() throws Exception {
		BasicCredentialsProvider provider = new BasicCredentialsProvider();
		if (!isEmpty(targetAuthUserName)) {
			provider.setCredentials(new AuthScope(isEmpty(targetAuthHost) ? null : targetAuthHost, targetAuthPort > 0 ? targetAuthPort : -1),
					credentials(targetAuthUserName, targetAuthPassword));
		}
		if (!isEmpty(kerberosUserName)) {
			provider.setCredentials(new AuthScope(null, -1), new KerberosCredentials(kerberosCredential()));
		}
		if (!isEmpty(proxyHost) && !isEmpty(proxyUserName)) {
			provider.setCredentials(new AuthScope(proxyHost, proxyPort), credentials(proxyUserName, proxyPassword));
		}
		return provider;
	}

	@SuppressWarnings("removal")
	private GSSCredential kerberosCredential() throws Exception {
		if (kerberosCredential != null && kerberosCredential.getRemainingLifetime() > 0) {
			return kerberosCredential;
		}
		LoginContext loginContext = new LoginContext(kerberosLoginName, null, callbacks -> {
			for (javax.security.auth.callback.Callback callback : callbacks) {
				if (callback instanceof NameCallback) {
					((NameCallback) callback).setName(kerberosUserName);
				} else if (callback instanceof PasswordCallback) {
					((PasswordCallback) callback).setPassword(kerberosPassword != null ? kerberosPassword.toCharArray() : new char[0]);
				}
			}
		}, new Krb5Config.CustomJaasConfiguration(context.isDebugEnabled()));
		loginContext.login();
		final Oid[] mechanisms = { new Oid("1.2.840.113554.1.2.2"), new Oid("1.3.6.1.5.5.2") };
		kerberosCredential = Subject.doAs(loginContext.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager.getInstance()
				.createCredential(null, GSSCredential.DEFAULT_LIFETIME, mechanisms, GSSCredential.INITIATE_ONLY));
		return kerberosCredential;
	}

	// ---- request settings ----

	@Override
	public void setHandleRedirection(boolean values) {
		this.handleRedirection = values;
	}

	@Override
	public void setRedirectionLimit(int limit) {
		this.redirectionLimit = limit;
	}

	@Override
	public void setReadContent(boolean readContent) {
		context.setReadContent(readContent);
	}

	@Override
	public void setDefaultHeaders(NVPair[] headers) {
		this.defaultHeaders = headers;
	}

	@Override
	public void setLogger(Logger logger) {
		context.enableDebugLogs(logger);
	}

	@Override
	public void setDownloadSize(long downloadSize) {
		context.setDownloadLimit(downloadSize);
	}

	@Override
	public void setUseSNI(boolean useSNI) {
		if (useSNI) {
			context.removeAttribute("SNISupported");
		} else {
			context.setAttribute("SNISupported", Boolean.FALSE);
		}
	}

	/**
	 * When false, the last byte is taken to come with the first and no download time is reported.
	 */
	@Override
	public void includeStreamReadInLastByte(boolean value) {
		this.includeStreamReadInLastByte = value;
	}

	/**
	 * Comma separated TLS protocol names, e.g. "TLSv1.2,TLSv1.3".
	 */
	@Override
	public void setSSLProtocols(String sslProto) {
		context.setAttribute("sslProtocols", sslProto);
	}

	@Override
	public void setHostHeader(String hostHeader) {
		if (hostHeader == null) {
			context.removeAttribute("HOST");
		} else {
			context.setAttribute("HOST", hostHeader);
		}
	}

	@Override
	public void setHttpRequestRetryCount(int httpRequestRetryCount) {
		this.httpRequestRetryCount = httpRequestRetryCount;
	}

	// ---- name resolution ----

	/**
	 * Comma separated name servers, used when enabled with setNameServerEnabled(true).
	 */
	@Override
	public void setNameServer(String nameServer) {
		this.nameServer = nameServer;
	}

	@Override
	public void setNameServerEnabled(boolean enabled) {
		this.nameServerEnabled = enabled;
	}

	/**
	 * Constants.USE_ONLY_IPV4, USE_ONLY_IPV6 or USE_IPV4_IPV6 (IPv6 addresses tried first).
	 */
	@Override
	public void setUseIPV6(int useIPV6) {
		this.useIPV6 = useIPV6;
		context.removeAttribute("use_ipv6");
		context.removeAttribute("use_only_ipv6");
		context.removeAttribute("use_only_ipv4");
		if (useIPV6 == Constants.USE_IPV4_IPV6) {
			context.setAttribute("use_ipv6", Boolean.TRUE);
		} else if (useIPV6 == Constants.USE_ONLY_IPV6) {
			context.setAttribute("use_only_ipv6", Boolean.TRUE);
		} else if (useIPV6 == Constants.USE_ONLY_IPV4) {
			context.setAttribute("use_only_ipv4", Boolean.TRUE);
		}
	}

	@Override
	public void setUseDNSCache(boolean useDNSCache) {
		this.useDNSCache = useDNSCache;
	}

	/**
	 * Comma separated IPs the host is taken to resolve to.
	 */
	@Override
	public void setForcedIPs(String ips) {
		this.forcedIPs = ips;
	}

	/**
	 * Resolves the host ahead of the request (the addresses are handed to
	 * MultihomeIOSessionRequesterH5 through the context) to time the lookup. Through a proxy the
	 * proxy resolves the host.
	 */
	private void resolveHost(String host) throws Exception {
		dnsTime = 0;
		domainIps = null;
		if (host == null || !isEmpty(proxyHost)) {
			return;
		}
		long start = System.currentTimeMillis();
		context.addToEventTimeLine(start, "dns.start", host);
		InetAddress[] addresses;
		if (!isEmpty(forcedIPs)) {
			List<InetAddress> forced = new ArrayList<InetAddress>();
			for (String ip : forcedIPs.split(",")) {
				if (!ip.trim().isEmpty()) {
					forced.add(InetAddress.getByAddress(host, InetAddress.getByName(ip.trim()).getAddress()));
				}
			}
			addresses = forced.toArray(new InetAddress[0]);
		} else if (nameServerEnabled && !isEmpty(nameServer)) {
			addresses = resolveWithNameServer(host);
		} else {
			addresses = InetAddress.getAllByName(host);
		}
		long end = System.currentTimeMillis();
		dnsTime = end - start;
		domainIps = addresses;
		context.addToEventTimeLine(end, "dns.end", host, Arrays.toString(addresses));
		context.setAttribute("resolvedip-" + host, new ArrayList<InetAddress>(Arrays.asList(addresses)));
	}

	private InetAddress[] resolveWithNameServer(String host) throws UnknownHostException {
		nameServerProvideCNAMEOnly = false;
		for (String server : nameServer.split(",")) {
			if (server.trim().isEmpty()) {
				continue;
			}
			DomainResolver resolver = new DomainResolver(server.trim(), host);
			if (useDNSCache) {
				resolver.useDNSCache();
			}
			if (useIPV6 == Constants.USE_IPV4_IPV6) {
				resolver.resolveBothIPTypes(context.getDebugLogger());
			} else {
				resolver.resolve(useIPV6 == Constants.USE_ONLY_IPV6 ? Type.AAAA : Type.A);
			}
			context.addToEventTimeLine(resolver.getEvents());
			nameServerUsed = resolver.getResolverHostOrIp();
			InetAddress[] addresses = resolver.getInetAddresses();
			if (addresses != null && addresses.length > 0) {
				nameServerProvideCNAMEOnly = false;
				return addresses;
			}
			nameServerProvideCNAMEOnly = resolver.isAliasFound();
		}
		throw new UnknownHostException(host + ": no address from name server " + nameServer);
	}

	@Override
	public String getNameServerUsed() {
		return nameServerUsed;
	}

	@Override
	public boolean isNameServerProvideCNAMEOnly() {
		return nameServerProvideCNAMEOnly;
	}

	@Override
	public InetAddress[] getDomainIps() {
		return domainIps;
	}

	@Override
	public String getResolvedIp() {
		return (String) context.getAttribute("connectedip");
	}

	@Override
	public List<String> getTriedIPs() {
		return context.getTriedIps() != null ? context.getTriedIps() : new ArrayList<String>();
	}

	@Override
	public List<String> getFailedIPs() {
		HashMap<String, String> failed = context.getFailedIpsMap();
		return failed != null ? new ArrayList<String>(failed.keySet()) : new ArrayList<String>();
	}

	// ---- results of the last request ----

	@Override
	public List<String> getServerDetails() {
		return context.getServerDetails();
	}

	@Override
	public List<Cookie> getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (org.apache.hc.client5.http.cookie.Cookie cookie : cookieStore.getCookies()) {
			cookies.add(new Cookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(),
					cookie.getExpiryInstant() != null ? java.util.Date.from(cookie.getExpiryInstant()) : null, cookie.isSecure()));
		}
		return cookies;
	}

	@Override
	public List<String> getEventTimeLine() {
		return context.getEvents();
	}

	@Override
	public SSLCertProperties getSslCertDetails() {
		Object details = context.getAttribute(SSLCertProperties.SSL_CERT_DETAILS);
		return details instanceof SSLCertProperties ? (SSLCertProperties) details : null;
	}

	@Override
	public Object getContextAttribute(String key) {
		return context.getAttribute(key);
	}

	@Override
	public void setContextAttribute(String key, Object value) {
		context.setAttribute(key, value);
	}

	/**
	 * The response of the last request; when the request failed, the one it was being filled in
	 * (no status code).
	 */
	@Override
	public Response getResponse() {
		return response;
	}

	// ---- request methods ----

	@Override
	public Response Get(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("GET", withQuery(url, body), null, null, null, headers);
	}

	@Override
	public Response Head(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("HEAD", withQuery(url, body), null, null, null, headers);
	}

	@Override
	public Response Post(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("POST", url, null, bytes(body), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response Post(String url, String body, NVPair[] headers, NVPair[] queryParams) throws ConnectException, SocketTimeoutException, Exception {
		return execute("POST", url, queryParams, bytes(body), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response Post(String url, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("POST", url, null, bytes(encode(formData)), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response Post(String url, NVPair[] formData, NVPair[] headers, NVPair[] queryParams) throws ConnectException, SocketTimeoutException, Exception {
		return execute("POST", url, queryParams, bytes(encode(formData)), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response PostXml(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("POST", url, null, bytes(body), XML_CONTENT_TYPE, headers);
	}

	@Override
	public Response PostBytes(String url, byte[] rawBuffer, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("POST", url, null, rawBuffer != null ? rawBuffer : new byte[0], BYTES_CONTENT_TYPE, headers);
	}

	@Override
	public Response PutXml(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("PUT", url, null, bytes(body), XML_CONTENT_TYPE, headers);
	}

	@Override
	public Response PatchXml(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("PATCH", url, null, bytes(body), XML_CONTENT_TYPE, headers);
	}

	@Override
	public Response Put(String endpoint, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("PUT", endpoint, null, bytes(encode(formData)), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response Patch(String endpoint, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("PATCH", endpoint, null, bytes(encode(formData)), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response Delete(String endpoint, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return DeleteBody(endpoint, body, headers);
	}

	@Override
	public Response Delete(String endpoint, NVPair[] formData, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		String body = encode(formData);
		return execute("DELETE", endpoint, null, body.isEmpty() ? null : bytes(body), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response DeleteBody(String url, String body, NVPair[] headers) throws ConnectException, SocketTimeoutException, Exception {
		return execute("DELETE", url, null, body == null || body.isEmpty() ? null : bytes(body), FORM_CONTENT_TYPE, headers);
	}

	/**
	 * params are added to the url as query parameters; an empty body sends no entity.
	 */
	@Override
	public Response customHTTPMethod(String endpoint, String body, NVPair[] headers, String method, NVPair[] params)
			throws ConnectException, SocketTimeoutException, Exception {
		return execute(method.toUpperCase(), endpoint, params, body == null || body.isEmpty() ? null : bytes(body), FORM_CONTENT_TYPE, headers);
	}

	@Override
	public Response PostMultipart(String endpoint, NVPair[] formData, MultipartNVPair[] multipartFormData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		return multipart("POST", endpoint, formData, multipartFormData, headers);
	}

	@Override
	public Response PutMultipart(String endpoint, NVPair[] formData, MultipartNVPair[] multipartFormData, NVPair[] headers)
			throws ConnectException, SocketTimeoutException, Exception {
		return multipart("PUT", endpoint, formData, multipartFormData, headers);
	}

	private Response multipart(String method, String endpoint, NVPair[] formData, MultipartNVPair[] multipartFormData, NVPair[] headers) throws Exception {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		if (formData != null) {
			for (NVPair pair : formData) {
				if (pair != null && pair.getName() != null) {
					builder.addTextBody(pair.getName(), pair.getValue() != null ? pair.getValue() : "", ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
				}
			}
		}
		if (multipartFormData != null) {
			for (MultipartNVPair part : multipartFormData) {
				if (part == null) {
					continue;
				}
				if (part.getFile() != null) {
					builder.addBinaryBody(part.getName(), part.getFile(), ContentType.APPLICATION_OCTET_STREAM, part.getFileName());
				} else {
					builder.addBinaryBody(part.getName(), part.getData() != null ? part.getData() : new byte[0], ContentType.APPLICATION_OCTET_STREAM, part.getFileName());
				}
			}
		}
		HttpEntity entity = builder.build();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		return execute(method, endpoint, null, out.toByteArray(), entity.getContentType(), headers);
	}

	private static byte[] bytes(String body) {
		return body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
	}

	private static String encode(NVPair[] pairs) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (pairs != null) {
			for (NVPair pair : pairs) {
				if (pair == null || pair.getName() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String withQuery(String url, String query) {
		if (query == null || query.isEmpty()) {
			return url;
		}
		String target = url != null ? url : "";
		return target + (target.contains("?") ? "&" : "?") + (query.startsWith("?") ? query.substring(1) : query);
	}

	/**
	 * The url of the request: absolute, or relative to the connection's url, plus the query
	 * parameters. Characters a URI does not allow are escaped.
	 */
	private URI buildURI(String endpoint, NVPair[] queryParams) throws Exception {
		URI uri;
		if (endpoint == null || endpoint.isEmpty()) {
			uri = toURI(this.url);
		} else if (endpoint.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
			uri = toURI(endpoint);
		} else {
			uri = toURI(this.url).resolve(toURI(endpoint));
		}
		String query = encode(queryParams);
		if (!query.isEmpty()) {
			String text = uri.toString();
			int fragment = text.indexOf('#');
			String ref = fragment != -1 ? text.substring(fragment) : "";
			text = fragment != -1 ? text.substring(0, fragment) : text;
			uri = new URI(text + (uri.getRawQuery() != null ? "&" : "?") + query + ref);
		}
		return uri;
	}

	private static URI toURI(String value) throws Exception {
		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			if (!value.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
				int query = value.indexOf('?');
				return new URI(null, null, query != -1 ? value.substring(0, query) : value, query != -1 ? value.substring(query + 1) : null, null);
			}
			URL url = new URL(value);
			return new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		}
	}

	// ---- execution ----

	private void prepareContext() throws Exception {
		context.reset();
		context.resetWaitTime();
		context.setRedirectionStartTime(-1);
		context.setRedirectionEndTime(-1);
		context.removeAttribute("reqstarttime");
		context.removeAttribute("lastRetriedUrl");
		context.removeAttribute("connectedip");
		context.removeAttribute("session-headers");
		context.removeAttribute(SSLCertProperties.SSL_ENGINE);
		context.removeAttribute(SSLCertProperties.SSL_CERT_DETAILS);
		context.setCookieStore(cookieStore);
		context.setCredentialsProvider(credentialsProvider());
		Timeout connectTimeout = Timeout.ofMilliseconds(timeout().toMillis());
		context.setRequestConfig(RequestConfig.custom()
				.setExpectContinueEnabled(false)
				.setRedirectsEnabled(handleRedirection)
				.setCircularRedirectsAllowed(true)
				.setMaxRedirects(redirectionLimit)
				.setConnectTimeout(connectTimeout)
				.setConnectionRequestTimeout(connectTimeout)
				.setResponseTimeout(Timeout.ofMilliseconds(soTimeOut().toMillis()))
				.build());
	}

	/**
	 * Sends one request and builds its Response. An IOException is retried up to the retry count
	 * set, on top of the retries of the client itself.
	 */
	private Response execute(String method, String endpoint, NVPair[] queryParams, byte[] body, String contentType, NVPair[] headers) throws Exception {
		URI uri = buildURI(endpoint, queryParams);
		Response rsp = new Response();
		rsp.setOriginalURL(uri.toString());
		this.response = rsp;
		long startTime = System.currentTimeMillis();
		int attempt = 0;
		try {
			while (true) {
				try {
					prepareContext();
					resolveHost(uri.getHost());
					Message<HttpResponse, byte[]> result = send(method, uri, body, contentType, headers);
					fillResponse(rsp, uri, result);
					return rsp;
				} catch (IOException e) {
					if (attempt++ >= httpRequestRetryCount) {
						throw e;
					}
					context.addToEventTimeLine(System.currentTimeMillis(), "http.req.retry", e.toString());
				}
			}
		} finally {
			fillTimings(rsp, startTime);
		}
	}

	private Message<HttpResponse, byte[]> send(String method, URI uri, byte[] body, String contentType, NVPair[] headers) throws Exception {
		AsyncRequestBuilder builder = AsyncRequestBuilder.create(method).setUri(uri);
		boolean multipart = contentType != null && contentType.startsWith("multipart/");
		String requestContentType = contentType;
		for (NVPair[] pairs : new NVPair[][] { defaultHeaders, headers }) {
			if (pairs == null) {
				continue;
			}
			for (NVPair header : pairs) {
				if (header == null || header.getName() == null || header.getValue() == null) {
					continue;
				}
				String name = header.getName();
				// the length and framing follow the entity actually sent
				if (name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")) {
					continue;
				}
				if (name.equalsIgnoreCase("Content-Type")) {
					if (multipart || body == null) {
						continue;
					}
					requestContentType = header.getValue();
				}
				builder.addHeader(name, header.getValue());
			}
		}
		if (awsIAMCredentials != null) {
			for (NVPair header : awsIAMCredentials.getSignatureHeaders(method, uri, body)) {
				builder.setHeader(header.getName(), header.getValue());
			}
		}
		if (body != null) {
			ContentType type = null;
			try {
				type = requestContentType != null ? ContentType.parseLenient(requestContentType) : null;
			} catch (Exception e) {
				type = null;
			}
			builder.setEntity(new BasicAsyncEntityProducer(body, type));
		}
		Future<Message<HttpResponse, byte[]>> future = getHttpClient().execute(builder.build(), new ResponseConsumerH5(context), null, context, null);
		try {
			return dcTimeout > 0 ? future.get(dcTimeout, TimeUnit.MILLISECONDS) : future.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw e;
		} catch (TimeoutException e) {
			future.cancel(true);
			throw new SocketTimeoutException("No complete response from " + uri + " within " + dcTimeout + " ms");
		} catch (InterruptedException e) {
			future.cancel(true);
			throw e;
		}
	}

	private void fillResponse(Response rsp, URI uri, Message<HttpResponse, byte[]> result) {
		HttpResponse head = result.getHead();
		rsp.setStatusCode(head.getCode());
		rsp.setHttpMessage(head.getReasonPhrase());
		Header[] headers = head.getHeaders();
		NVPair[] pairs = new NVPair[headers.length];
		for (int i = 0; i < headers.length; i++) {
			pairs[i] = new NVPair(headers[i].getName(), headers[i].getValue());
		}
		rsp.setResponseHeaders(pairs);
		byte[] data = result.getBody();
		String encoding = rsp.getHeader("Content-Encoding");
		if (encoding != null && data != null && data.length > 0) {
			encoding = encoding.trim().toLowerCase();
			try {
				if (encoding.equals("gzip") || encoding.equals("x-gzip")) {
					byte[] decoded = decode(new GZIPInputStream(new ByteArrayInputStream(data)));
					rsp.setGzipCompressedData(data);
					data = decoded;
				} else if (encoding.equals("deflate")) {
					data = decode(new InflaterInputStream(new ByteArrayInputStream(data)));
				}
			} catch (IOException e) {
				// a body cut short by the download limit cannot be decoded; it is kept as received
				context.addToEventTimeLine(System.currentTimeMillis(), "http.resp.decode.failed", e.toString());
			}
		}
		rsp.setData(data);
		String contentLength = rsp.getHeader("Content-Length");
		if (contentLength != null) {
			try {
				rsp.setContentLength(Integer.parseInt(contentLength.trim()));
			} catch (NumberFormatException e) {
				rsp.setContentLength(-1);
			}
		}
		RedirectLocations redirects = context.getRedirectLocations();
		List<URI> locations = redirects != null ? redirects.getAll() : Collections.<URI>emptyList();
		rsp.setEffectiveURL(locations.isEmpty() ? uri.toString() : locations.get(locations.size() - 1).toString());
	}

	private static byte[] decode(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	private void fillTimings(Response rsp, long startTime) {
		rsp.setResponseTime(System.currentTimeMillis() - startTime);
		rsp.setDNSTime(dnsTime);
		rsp.setConnectionTime(context.getConnectionTime());
		rsp.setSSLHandshakeTime(context.getSSLHandShakeTime());
		long firstByte = 0;
		if (context.getFbTime() > 0) {
			// a reused connection has no connect end; the time then runs from the request sent
			firstByte = context.getConEndTime() > 0 ? context.getTimeTookToReceiveFirstByte() : context.getFbTime() - context.getRequestSentTimeStamp();
		}
		firstByte = Math.max(0, firstByte);
		long download = includeStreamReadInLastByte ? context.getDownloadTime() : 0;
		rsp.setFirstByteTime(firstByte);
		rsp.setDownloadTime(download);
		rsp.setLastByteTime(context.getFbTime() > 0 ? firstByte + download : 0);
		long redirectStart = context.getRedirectionStartTime();
		long redirectEnd = context.getRedirectionEndTime();
		rsp.setRedirectionTime(redirectStart > 0 && redirectEnd > redirectStart ? redirectEnd - redirectStart : 0);
		rsp.setIP(getResolvedIp());
		rsp.setDomainIps(domainIps);
	}

	/**
	 * Collects the body of the final response: nothing of it when content is not to be read, and
	 * no more than the download limit; the rest is read but not kept.
	 */
	private static class ResponseConsumerH5 extends AbstractBinResponseConsumer<Message<HttpResponse, byte[]>> {

		private final HttpClientContextH5 context;
		private HttpResponse response;
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();

		ResponseConsumerH5(HttpClientContextH5 context) {
			this.context = context;
		}

		@Override
		protected void start(HttpResponse response, ContentType contentType) {
			this.response = response;
			this.body.reset();
		}

		@Override
		protected Message<HttpResponse, byte[]> buildResult() {
			return new Message<HttpResponse, byte[]>(response, body.toByteArray());
		}

		@Override
		protected int capacityIncrement() {
			return Integer.MAX_VALUE;
		}

		@Override
		protected void data(ByteBuffer src, boolean endOfStream) {
			int keep = src.remaining();
			if (!context.canReadContent()) {
				keep = 0;
			} else if (context.isDownloadNeedToRestrict()) {
				keep = (int) Math.max(0, Math.min(keep, context.getDownloadLimit() - body.size()));
			}
			byte[] chunk = new byte[keep];
			src.get(chunk);
			body.write(chunk, 0, chunk.length);
			src.position(src.limit());
		}

		@Override
		public void releaseResources() {
		}
	}
}
