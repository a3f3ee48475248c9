package com.calvodex.eum.poller.httpmodule;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A fully read response: status, body bytes, headers and reason phrase. Header lookup is
 * case-sensitive, as the map is filled by PollerHttpRequest.
 */
public class PollerHttpResponse {

    private final int statusCode;
    private final byte[] body;
    private final Map<String, String> headers;
    private final String httpMessage;

    public PollerHttpResponse(int statusCode, byte[] body, Map<String, String> headers, String httpMessage) {
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
        this.httpMessage = httpMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Null when the response had no entity.
     */
    public byte[] getBody() {
        return body;
    }

    /**
     * The body decoded as UTF-8; an empty string when there is no body.
     */
    public String getBodyAsString() {
        return body != null ? new String(body, StandardCharsets.UTF_8) : "";
    }

    public String getHeader(String name) {
        return headers.get(name);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHttpMessage() {
        return httpMessage;
    }

    public int getContentLength() {
        return body != null ? body.length : 0;
    }
}
