package com.calvodex.eum.poller.httpmodule;

import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.TrustAllStrategy;
import org.apache.hc.core5.ssl.SSLContextBuilder;

/**
 * TLS helpers for the HTTP client 5 connection managers.
 */
public final class PollerSSLUtil {

    private PollerSSLUtil() {
    }

    /**
     * Accepts any server certificate and any host name. Used only where the caller asked to ignore
     * trust.
     */
    public static SSLConnectionSocketFactory createTrustAllSocketFactory() throws Exception {
        return new SSLConnectionSocketFactory(
                SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build(),
                NoopHostnameVerifier.INSTANCE);
    }
}
