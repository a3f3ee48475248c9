/*
 * Unchecked exception for failures in the lightweight HTTP client; one constructor also keeps the
 * Response that caused it, which getResponse returns.
 */
package com.calvodex.eum.tools.httpurlconnectionlite;

/**
 * Exception thrown when there is a problem in {@link HttpURLConnectionLite}
 */

public class HttpURLConnectionLiteException extends RuntimeException {

    /**
     * Stays null unless the message-and-response constructor was used.
     */
    private Response response;

    public HttpURLConnectionLiteException(String message) {
        super(message);
    }

    public HttpURLConnectionLiteException(String message, Response response) {
        super(message);
        this.response = response;
    }

    public HttpURLConnectionLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpURLConnectionLiteException(Throwable cause) {
        super(cause);
    }

    public Response getResponse() {
        return response;
    }
}
