/*
 * Collects the parts of one Apache HttpClient 5 classic request in mutable fields: method, URL,
 * query parameters, headers, timeouts and a body entity. build() then turns them into an HttpGet,
 * HttpPost or HttpHead. Query parameters are merged into the URI each time they change, always
 * rebuilding from the original url string, so uri reflects the whole current parameter list. Every
 * setter and attach method logs and swallows its own exceptions. A failed attach leaves no body,
 * and a failed URI parse leaves uri null so that build() returns null.
 */
package com.calvodex.eum.agent.http5lite;

import com.calvodex.eum.util.EUMLog;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpHead;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.GzipCompressingEntity;
import org.apache.hc.client5.http.entity.mime.FileBody;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.entity.mime.StringBody;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;

public class Http5Request {

    /**
     * Default log module, replaced only when a constructor receives a non-null, non-empty value.
     */
    private String logModule = "DOWNLOAD";

    public static final String LOG_PREFIX = "[Http5Request] : ";

    /**
     * Holds the request made by the most recent build() call; each call overwrites it.
     */
    private HttpUriRequestBase request = null;

    private Method method = null;
    private URI uri = null;
    /**
     * The parameter-free address is kept so addQueryParams can always start from it instead of
     * appending to a uri that already carries parameters.
     */
    private String url = null;
    private List<NameValuePair> params = null;
    private List<Header> headers = null;
    /**
     * Stays null until a timeout setter or build() calls getRequestConfigBuilder.
     */
    private RequestConfig.Builder requestConfigBuilder = null;
    private HttpEntity httpEntity = null;
    public Http5Request(Method method, String url) {
        this.method = method;
        this.url = url;
        // URI.create throws IllegalArgumentException on a malformed url, and nothing here catches
        // it, so the constructors chaining to this one propagate it.
        this.uri = URI.create(url);
    }
    public Http5Request(String logModule, Method method, String url) {
        this(method, url);
        if (Objects.nonNull(logModule) && !logModule.isEmpty()) {
            this.logModule = logModule;
        }
    }
    /**
     * A null list leaves headers null, and build() then sets no headers.
     */
    public Http5Request(Method method, String url, List<Header> headers) {
        this(method, url);
        if(Objects.nonNull(headers)) {
            this.headers = headers;
        }
    }
    public Http5Request(String logModule, Method method, String url, List<Header> headers) {
        this(method, url, headers);
        if (Objects.nonNull(logModule) && !logModule.isEmpty()) {
            this.logModule = logModule;
        }
    }
    /**
     * Unlike the two-argument constructor, this one parses url through addQueryParams, so a
     * malformed url yields a null uri and a logged exception rather than a throw. logModule is
     * still the default at this point, so that log line goes to the default module even when the
     * five-argument constructor passes another one.
     */
    public Http5Request(Method method, String url, List<Header> headers, List<NameValuePair> params) {
        this.method = method;
        this.params = params;
        this.url = url;
        this.uri = addQueryParams(url);
        if(Objects.nonNull(headers)) {
            this.headers = headers;
        }
    }
    public Http5Request(String logModule, Method method, String url, List<Header> headers, List<NameValuePair> params) {
        this(method, url, headers, params);
        if (Objects.nonNull(logModule) && !logModule.isEmpty()) {
            this.logModule = logModule;
        }
    }

    /**
     * A null or empty list is ignored and the earlier parameters stay. A non-empty list is stored
     * by reference, so later addParam calls add to the caller's list.
     */
    public void setParams(List<NameValuePair> params) {
        try {
            if(Objects.nonNull(params) && !params.isEmpty()) {
                this.params = params;
                this.uri = addQueryParams(url);
            }
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in setParams : "+e.getMessage());
            e.printStackTrace();
        }
    }

