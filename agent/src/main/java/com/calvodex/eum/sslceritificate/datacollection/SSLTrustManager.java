package com.calvodex.eum.sslceritificate.datacollection;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server and keeps the chain it presented, so the certificate details can be read
 * even when the handshake fails afterwards. Trust is judged later by the collector.
 */
public class SSLTrustManager implements X509TrustManager {

    private X509Certificate[] certificate;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        certificate = chain;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public boolean hasCertificate() {
        return certificate != null && certificate.length > 0;
    }

    public X509Certificate[] getCertificate() {
        return certificate;
    }
}
