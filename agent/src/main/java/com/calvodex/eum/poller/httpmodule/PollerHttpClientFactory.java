/*
 * Builds the pooled Apache HttpClient used by PollerHttpClient: a connection pool with total and
 * per-route limits, default connect, pool-wait and response timeouts, background eviction of stale
 * connections, and optionally a default proxy with BASIC or NTLM credentials. The client it
 * returns is owned by the caller and must be closed to release the pool.
 */
package com.calvodex.eum.poller.httpmodule;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

public final class PollerHttpClientFactory {

    private PollerHttpClientFactory() {
    }

    public static CloseableHttpClient createClient(int maxTotal, int maxPerRoute,
                                                    int connectTimeoutMs, int socketTimeoutMs,
                                                    int connectionRequestTimeoutMs,
                                                    PollerProxyConfig proxyConfig) {

        // The library's default TLS socket factory, built from the JVM's default SSL context.
        SSLConnectionSocketFactory sslFactory = SSLConnectionSocketFactory.getSocketFactory();

        // maxTotal caps connections across all hosts and maxPerRoute per host, e.g. 10 and 5 let
        // two hosts use five each. A pooled connection idle for more than 2 seconds is checked
        // before it is reused.
        PoolingHttpClientConnectionManager connManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(sslFactory)
                .setMaxConnTotal(maxTotal)
                .setMaxConnPerRoute(maxPerRoute)
                .setValidateAfterInactivity(TimeValue.ofSeconds(2))
                .build();

        // Connect timeout bounds the TCP connect, connection-request timeout bounds the wait for a
        // free pooled connection, and response timeout bounds the wait for data.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.of(connectTimeoutMs, TimeUnit.MILLISECONDS))
                .setConnectionRequestTimeout(Timeout.of(connectionRequestTimeoutMs, TimeUnit.MILLISECONDS))
                .setResponseTimeout(Timeout.of(socketTimeoutMs, TimeUnit.MILLISECONDS))
                .build();

        // Eviction runs on a background thread and drops expired connections and those idle for
        // over 45 seconds.
        HttpClientBuilder clientBuilder = HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(requestConfig)
                .evictExpiredConnections()
                .evictIdleConnections(Timeout.of(45, TimeUnit.SECONDS));

        if (proxyConfig != null) {
            HttpHost proxyHost = new HttpHost(proxyConfig.getHost(), proxyConfig.getPort());
            clientBuilder.setProxy(proxyHost);

            // hasCredentials only checks for a non-empty username, so a proxy without a user gets
            // no credentials provider.
            if (proxyConfig.hasCredentials()) {
                BasicCredentialsProvider credsProvider = new BasicCredentialsProvider();
                // The scope is bound to the proxy's host and port, so these credentials are
                // offered only to the proxy.
                AuthScope proxyAuthScope = new AuthScope(proxyConfig.getHost(), proxyConfig.getPort());
                if (proxyConfig.getAuthType() == PollerProxyConfig.AuthType.NTLM) {
                    credsProvider.setCredentials(
                            proxyAuthScope,
                            new NTCredentials(
                                    proxyConfig.getUsername(),
                                    proxyConfig.getPassword().toCharArray(),
                                    proxyConfig.getWorkstation(),
                                    proxyConfig.getDomain()));
                } else {
                    // Every auth type other than NTLM, which today is only BASIC, gets plain
                    // username and password credentials.
                    credsProvider.setCredentials(
                            proxyAuthScope,
                            new UsernamePasswordCredentials(
                                    proxyConfig.getUsername(),
                                    proxyConfig.getPassword().toCharArray()));
                }
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }

        return clientBuilder.build();
    }
}