    public void addParam(NameValuePair param) {
        try {
            if(Objects.nonNull(param)) {
                if(!Objects.nonNull(params)) {
                    params = new ArrayList<>();
                }
                params.add(param);
                this.uri = addQueryParams(url);
            }
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in addParam : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Null or empty input is ignored. Otherwise the whole list is replaced by reference, not
     * merged with headers added earlier.
     */
    public void setHeaders(List<Header> headers) {
        try {
            if(Objects.nonNull(headers) && !headers.isEmpty()) {
                this.headers = headers;
            }
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in setHeaders : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Appends without checking names, so two headers with the same name are both sent, because
     * build() passes the whole list.
     */
    public void addHeader(Header header) {
        try {
            if(Objects.nonNull(header)) {
                if(!Objects.nonNull(headers)) {
                    headers = new ArrayList<>();
                }
                headers.add(header);
            }
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in addHeader : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Both timeout setters write into the same cached builder, so a connect timeout and a response
     * timeout set in either order both reach build().
     */
    public void setConnectTimeout(long timeout, TimeUnit timeUnit) {
        try {
            getRequestConfigBuilder().setConnectTimeout(Timeout.of(timeout, timeUnit));
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in setConnectionTimeout : "+e.getMessage());
            e.printStackTrace();
        }
    }


    public void setResponseTimeout(long timeout, TimeUnit timeUnit) {
        try {
            getRequestConfigBuilder().setResponseTimeout(Timeout.of(timeout, timeUnit));
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in setResponseTimeout : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * build() also calls this, so a request with no timeouts set still gets a config from a fresh
     * builder's defaults.
     */
    private RequestConfig.Builder getRequestConfigBuilder() {
        if(Objects.nonNull(requestConfigBuilder)) {
            return requestConfigBuilder;
        }
        // keep the builder so timeouts set earlier reach build()
        requestConfigBuilder = RequestConfig.custom();
        return requestConfigBuilder;
    }

    /**
     * Each attach method replaces any earlier body. On failure the body is set to null, so an
     * older entity is never sent by mistake.
     */
    public void attachString(String body, ContentType type) {
        try {
            httpEntity = new StringEntity(body, type);
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in attachString : "+e.getMessage());
            e.printStackTrace();
            httpEntity = null;
        }
    }

    public void attachFile(File f, ContentType type) {
        try {
            httpEntity = new FileEntity(f, type);
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in attachFile : "+e.getMessage());
            e.printStackTrace();
            httpEntity = null;
        }
    }

    /**
     * A null formData or fileData list throws inside the loops and is caught, leaving no body.
     * Form fields are sent as UTF-8 text/plain parts.
     */
    public void attachMultiPartData(List<NameValuePair> formData, List<NameValuePair> fileData) {
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            for(NameValuePair form : formData) {
                builder.addPart(form.getName(), new StringBody(form.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8)));
            }

            for(NameValuePair file : fileData) {
                // Only values ending in ".zip" are labelled application/zip; every other path is
                // labelled application/gzip, so "logs.tar" would go out as gzip.
                ContentType type = file.getValue().endsWith(".zip") ? ContentType.create("application/zip") : ContentType.create("application/gzip");
                builder.addPart(file.getName(), new FileBody(new File(file.getValue()),type));
            }

            httpEntity = builder.build();
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in attachMultiPartData : "+e.getMessage());
            e.printStackTrace();
            httpEntity = null;
        }
    }

    /**
     * Wraps the string entity so it is gzip-compressed as it is written to the connection, not
     * ahead of time.
     */
    public void attachGzipString(String body, ContentType type) {
        try {
            httpEntity = new GzipCompressingEntity(new StringEntity(body, type));
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in attachGzipString : "+e.getMessage());
            e.printStackTrace();
            httpEntity = null;
        }
    }

    /**
     * The file is labelled application/gzip and is still compressed again by GzipCompressingEntity
     * while it is sent.
     */
    public void attachGzipFile(File f) {
        try {
            httpEntity = new GzipCompressingEntity(new FileEntity(f, ContentType.create("application/gzip")));
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in attachGzipFile : "+e.getMessage());
            e.printStackTrace();
            httpEntity = null;
        }
    }


    /**
     * Always starts from the url passed in, so earlier parameters are not appended twice. A parse
     * failure returns null, which makes build() return null; since url never changes, later
     * parameter changes cannot recover from that.
     */
    private URI addQueryParams(String url) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            if(Objects.nonNull(params) && !params.isEmpty()) {
                uriBuilder.addParameters(params);
            }
            return uriBuilder.build();
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in addQueryParams : "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when uri is null, when the method is anything other than GET, POST or HEAD, or
     * on any other exception. A null method also ends up here, because switching on null throws.
     */
    public HttpUriRequestBase build() {
        try {
            if(!Objects.nonNull(uri)) {
                return null;
            }
            EUMLog.log(logModule, LOG_PREFIX+"URI : "+uri);
            switch (method) {
                case GET:
                    request = new HttpGet(uri);
                    break;

                case POST:
                    request = new HttpPost(uri);
                    break;

                case HEAD:
                    request = new HttpHead(uri);
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported HTTP method: " + method);
            }
            // setHeaders replaces any headers already on the new request with the whole stored
            // list.
            if(Objects.nonNull(headers)) {
                EUMLog.log(logModule, LOG_PREFIX+"HEADERS : "+headers);
                request.setHeaders(headers.toArray(new Header[0]));
            }

            if(Objects.nonNull(httpEntity)) {
                EUMLog.log(logModule, LOG_PREFIX+"HTTP ENTITY TYPE : "+httpEntity.getContentType());
                request.setEntity(httpEntity);
            }
            // A config is attached on every build, taken from the timeouts set so far or from the
            // builder's defaults.
            request.setConfig(getRequestConfigBuilder().build());
            return request;
        }
        catch(Exception e) {
            EUMLog.log(logModule, LOG_PREFIX+"Exception in build : "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }


}
