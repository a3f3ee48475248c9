/*
 * Wraps one pooled Apache HttpClient and hands out a fresh PollerHttpRequest for each call, so the
 * connection pool is shared but no per-request state is. The get, post, put and postMultipart
 * shortcuts only chain the request builder and call execute(). That means they also take the mid
 * server routing that PollerHttpRequest.execute() applies. Instances come only from the nested
 * Builder, which passes its settings to PollerHttpClientFactory.
 */
package com.calvodex.eum.poller.httpmodule;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;

public class PollerHttpClient implements Closeable {

    private final CloseableHttpClient httpClient;

    /**
     * Private so that every instance gets its client from Builder.build().
     */
    private PollerHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Each request gets its own header, parameter and body maps, so concurrent requests do not see
     * each other's settings.
     */
    public PollerHttpRequest request(String url) {
        return new PollerHttpRequest(httpClient).url(url);
    }

    /**
     * The query string is split on '&' and '=' by PollerHttpRequest.queryString, so "a=1&b" sends
     * a=1 and b with an empty value.
     */
    public PollerHttpResponse get(String url, String queryParams, Map<String, String> headers) throws Exception {
        return request(url)
                .get()
                .queryString(queryParams)
                .headers(headers)
                .execute();
    }

    public PollerHttpResponse get(String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        return request(url)
                .get()
                .queryParams(params)
                .headers(headers)
                .execute();
    }

    public PollerHttpResponse post(String url, String body, Map<String, String> headers) throws Exception {
        return request(url)
                .post()
                .body(body)
                .headers(headers)
                .execute();
    }

    public PollerHttpResponse put(String url, String body, Map<String, String> headers) throws Exception {
        return request(url)
                .put()
                .body(body)
                .headers(headers)
                .execute();
    }

    /**
     * multipart() forces POST, and the file's content type is guessed from its extension (.zip,
     * .gz, else octet-stream).
     */
    public PollerHttpResponse postMultipart(String url, Map<String, String> formFields,
                                            String filePartName, File file,
                                            Map<String, String> headers) throws Exception {
        return request(url)
                .multipart()
                .multipartFields(formFields)
                .multipartFile(filePartName, file)
                .headers(headers)
                .execute();
    }

    /**
     * The returned client is the same one close() shuts down, so closing it here also ends this
     * wrapper's use.
     */
    public CloseableHttpClient getUnderlyingClient() {
        return httpClient;
    }

    @Override
    public void close() throws IOException {
        if (httpClient != null) {
            httpClient.close();
        }
    }

    /**
     * Defaults are the same numbers as in PollerHttpConstants but written as literals, so changing
     * one place does not change the other.
     */
    public static class Builder {
        private int poolSize = 10;
        private int maxPerRoute = 5;
        private int connectTimeout = 30000;
        private int socketTimeout = 45000;
        private int connectionRequestTimeout = 20000;
        /**
         * Left null, the factory builds a client that connects directly with no default proxy.
         */
        private PollerProxyConfig proxyConfig;

        public Builder pool(int poolSize, int maxPerRoute) {
            this.poolSize = poolSize;
            this.maxPerRoute = maxPerRoute;
            return this;
        }

        public Builder timeouts(int connectMs, int socketMs, int requestMs) {
            this.connectTimeout = connectMs;
            this.socketTimeout = socketMs;
            this.connectionRequestTimeout = requestMs;
            return this;
        }

        public Builder proxy(PollerProxyConfig proxyConfig) {
            this.proxyConfig = proxyConfig;
            return this;
        }

        public PollerHttpClient build() {
            CloseableHttpClient client = PollerHttpClientFactory.createClient(
                    poolSize, maxPerRoute, connectTimeout, socketTimeout, connectionRequestTimeout, proxyConfig);
            return new PollerHttpClient(client);
        }
    }
}
