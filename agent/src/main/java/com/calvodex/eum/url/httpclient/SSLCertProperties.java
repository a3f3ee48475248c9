package com.calvodex.eum.url.httpclient;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Holder for SSL certificate details taken from an X.509 certificate.
 * Populated entirely from public {@code java.security} APIs.
 */
public class SSLCertProperties {

    public static final String SSL_ENGINE = "SSL_ENGINE";

    public static final String SSL_CERT_DETAILS = "SSL_CERT_DETAILS";

    private String subject;
    private String issuer;
    private Long   notBefore;   // epoch ms; null if unavailable
    private Long   notAfter;    // epoch ms; null if unavailable
    private String serialNumber;

    private SSLCertProperties() {}

    // One-shot capture map: checkServerTrusted() stores here, retrieveCaptured() removes.
    // Weak keys avoid leaking entries for engines whose capture is never retrieved.
    private static final java.util.Map<javax.net.ssl.SSLEngine, SSLCertProperties>
            CAPTURED_MAP = java.util.Collections.synchronizedMap(
                    new java.util.WeakHashMap<javax.net.ssl.SSLEngine, SSLCertProperties>());

    public static void storeCaptured(javax.net.ssl.SSLEngine engine, SSLCertProperties props) {
        CAPTURED_MAP.put(engine, props);
    }

    /** Returns and removes the captured props for {@code engine}, or {@code null}. */
    public static SSLCertProperties retrieveCaptured(javax.net.ssl.SSLEngine engine) {
        return CAPTURED_MAP.remove(engine);
    }

    /**
     * Builds {@link SSLCertProperties} from the leaf certificate carried by a
     * {@link CertPathValidatorException} that is the direct cause of {@code t};
     * otherwise falls back to the certificate captured for {@code sslEngine}.
     *
     * @param t         the throwable from the SSL handshake
     * @param sslEngine the engine used in the handshake
     * @return populated certificate properties, or {@code null} if neither source is available
     */
    public static SSLCertProperties fromValidatorException(Throwable t,
            javax.net.ssl.SSLEngine sslEngine) {

        // Certificate path on the CertPathValidatorException
        try {
            Throwable cause = t.getCause();
            if (cause instanceof CertPathValidatorException) {
                CertPath certPath = ((CertPathValidatorException) cause).getCertPath();
                if (certPath != null && !certPath.getCertificates().isEmpty()) {
                    retrieveCaptured(sslEngine); // drop the now unneeded capture entry
                    return from((X509Certificate) certPath.getCertificates().get(0));
                }
            }
        } catch (Exception ignore) {}

        // Fall back to the certificate captured in checkServerTrusted()
        if (sslEngine != null) {
            SSLCertProperties captured = retrieveCaptured(sslEngine);
            if (captured != null) return captured;
        }

        return null;
    }

    /** Extract subject, issuer, serial number, and validity dates from a leaf certificate. */
    public static SSLCertProperties from(X509Certificate x509) {
        SSLCertProperties p = new SSLCertProperties();
        p.subject      = x509.getSubjectX500Principal().getName();
        p.issuer       = x509.getIssuerX500Principal().getName();
        p.serialNumber = x509.getSerialNumber().toString(16).toUpperCase();
        Date from = x509.getNotBefore(); Date to = x509.getNotAfter();
        if (from != null) p.notBefore = from.getTime();
        if (to   != null) p.notAfter  = to.getTime();
        return p;
    }

    public String getSubject()        { return subject; }
    public String getIssuer()         { return issuer; }
    public Long   getNotBefore()      { return notBefore; }
    public Long   getNotAfter()       { return notAfter; }
    public String getSerialNumber()   { return serialNumber; }

    /** Multi-line human-readable summary; dates are shown in UTC. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (subject != null)      sb.append("Subject   : ").append(subject);
        if (issuer  != null) { if (sb.length() > 0) sb.append("\n"); sb.append("Issuer    : ").append(issuer); }
        if (serialNumber != null) { if (sb.length() > 0) sb.append("\n"); sb.append("Serial No : ").append(serialNumber); }
        if (notBefore != null) { if (sb.length() > 0) sb.append("\n"); sb.append("Valid From: ").append(formatEpochMillisToDate(notBefore)); }
        if (notAfter  != null) { if (sb.length() > 0) sb.append("\n"); sb.append("Valid To  : ").append(formatEpochMillisToDate(notAfter)); }
        return sb.toString();
    }

    private String formatEpochMillisToDate(long epochMillis) {
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(epochMillis));
    }
}
