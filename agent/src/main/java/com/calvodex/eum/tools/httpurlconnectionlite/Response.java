package com.calvodex.eum.tools.httpurlconnectionlite;

/**
 * Status and body of a response of HttpURLConnectionLite. A 2xx response has a body; any other
 * has the error body the server sent, if any.
 */
public class Response<T> {

    private final int statusCode;
    private final T body;
    private final String errorBody;

    Response(int statusCode, T body, String errorBody) {
        this.statusCode = statusCode;
        this.body = body;
        this.errorBody = errorBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getBody() {
        return body;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }
}
