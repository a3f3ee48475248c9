/*
 * Collects one HTTP call through chained setters (URL, method, headers, query parameters, a string
 * body or multipart parts, timeout, proxy) and runs it on a shared Apache client. execute() first
 * asks MidServerClient whether mid servers are enabled. If they are, the call goes through the
 * primary mid server as an HTTP proxy, and on failure through the other mid servers on different
 * hosts. If not, it goes directly or through the configured proxy. Each attempt rebuilds the
 * request from the stored fields. dispatchRequest reads the whole response into memory and returns
 * it as a PollerHttpResponse. The fields are plain mutable state with no synchronization.
 */
package com.calvodex.eum.poller.httpmodule;

import com.calvodex.eum.poller.midserver.client.MidServerClient;
import com.calvodex.eum.poller.midserver.client.MidServerInfo;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

public class PollerHttpRequest {
    /**
     * Taken from the singleton when the request object is created, and consulted on each
     * execute().
     */
    private final MidServerClient midServerClient = MidServerClient.getInstance();
    private final CloseableHttpClient client;
    private String url;
    private String method = "GET";
    /**
     * Insertion order is kept, so headers and parameters go out in the order they were set;
     * setting a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private String body;
    private ContentType contentType = ContentType.APPLICATION_JSON;
    /**
     * Any value of zero or below leaves the client's default timeouts in place.
     */
    private int timeoutMs = -1;
    /**
     * Stays null unless proxy() is given a non-null config; null means the client's own routing is
     * used.
     */
    private PollerProxyConfig proxyConfig;

    private boolean isMultipart = false;
    private final Map<String, String> multipartFields = new LinkedHashMap<>();
    private final Map<String, File> multipartFiles = new LinkedHashMap<>();
    /**
     * Keyed by the same part name as multipartFiles, so buildHttpRequestBase can look up each
     * file's type by name.
     */
    private final Map<String, ContentType> multipartFileContentTypes = new LinkedHashMap<>();

    public PollerHttpRequest(CloseableHttpClient client) {
        this.client = client;
    }

    public PollerHttpRequest url(String url) {
        this.url = url;
        return this;
    }

    public PollerHttpRequest get() {
        this.method = "GET";
        return this;
    }

    public PollerHttpRequest post() {
        this.method = "POST";
        return this;
    }

    public PollerHttpRequest put() {
        this.method = "PUT";
        return this;
    }

    public PollerHttpRequest header(String name, String value) {
        this.headers.put(name, value);
        return this;
    }

