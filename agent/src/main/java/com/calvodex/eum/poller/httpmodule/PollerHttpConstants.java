/*
 * Holds default connection pool sizes and timeouts in milliseconds for the poller HTTP client;
 * PollerHttpClient.Builder repeats the same values as literals.
 */
package com.calvodex.eum.poller.httpmodule;

public final class PollerHttpConstants {
    public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 10;

    public static final int DEFAULT_MAX_PER_ROUTE = 5;

    public static final int DEFAULT_CONNECT_TIMEOUT = 30000;

    public static final int DEFAULT_SOCKET_TIMEOUT = 45000;

    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = 20000;

    private PollerHttpConstants() {
    }
}
