package com.calvodex.eum.tools.httpurlconnectionlite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small HTTP client over java.net.HttpURLConnection: headers set here go with every request
 * made from it.
 *
 * <pre>
 * Response&lt;JSONObject&gt; response = HttpURLConnectionLite.create().get(url).param("q", "x").asJsonObject();
 * </pre>
 */
public class HttpURLConnectionLite {

    private final Map<String, String> defaultHeaders = new LinkedHashMap<String, String>();

    public static HttpURLConnectionLite create() {
        return new HttpURLConnectionLite();
    }

    public HttpURLConnectionLite setDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
        return this;
    }

    Map<String, String> getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * Parameters of a GET go into the query string.
     */
    public Request get(String url) {
        return new Request(this, "GET", url);
    }

    /**
     * Parameters of a POST are sent form encoded as the body.
     */
    public Request post(String url) {
        return new Request(this, "POST", url);
    }
}
