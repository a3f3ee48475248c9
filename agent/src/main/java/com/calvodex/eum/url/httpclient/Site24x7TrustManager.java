/*
 * Trusts TLS server certificates either unconditionally or by deferring to the platform's default
 * trust manager, with the mode picked by one of two factory methods. On the engine-based server
 * check it records peer host, port and ALPN values on the handshake session. It then stores the
 * leaf certificate's details keyed by the engine, before any trust check runs, so they stay
 * retrievable through SSLCertProperties even when validation fails.
 */
package com.calvodex.eum.url.httpclient;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public class Site24x7TrustManager extends X509ExtendedTrustManager {

    private final X509ExtendedTrustManager delegate;
    /**
     * When true, delegate is null, so every check method tests this flag before touching delegate.
     */
    private final boolean trustAll;

    private Site24x7TrustManager(X509ExtendedTrustManager delegate, boolean trustAll) {
        this.delegate = delegate;
        this.trustAll = trustAll;
    }

    /**
     * All trust checks are no-ops; the server certificate is still captured
     * for cert-info retrieval.
     */
    public static Site24x7TrustManager createTrustAll() {
        return new Site24x7TrustManager(null, true);
    }

    /**
     * Delegates to the platform default trust manager; the server certificate is
     * captured on every server-cert validation so it is available for error
     * reporting when validation fails.
     */
    public static Site24x7TrustManager createCapturing() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // Initialising with a null KeyStore makes the factory use the platform's default trust
        // store; the cast assumes its first trust manager is an X509ExtendedTrustManager and
        // throws ClassCastException otherwise.
        return new Site24x7TrustManager((X509ExtendedTrustManager) tmf.getTrustManagers()[0], false);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!trustAll) delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (!trustAll) delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // In trust-all mode there is no delegate to ask, so null is returned instead of an issuer
        // list.
        return trustAll ? null : delegate.getAcceptedIssuers();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        if (!trustAll) delegate.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        if (!trustAll) delegate.checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        if (!trustAll) delegate.checkClientTrusted(chain, authType, sslEngine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        SSLSession session = sslEngine.getHandshakeSession();
        session.putValue("peerhost", sslEngine.getPeerHost());
        session.putValue("peerport", sslEngine.getPeerPort());
        session.putValue("ALPN_Requested", sslEngine.getSSLParameters().getApplicationProtocols());
        session.putValue("ALPN_Negotiated", sslEngine.getHandshakeApplicationProtocol());
        session.putValue("targethost", sslEngine.getPeerHost());
        // Capture the leaf cert on every server validation attempt so it can be
        // retrieved later via SSLCertProperties.retrieveCaptured().
        if (chain != null && chain.length > 0) {
            // Stored before delegation so the capture exists even when the delegate throws; a
            // later call for the same engine replaces the earlier entry.
            SSLCertProperties.storeCaptured(sslEngine, SSLCertProperties.from(chain[0]));
        }
        // Only this engine-based overload captures certificates; the Socket and two-argument
        // server checks store nothing.
        if (!trustAll) delegate.checkServerTrusted(chain, authType, sslEngine);
    }
}
