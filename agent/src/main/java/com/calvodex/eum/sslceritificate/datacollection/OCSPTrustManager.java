package com.calvodex.eum.sslceritificate.datacollection;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Validates a chain against the platform's trusted roots and asks the OCSP responder named in
 * each certificate whether it is revoked. A failure is thrown as a CertificateException whose cause
 * is the CertPathValidatorException, so the caller can tell revoked, untrusted and undetermined
 * revocation status apart.
 */
public class OCSPTrustManager implements X509TrustManager {

    private final X509Certificate[] acceptedIssuers;
    private final Set<TrustAnchor> trustAnchors = new HashSet<>();

    public OCSPTrustManager() {
        X509Certificate[] issuers = new X509Certificate[0];
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    issuers = ((X509TrustManager) tm).getAcceptedIssuers();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the platform's trusted certificates", e);
        }
        acceptedIssuers = issuers;
        for (X509Certificate issuer : issuers) {
            trustAnchors.add(new TrustAnchor(issuer, null));
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        validate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers.clone();
    }

    private void validate(X509Certificate[] chain) throws CertificateException {
        try {
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain));
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            PKIXRevocationChecker revocationChecker = (PKIXRevocationChecker) validator.getRevocationChecker();
            // OCSP only, no CRL download as a fallback
            revocationChecker.setOptions(EnumSet.of(PKIXRevocationChecker.Option.NO_FALLBACK));
            PKIXParameters params = new PKIXParameters(trustAnchors);
            params.addCertPathChecker(revocationChecker);
            validator.validate(certPath, params);
        } catch (CertPathValidatorException e) {
            throw new CertificateException(e.getMessage(), e);
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new CertificateException(e);
        }
    }
}