    public PollerHttpRequest headers(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public PollerHttpRequest queryParam(String name, String value) {
        this.queryParams.put(name, value);
        return this;
    }

    public PollerHttpRequest queryParams(Map<String, String> params) {
        if (params != null) {
            this.queryParams.putAll(params);
        }
        return this;
    }

    /**
     * Values are taken as written, without URL-decoding, and are encoded again by URIBuilder.
     * Example: "a=1&b&c=x=y" gives a=1, b="" and c="x=y", because only the first '=' splits.
     */
    public PollerHttpRequest queryString(String queryString) {
        if (queryString != null && !queryString.isEmpty()) {
            for (String pair : queryString.split("&")) {
                String[] kv = pair.split("=", 2);
                queryParams.put(kv[0], kv.length == 2 ? kv[1] : "");
            }
        }
        return this;
    }

    public PollerHttpRequest body(String body) {
        this.body = body;
        return this;
    }

    public PollerHttpRequest contentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * Only this method and post() set POST; the multipartField and multipartFile setters raise the
     * flag but leave the method unchanged.
     */
    public PollerHttpRequest multipart() {
        this.isMultipart = true;
        this.method = "POST";
        return this;
    }

    public PollerHttpRequest multipartField(String name, String value) {
        this.isMultipart = true;
        this.multipartFields.put(name, value);
        return this;
    }

    public PollerHttpRequest multipartFields(Map<String, String> fields) {
        if (fields != null) {
            this.isMultipart = true;
            this.multipartFields.putAll(fields);
        }
        return this;
    }

    /**
     * A null content type becomes application/octet-stream. Adding a second file under the same
     * name replaces the first file and its type.
     */
    public PollerHttpRequest multipartFile(String name, File file, ContentType fileContentType) {
        this.isMultipart = true;
        this.multipartFiles.put(name, file);
        this.multipartFileContentTypes.put(name, fileContentType != null ? fileContentType : ContentType.APPLICATION_OCTET_STREAM);
        return this;
    }

    public PollerHttpRequest multipartFile(String name, File file) {
        return multipartFile(name, file, guessContentType(file));
    }

    /**
     * Matching is case-insensitive on the end of the file name: "Agent.ZIP" gives application/zip,
     * and "logs.tar.gz" gives application/gzip.
     */
    private static ContentType guessContentType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".zip")) return ContentType.create("application/zip");
        if (name.endsWith(".gz")) return ContentType.create("application/gzip");
        return ContentType.APPLICATION_OCTET_STREAM;
    }

    /**
     * The value is applied to both the response timeout and the pool-wait timeout of this request,
     * not to the connect timeout.
     */
    public PollerHttpRequest timeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /**
     * A null argument is ignored, so a proxy set earlier stays in place.
     */
    public PollerHttpRequest proxy(PollerProxyConfig proxyConfig) {
        if (proxyConfig != null) {
            this.proxyConfig = proxyConfig;
        }
        return this;
    }

    /**
     * Mid server routing wins over everything else: when it is enabled, a proxy set through
     * proxy() and its credentials are not used.
     */
    public PollerHttpResponse execute() throws Exception {

        if (midServerClient.isMidServerEnabled()) {
            return executeViaMidServers();
        }

        HttpUriRequestBase request = buildHttpRequestBase(proxyConfig);
        return dispatchRequest(request, proxyConfig);
    }

    /**
     * Tries the primary mid server, then each available mid server whose host string differs from
     * the primary's. A server on the primary's host but another port is skipped too. The first
     * success is returned. Otherwise the last exception is rethrown, which is the primary's own
     * exception when no other host exists.
     */
    private PollerHttpResponse executeViaMidServers() throws Exception {
        MidServerInfo primaryMidServer = midServerClient.getPrimaryMidServer();
        MidServerClient.log("[Request via Mid Server]: [Primary] " + primaryMidServer.getHost() + ":" + primaryMidServer.getPort() + " - Request URL : " + url);
        Exception midServerException = null;
        try {
            // The mid server acts as a plain HTTP proxy with no credentials. dispatchRequest gets
            // null, so no credentials context is built.
            HttpUriRequestBase httpRequest = buildHttpRequestBase(new PollerProxyConfig.Builder(primaryMidServer.getHost(), primaryMidServer.getPort()).build());
            return dispatchRequest(httpRequest, null);
        } catch (Exception e) {
            midServerException = e;
            MidServerClient.log("[Request via Mid Server] [FAILED] : " + primaryMidServer.getHost() + ":" + primaryMidServer.getPort() + " - Request URL : " + url + " - Exception : " + e.getMessage());
        }
        // Fall back to the other mid servers on hosts other than the primary's
        for (MidServerInfo midServerInfo : midServerClient.getAvailableMidServers()) {
            if (midServerInfo.getHost().equals(primaryMidServer.getHost())) {
                continue;
            }
            try {
                MidServerClient.log("[Request via Mid Server] [High Availability] [RETRY] : " + midServerInfo.getHost() + ":" + midServerInfo.getPort() + " - Request URL : " + url);
                HttpUriRequestBase httpRequest = buildHttpRequestBase(new PollerProxyConfig.Builder(midServerInfo.getHost(), midServerInfo.getPort()).build());
                return dispatchRequest(httpRequest, null);
            } catch (Exception e) {
                midServerException = e;
                MidServerClient.log("[Request via Mid Server] [High Availability] [RETRY-FAILED] : " + midServerInfo.getHost() + ":" + midServerInfo.getPort() + " - Request URL : " + url + " - Exception : " + e.getMessage());
            }
        }
        throw midServerException;
    }


    /**
     * The response is closed by try-with-resources only after its body has been copied into a byte
     * array. The body is null when the response has no entity. Repeated header names keep only the
     * last value in the map.
     */
    private PollerHttpResponse dispatchRequest(HttpUriRequestBase httpRequest, PollerProxyConfig proxyConfig) throws Exception {
        HttpClientContext context = buildCredentialsContext(httpRequest, proxyConfig);
        try (CloseableHttpResponse response = context != null
                ? client.execute(httpRequest, context)
                : client.execute(httpRequest)) {

            int statusCode = response.getCode();
            byte[] responseBody = response.getEntity() != null
                    ? EntityUtils.toByteArray(response.getEntity())
                    : null;
            String reasonPhrase = response.getReasonPhrase();

            Map<String, String> responseHeaders = new HashMap<>();
            for (Header header : response.getHeaders()) {
                responseHeaders.put(header.getName(), header.getValue());
            }

            return new PollerHttpResponse(statusCode, responseBody, responseHeaders, reasonPhrase);
        }
    }

    /**
     * Builds a fresh request from the stored fields, so a retry sends the same request. Query
     * parameters are appended to any query already in the URL. Any method other than POST or PUT
     * becomes GET.
     */
    private HttpUriRequestBase buildHttpRequestBase(PollerProxyConfig proxyConfig) throws Exception {
        URIBuilder uriBuilder = new URIBuilder(url);
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            uriBuilder.addParameter(entry.getKey(), entry.getValue());
        }
        URI uri = uriBuilder.build();

        HttpUriRequestBase httpRequest;
        switch (method) {
            case "POST":
                httpRequest = new HttpPost(uri);
                break;
            case "PUT":
                httpRequest = new HttpPut(uri);
                break;
            case "GET":
            default:
                httpRequest = new HttpGet(uri);
                break;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpRequest.setHeader(entry.getKey(), entry.getValue());
        }

        // Multipart parts take precedence over body. Text fields are sent as UTF-8 text/plain, and
        // each file uses its file name as the part's filename.
        if (isMultipart) {
            MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
            for (Map.Entry<String, String> field : multipartFields.entrySet()) {
                multipartBuilder.addPart(field.getKey(), new StringBody(field.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
            }
            for (Map.Entry<String, File> filePart : multipartFiles.entrySet()) {
                String partName = filePart.getKey();
                File partFile = filePart.getValue();
                ContentType fileContentType = multipartFileContentTypes.get(partName);
                multipartBuilder.addPart(partName, new FileBody(partFile, fileContentType, partFile.getName()));
            }
            httpRequest.setEntity(multipartBuilder.build());
        } else if (body != null && ("POST".equals(method) || "PUT".equals(method))) {
            httpRequest.setEntity(new StringEntity(body, contentType));
        }

        // A request-level config is built only when a timeout or proxy must be applied. It takes
        // the place of the client's default RequestConfig for this request.
        if (timeoutMs > 0 || proxyConfig != null) {
            RequestConfig.Builder configBuilder = RequestConfig.custom();
            if (timeoutMs > 0) {
                configBuilder.setResponseTimeout(Timeout.of(timeoutMs, TimeUnit.MILLISECONDS))
                        .setConnectionRequestTimeout(Timeout.of(timeoutMs, TimeUnit.MILLISECONDS));
            }
            if (proxyConfig != null) {
                HttpHost proxyHost = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());
                configBuilder.setProxy(proxyHost);
            }
            httpRequest.setConfig(configBuilder.build());
        }

        return httpRequest;
    }

    /**
     * Returns null unless the proxy has a username and the request's config actually names a
     * proxy. The credentials are then scoped to that proxy host and port, as either NTLM or plain
     * credentials.
     */
    private HttpClientContext buildCredentialsContext(HttpUriRequestBase httpRequest, PollerProxyConfig proxyConfig) {
        if (proxyConfig == null || !proxyConfig.hasCredentials()) {
            return null;
        }
        RequestConfig config = httpRequest.getConfig();
        HttpHost proxy = config != null ? config.getProxy() : null;
        if (proxy == null) {
            return null;
        }

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        switch (proxyConfig.getAuthType()) {
            case NTLM:
                credentialsProvider.setCredentials(
                        new AuthScope(proxy),
                        new NTCredentials(
                                proxyConfig.getUsername(),
                                proxyConfig.getPassword().toCharArray(),
                                proxyConfig.getWorkstation(),
                                proxyConfig.getDomain()));
                break;
            case BASIC:
            default:
                credentialsProvider.setCredentials(
                        new AuthScope(proxy),
                        new UsernamePasswordCredentials(
                                proxyConfig.getUsername(),
                                proxyConfig.getPassword().toCharArray()));
                break;
        }

        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentialsProvider);
        return context;
    }
}
