/*
 * Collects TLS certificate data for one host and port and reports it as a HashMap that also
 * carries an XML rendering of the same fields. startDatacollection reads the Hashtable config
 * through setConfDetails and then runs doDataCollection one or more times: once per forced IP,
 * once more without SNI if needed, and then once per protocol in a retry loop. Each attempt
 * connects directly, through an HTTP CONNECT proxy, or after a plain-text STARTTLS exchange, then
 * does the handshake and fills the certificate, trust and error fields through
 * setCertificateDetails and, if enabled, setSecurityDetails. All attempts share the instance
 * fields, and some of them (certChain, san) are only ever appended to. Log text builds up in a
 * StringBuilder and is written out once, in startDatacollection's finally block.
 */
package com.calvodex.eum.sslceritificate.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMSecurityUtil;
import com.calvodex.eum.util.IPChecker;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is ordiry Data collection class for ssl
 */
public class SSLCertificateDataCollector implements DiscoveryInterface {

    /**
     * Used only by the static initializer and by the final log flush in startDatacollection;
     * setLogger writes to the logs buffer instead of this logger.
     */
    private static Logger logger = Logger.getLogger("SSLCERT");
    /**
     * The only trust manager that getFactory installs in any SSLContext. After a handshake fails,
     * doDataCollection asks it through hasCertificate() and getCertificate() whether it captured a
     * peer chain, so the certificate can still be reported.
     */
    SSLTrustManager insecureTrustManager = new SSLTrustManager();
    /**
     * Static and shared by every instance. It is used only in setCertificateDetails, when
     * ignoreTrust is false and no earlier error was found; the causes of its CertificateException
     * are mapped to revoked, blacklisted, incomplete-chain or untrusted codes.
     */
    public static final X509TrustManager OCSP_TRUST_MANAGER = new OCSPTrustManager();
    String module = "COMMONDC";

    private String domain;
    /**
     * Default when the config has no "port"; setConfDetails falls back to the current value of
     * each field, so a value set earlier carries over.
     */
    private Long port = 443L;
    /**
     * In seconds. Connect waits are timeout*1000 ms and the handshake read timeout is timeout*2000
     * ms, so the default 30 gives 30000 ms and 60000 ms.
     */
    private Long timeout = 30L;
    private String monitorid = null;
    private String locid = null;
    private boolean isProxyNeeded = false;
    private boolean ignoreHostNameError = false;
    /**
     * No field default here; setConfDetails reads "ignoreTrust" with a default of "true", which
     * turns off the chain-expiry and trust checks in setCertificateDetails unless the config sets
     * it to false.
     */
    private boolean ignoreTrust;
    private boolean enableBouncyCastle = false;
    private boolean isSubAgentFlow = false;
    private int sslRecheckCount = 0;
    private int socketTimeout = 60;

    private Long certBeforeDate = null;
    private Long certAfterDate = null;
    /**
     * Reference time in epoch milliseconds for expiry and not-before checks. setConfDetails sets
     * it from "userCurrentTime" or from the clock, and it must be set before setCertificateDetails
     * subtracts it.
     */
    private Long userCurrentTime = null;
    /**
     * DNS names from the leaf certificate's subject alternative names, joined into
     * subjectAlternativeName. It is never cleared, so repeated attempts on one instance add to it.
     */
    private ArrayList < String > san = new ArrayList < > ();
    private String subjectAlternativeName = null;
    private String certSubject = null;
    private String certIssuer = null;
    private Long certDaysLeft = null;
    private String certSignAlg = null;
    private String certThumbprint = null;
    /**
     * Starts true and is only ever set to false, by the hostname verifier in
     * setCertificateDetails.
     */
    private boolean isHostNameMatched = true;
    private HashMap responsemap = new HashMap();
    /**
     * One JSON object per peer certificate, leaf first, appended on every attempt that reaches
     * setCertificateDetails; its string form goes into both the map and the XML.
     */
    private final net.sf.json.JSONArray certChain = new net.sf.json.JSONArray();

    private long response_time = 0;
    private long collectionTime = 0;
    /**
     * Availability is 1 or 0; errorcode 0 means success. Every catch in doDataCollection and most
     * checks in setCertificateDetails overwrite both.
     */
    private int availability = 0;
    private int errorcode = 0;
    private String proxyHost = "";
    private int proxyPort = 80;
    private String proxyUserName = "";
    private String proxyPassword = "";
    private String ksFile = "";
    private String ksPass = "";
    private String ksType = "";

    private Hashtable receivedConfig = null;
    /**
     * retryCheck gates the protocol retry loop in startDatacollection. setConfDetails sets it from
     * "retry" (default true), a successful handshake clears it, and retryable failures set it
     * again.
     */
    private boolean retryCheck = Boolean.TRUE;
    private boolean ioExcepRetry = Boolean.TRUE;
    private int retryDelay = 2;
    private String script_message = "Success";
    private final StringBuilder logs = new StringBuilder();

    /**
     * Ordered newest first. On the first attempt the whole array is the enabled-protocol set; the
     * retry loop in startDatacollection walks it by checkCount, pinning one protocol per attempt.
     */
    private String[] ssl_protocols = new String[] {
        "TLSv1.3",
        "TLSv1.2",
        "TLSv1.1",
        "TLSv1",
        "SSLv3"
    };
    /**
     * usedProtocol is the protocol pinned or negotiated on this run; savedProtocol is the one
     * received in the config. getResponseInXml emits an ssl_protocol UPDATE-CONFIG only when they
     * differ after a success.
     */
    private String usedProtocol = null;
    private String savedProtocol = null;

    /**
     * useSNI comes from config. sniRetry requests one attempt without SNI. updateSNI asks
     * getResponseInXml to write back the negated use_sni value after a success.
     */
    private Boolean useSNI = Boolean.TRUE;
    private Boolean updateSNI = Boolean.FALSE;
    private Boolean sniRetry = Boolean.FALSE;
    private boolean isDiscovery = false;
    /**
     * Index into ssl_protocols for the retry loop. startTLS sets it to ssl_protocols.length on a
     * timeout so that the loop does not run.
     */
    private int checkCount = 0;
    private Boolean initialCheck = Boolean.TRUE;
    private boolean printlogs = Boolean.FALSE;
    private String resolvedip = "";
    private boolean isMOConfigNeeded = false;

    private String protocol = "";
    private boolean isStartTls = false;
    /**
     * Plain socket opened by startTLS and wrapped by getSSLSocket; doDataCollection closes it in
     * its finally block.
     */
    Socket starttlsSocket = null;
    private String hostname;
    /**
     * Upper-case-insensitive SHA-1 thumbprints read once from the blacklist file. The static block
     * always assigns it, at worst to an empty list.
     */
    private static final List<String> BLACKLIST;

    /**
     * Filled from the comma-separated "forced_ips" setting; startDatacollection tries each
     * non-empty entry as the connect address while keeping the configured hostname.
     */
    private String[] forcedIps = new String[0];
    /**
     * Bitmask for the leaf certificate, copied from the per-certificate value in
     * setCertificateDetails; the revoked bit 16 is added to this field directly in the catch block
     * there.
     */
    private int issue = 0;
    private net.sf.json.JSONArray vuln = new net.sf.json.JSONArray();
    private String grade = null;
    private net.sf.json.JSONArray protocols = new net.sf.json.JSONArray();
    private int vuln_check = 0;
    private int vuln_result = 0;
    private Boolean cipher_check = true;
    private Boolean cipher_weak = false;
    private Boolean cipher_insecure = false;
    private long chainDaysLeft = 0;
    private long certHoursLeft = 0;
    /**
     * Read from "alpn"; only the value "H2" changes anything, by passing true to
     * SSLSecurityCheck.CheckProtocols.
     */
    private String httpProtocol = "H1.1";

    static {
        // The lookup only checks that the default TrustManagerFactory yields an X509TrustManager.
        // If none is found, or the factory fails, class initialization throws a RuntimeException,
        // since the inner throw is caught and wrapped again.
        X509TrustManager x509TrustManager = null;
        try {
            // Get default TrustManagerFactory
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Pass null to get default trust manager
            tmf.init((KeyStore) null);

            // Find an instance of X509TrustManager in TrustManager(s)
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) tm;
                }
            }

            // If no X509TrustManager is found, throw an exception
            if (x509TrustManager == null) {
                logger.log(Level.SEVERE, "Could not find an instance of X509TrustManager.");
                throw new RuntimeException("Could not find an instance of X509TrustManager.");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting default X509TrustManager.");
            throw new RuntimeException("Error while getting default X509TrustManager.", ex);
        }

        // Reads a JSON array of objects and keeps each "ID" string. A missing file or bad JSON
        // only logs a warning, and any IDs added before the failure stay. The finally block
        // assigns BLACKLIST in every case.
        List<String> bl = new ArrayList<>();
        try {
            // Built from the "eum.home" system property; if that property is unset, the
            // concatenation starts with "null" and the read fails into the warning path.
            String filePath = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "sslcertificateblacklist.json";
            FileEntity input = new FileEntity(new File(filePath),
                    ContentType.APPLICATION_JSON);
            JSONArray blacklist = new JSONArray(EntityUtils.toString(input));
            for (int i = 0; i < blacklist.length(); i++) {
                JSONObject f = blacklist.getJSONObject(i);
                bl.add(f.getString("ID"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Parsing blacklist file failed.\n" + e);
        } finally {
            BLACKLIST = Collections.unmodifiableList(bl);
        }
    }

    /**
     * Sets the flag that adds discovery="true" to the XML, then runs the same collection as a
     * normal call.
     */
    @Override
    public HashMap discover(Hashtable specs) {
        isDiscovery = true;
        return startDatacollection(specs);
    }

    /**
     * Connects to the configured host, performs the TLS handshake and
     * records the certificate details and the resulting error code.
     */
    private void doDataCollection() {

        SSLSocketFactory factory = null;
        SSLSocket socket = null;
        Socket proxyTunnel = null;
        Boolean handshake = Boolean.FALSE;

        try {
            // Resolution failure surfaces as UnknownHostException. A private address is rejected
            // through UnsupportedOperationException, whose message prefix the matching catch
            // checks to choose the private-IP error code.
            InetAddress ipAddress = InetAddress.getByName(domain);
            boolean isPrivateIp = IPChecker.isPrivateIp(ipAddress);
            if (isPrivateIp) {
                throw new UnsupportedOperationException("Private IP Monitoring restricted : IP=" + ipAddress.getHostAddress());
            }
            // When STARTTLS is configured, getFactory also runs the plain-text upgrade and opens
            // starttlsSocket, so it must run before getSSLSocket wraps that socket.
            factory = getFactory();

            // Taken after getFactory, so any STARTTLS exchange is not counted in response_time.
            long startTime = System.currentTimeMillis();

            setLogger(Level.INFO, "(SSL_CERT) Connection started for DOMAIN="
                          + domain + ", PORT=" + port + ", TIMEOUT=" + timeout + ", collTime="
                          + collectionTime);

            //creating/connecting socket fir proxy also
            if (isProxyNeeded) {
                // Only sets JVM-wide system properties. The tunnel itself is the plain socket, and
                // doTunnelHandshake sends the CONNECT on it before TLS is layered on top with
                // autoClose true.
                setProxyInfo();
                proxyTunnel = new Socket();
                proxyTunnel.connect(new InetSocketAddress(proxyHost, proxyPort), timeout.intValue() * 1000);
                doTunnelHandshake(proxyTunnel, domain, port.intValue());
                socket = (SSLSocket) factory.createSocket(proxyTunnel, domain, port.intValue(), true);
            } else {
                // An empty list passed to setServerNames makes JSSE send no SNI extension. This is
                // how both the SNI-off case and the sniRetry attempt go out without a hostname.
                List<SNIServerName> serverNames = new ArrayList<>();
                if (!sniRetry && useSNI) {
                    socket = getSSLSocket(factory);
                    try {
                        // SNIHostName throws IllegalArgumentException for names it rejects, such
                        // as IP literals. The catch leaves the list empty, so collection continues
                        // without SNI.
                        SNIHostName serverName = new SNIHostName(this.hostname);
                        serverNames.add(serverName);
                    } catch(Exception e) {
                        setLogger(Level.INFO, "Exception while setting SNIHostName for SSL Monitors - DC continues");
                    }
                } else {
                    socket = getSSLSocket(factory);
                }
                // The proxy branch never reaches this, so it keeps whatever server names the
                // factory set from the host passed to createSocket.
                SSLParameters sslParameters = socket.getSSLParameters();
                sslParameters.setServerNames(serverNames);
                socket.setSSLParameters(sslParameters);
                setLogger(Level.INFO, "SNIHostName set correctly for SSL Monitors = " + serverNames.toString());
            }

            // The first attempt offers every protocol in ssl_protocols. Later attempts pin
            // usedProtocol; if the JVM rejects that name, all protocols are offered again and
            // usedProtocol is cleared so that no ssl_protocol update is emitted.
            if (initialCheck){
                socket.setEnabledProtocols(ssl_protocols);
            } else {
                try {
                    socket.setEnabledProtocols(new String[]{usedProtocol});
                } catch (IllegalArgumentException e) {
                    socket.setEnabledProtocols(ssl_protocols);
                    usedProtocol = null;
                }
            }
            setLogger(Level.INFO, "protocol used : " + Arrays.asList(socket.getEnabledProtocols()));

            // Read timeout for the handshake is twice the connect timeout: timeout 30 gives 60000
            // ms.
            socket.setSoTimeout(timeout.intValue() * 2000);

            // Offers every suite the provider supports, not only the default set, so servers with
            // old or weak suites can still complete a handshake and be reported.
            socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());
            socket.startHandshake();
            handshake = Boolean.TRUE;
            availability = 1;
            response_time = System.currentTimeMillis() - startTime;
            errorcode = 0;
            retryCheck = Boolean.FALSE;
            // Both values come from Boolean.valueOf or the Boolean constants, so this is true when
            // both are TRUE (success came on the SNI-less retry while SNI was configured on) or
            // both FALSE. Either case marks updateSNI, and the XML then carries use_sni as the
            // negation of useSNI.
            if (sniRetry == useSNI){
                updateSNI = Boolean.TRUE;
            }
            sniRetry = Boolean.FALSE;
            setLogger(Level.INFO, "Connect & Handshake successful .Now, going to get SSL Certificate(s) for DOMAIN="
                          + domain + ", PORT=" + port + ", TIMEOUT=" + timeout + ", collTime="
                          + collectionTime);
            // A successful handshake can still end unavailable: setCertificateDetails may set
            // availability to 0 and its own error code for hostname mismatch, expiry, blacklist or
            // trust failures.
            setCertificateDetails(socket.getSession());
            if (cipher_check){
                setSecurityDetails(domain);
            }

        } catch (SSLHandshakeException ex) {
            // The catch order matters. SSLHandshakeException and SSLProtocolException are
            // subclasses of SSLException, which is an IOException, and ConnectException and
            // SocketTimeoutException come before InterruptedIOException, which
            // SocketTimeoutException extends. Reordering would send these exceptions to the
            // broader handlers.
            availability = 0;
            response_time = 0;
            errorcode = Constants.SSL_CONNECT_ERR;
            setLogger(Level.INFO, "In SSLException is : " + ex + "--collTime--"
                          + collectionTime + Util.getStackTrace(ex));
            if (ex.getMessage().contains("Remote host closed connection during handshake")) {
                errorcode = Constants.SSL_HOST_CLOSED;
            } else if (ex.getMessage().contains("Certificates does not conform to algorithm constraints")){
                errorcode = Constants.SSL_CERT_CONFORM_FAILED;
            } else if (ex.getMessage().contains("unrecognized_name") && !sniRetry) {
                // Sets sniRetry only if it is not already set, so startDatacollection makes
                // exactly one extra attempt without SNI.
                setLogger(Level.INFO, "Unrecognized Name - SNI Failure - Retrying without sending hostname in Connect");
                sniRetry = Boolean.TRUE;
            } else if (ex.getMessage().contains("No appropriate protocol")) {
                setLogger(Level.INFO, "No appropriate protocol (protocol is disabled or cipher suites are inappropriate). Retrying other protocols");
                // Re-arms retryCheck so that the protocol retry loop in startDatacollection runs
                // even after an earlier success cleared the flag.
                retryCheck = Boolean.TRUE;
            }
        } catch (UnsupportedOperationException ex) {
            availability = 0;
            response_time = 0;
            if (ex.getMessage() != null && ex.getMessage().startsWith("Private IP Monitoring restricted")) {
                errorcode = Constants.DC_PRIVATE_IP_MONITORING_RESTRICTED;
            } else {
                errorcode = Constants.DC_EXCEPTION_ERR;
            }
            setLogger(Level.INFO, "In UnsupportedOperationException is " + ex + "--collTime--"
                          + collectionTime + Util.getStackTrace(ex));
            // Clearing both flags makes the retry loop condition in startDatacollection false, so
            // a blocked private address is tried only once.
            if (sniRetry) {
                sniRetry = Boolean.FALSE;
            }
            if (retryCheck) {
                retryCheck = Boolean.FALSE;
            }
        } catch (SSLProtocolException ex) {
            availability = 0;
            response_time = 0;
            errorcode = Constants.SSL_CONNECT_ERR;
            setLogger(Level.INFO, "In SSLProtocolException is " + ex + "--collTime--"
                          + collectionTime + Util.getStackTrace(ex));
            // Any protocol-level failure is treated like an SNI rejection on its first occurrence,
            // and one SNI-less retry is scheduled.
            if (!sniRetry) {
                setLogger(Level.INFO, "Unrecognized Name - SNI Failure - Retrying without sending hostname in Connect");
                sniRetry = Boolean.TRUE;
            }
        } catch (SSLException ex) {
            // Reached for SSLException types not caught above. A server that answers in plain text
            // is reported with the not-supported code instead of the generic connect error.
            availability = 0;
            response_time = 0;
            errorcode = Constants.SSL_CONNECT_ERR;
            setLogger(Level.INFO, "In SSLException is " + ex + "--collTime--" + collectionTime
                          + Util.getStackTrace(ex));
            // Checks both the plaintext message and, ignoring case, the unrecognized SSL message
            // text.
            if (ex.getMessage().contains("plaintext connection") || ex.getMessage().toLowerCase().contains("unrecognized ssl message")) {
                errorcode = Constants.SSL_NOT_SPPORTED;
            }
        } catch (UnknownHostException ex) {
            availability = 0;
            response_time = 0;
            errorcode = Constants.DC_UNKOWNHOST_ERR;
            setLogger(Level.INFO, "Returned back in UnKnownHost Exception Block is : " + ex
                          + "--collTime--" + collectionTime);
        } catch (ConnectException | SocketTimeoutException ex) {
            // DC_CONNECT_ERR is also the only code that makes startDatacollection move on to the
            // next forced IP.
            availability = 0;
            response_time = 0;
            errorcode = Constants.DC_CONNECT_ERR;
            setLogger(Level.INFO, "Returned back in Connect Exception Block is : " + ex
                          + "--collTime--" + collectionTime);
        } catch (InterruptedIOException ex) {
            availability = 0;
            response_time = 0;
            errorcode = Constants.DC_INTERUPTEDIO_ERR;
            setLogger(Level.INFO, "Returned back in InterruptedIOException : " + ex
                          + "--collTime--" + collectionTime);
        } catch (IOException ex) {
            // Any other IOException, including the proxy EOF and non-200 reply errors thrown by
            // doTunnelHandshake, lands here.
            availability = 0;
            response_time = 0;
            errorcode = Constants.DC_EXCEPTION_ERR;
            setLogger(Level.INFO, "Returned back in IO Exception Block is : " + ex + "--collTime--"
                          + collectionTime);
            if (ioExcepRetry) {
                ioExcepRetry = Boolean.FALSE;
            }
        } catch (Exception ex) {
            availability = 0;
            response_time = 0;
            errorcode = Constants.DC_EXCEPTION_ERR;
            setLogger(Level.INFO, "Returned back in Exception Block is : " + Util.getStackTrace(ex)
                          + "--collTime--" + collectionTime);
        } finally {
            // Runs after every catch. If the handshake failed but the trust manager captured a
            // chain, any error code set above is replaced: availability becomes 1 and the details
            // are read from the captured chain. setCertificateDetails may then set its own error
            // again.
            if (insecureTrustManager.hasCertificate() && !handshake) {
                errorcode = 0;
                availability = 1;
                setCertificateDetails(null);
                if (cipher_check){
                    setSecurityDetails(domain);
                }
            }

            try {

                // The TLS socket is closed first; the plain STARTTLS and proxy sockets under it
                // are then closed as well, and each close is attempted in turn until one throws.
                if (socket != null) {
                    socket.close();
                }
                if (starttlsSocket != null) {
                    starttlsSocket.close();
                }
                if (proxyTunnel != null) {
                    proxyTunnel.close();
                }

            } catch (Exception ex) {
                setLogger(Level.INFO, "Exception while closing SocketObject(s) is " + Util.getStackTrace(ex));
            }
        }
    }

    /**
     * For STARTTLS, the TLS socket is layered over the already connected plain socket, using its
     * peer address and port. Otherwise a fresh socket connects to whatever domain currently holds,
     * which may be a forced IP, with a timeout of timeout*1000 ms.
     */
    private SSLSocket getSSLSocket (SSLSocketFactory factory) throws IOException, Exception {
            SSLSocket sslSocket;
            if (isStartTls) {
                sslSocket = (SSLSocket) factory.createSocket(starttlsSocket, starttlsSocket.getInetAddress().getHostAddress(), starttlsSocket.getPort(), true);
            } else {
                sslSocket = (SSLSocket) factory.createSocket();
                sslSocket.connect(new InetSocketAddress(InetAddress.getByName(domain), port.intValue()), timeout.intValue() * 1000);
            }
            return sslSocket;
    }

    /**
     * Sends an HTTP CONNECT with a Basic Proxy-Authorization header built from proxyUserName and
     * proxyPassword; with both empty it encodes ":". It then reads the reply up to the blank line
     * and requires a 200 status line.
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port)
            throws IOException {
        OutputStream out = tunnel.getOutputStream();
        String encodedPassword = Base64.getEncoder()
                .encodeToString((proxyUserName + ":" + proxyPassword).getBytes());
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
                + "User-Agent: Site24x7\r\n"
                + "Host: " + host + "\r\n"
                + "Proxy-Authorization: Basic " + encodedPassword + "\r\n";
        msg += "\r\n";

        byte[] b;
        try {
            // If this charset name is not supported, getBytes throws and the default platform
            // encoding is used instead; the same fallback applies when decoding the reply.
            b = msg.getBytes("ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            b = msg.getBytes();
        }
        out.write(b);
        out.flush();

        // Only the status line is kept, capped at 200 bytes. Characters after the first newline,
        // and any beyond the cap, are read and discarded.
        byte reply[] = new byte[200];
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;

        // The same seconds-based timeout bounds each read of the proxy reply, so a silent proxy
        // ends in SocketTimeoutException.
        tunnel.setSoTimeout(timeout.intValue() * 1000);
        InputStream in = tunnel.getInputStream();
        // Stops at two newlines with only carriage returns between them. For "HTTP/1.1 200
        // OK\r\n\r\n" the first \n sets headerDone and the count to 1, the \r is ignored and the
        // second \n makes it 2. Any other byte resets the count to 0.
        while (newlinesSeen < 2) {
            int i = in.read();
            // End of stream before the blank line is an IOException, which doDataCollection maps
            // to the generic exception code.
            if (i < 0) {
                setLogger(Level.INFO, "Unexpected EOF from proxy");
                throw new IOException(monitorid + ":Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        } catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        /* We asked for clearText tunneling, the reply
         * is supposed to be: "HTTP/1.0 200 Connection
         * established" */
        if (!replyStr.startsWith("HTTP/1.0 200") && (!replyStr.startsWith("HTTP/1.1 200"))) {
            // Both HTTP/1.0 and HTTP/1.1 replies are accepted, but only with status 200; anything
            // else, for example a 407, aborts with an IOException that includes the reply text.
            setLogger(Level.INFO, "Unable to tunnel through Proxy " + proxyHost + ":" + proxyPort
                          + ".  Proxy returns \"" + replyStr + "\"");
            throw new IOException(monitorid + ":Unable to tunnel through "
                                          + proxyHost + ":" + proxyPort
                                          + ".  Proxy returns \"" + replyStr + "\"");
        }
    }

    /**
     * Returns "-" when no CN is found or extraction fails, matching the default of
     * getNameFromCert.
     */
    private String getCommonName(String s) {
        String cn = "-";
        try {
            cn = getNameFromCert(s, "CN=");

        } catch (Exception e) {
            e.printStackTrace();
            cn = "-";
        }
        return cn;
    }
    /**
     * Builds a TLS SocketFactory whose SSLContext always uses insecureTrustManager. Client key
     * managers are added only when ksFile names a valid, existing file, which is loaded as type
     * ksType with ksPass used as both store and key password. Both branches run the STARTTLS
     * exchange first when it is configured.
     */
    private SSLSocketFactory getFactory() throws Exception {
        SSLContext context ;

        File pKeyFile = new File(ksFile);

        // EUMSecurityUtil.isValidFilePath must accept the absolute path and the file must exist;
        // otherwise the context gets no key managers.
        if (pKeyFile != null && EUMSecurityUtil.isValidFilePath(pKeyFile.getAbsolutePath()) && pKeyFile.exists()) {
            setLogger(Level.INFO, "Keystore File Exist - " + pKeyFile.getPath() + " -- "
                    + pKeyFile.getName() + " = "
                    + new File(".").getAbsolutePath());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SUNX509");
            KeyStore keyStore = KeyStore.getInstance(ksType);
            InputStream keyInput = new FileInputStream(pKeyFile);
            try {
                keyStore.load(keyInput, ksPass.toCharArray());
            } finally {
                keyInput.close();
            }
            keyManagerFactory.init(keyStore, ksPass.toCharArray());
            // A failed negotiation is only logged. The TLS socket is still created over
            // starttlsSocket, and the handshake that follows reports the failure.
            if (isStartTls) {
                // Start TLS Here
                boolean isTLSSession = startTLS(domain, port);
                if (!isTLSSession) {
                    setLogger(Level.INFO, "StartTLS->Unable to negotiate TLS Session");
                }
            }
            context = SSLContext.getInstance("TLS");
            context.init(keyManagerFactory.getKeyManagers(), new TrustManager[] {insecureTrustManager}, null);
        } else {
            setLogger(Level.INFO, "Keystore File NOT Exist - " + pKeyFile.getPath() + " -- "
                    + pKeyFile.getName() + " = "
                    + new File(".").getAbsolutePath());

            if (isStartTls) {
                // Start TLS Here
                boolean isTLSSession = startTLS(domain, port);
                if (!isTLSSession) {
                    setLogger(Level.INFO, "StartTLS->Unable to negotiate TLS Session");
                }
            }

            context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {insecureTrustManager}, null);
        }

        return context.getSocketFactory();
    }

    /**
     * Opens starttlsSocket and runs the protocol's plain-text upgrade command. It returns true
     * only when the server gives the expected reply (220 for SMTP, +OK for POP3, a tagged OK for
     * IMAP, 234 for FTP). A protocol value outside these four leaves the socket connected and
     * returns false.
     */
    private boolean startTLS(String domain, Long port)
            throws Exception {
        boolean startTLSNegotiation = false;
        StringBuilder result = new StringBuilder();
        try {
            // The socket is stored in the field before connecting, so the catch block can ask
            // isConnected() to tell a failed connect from a failed exchange.
            starttlsSocket = new Socket();
            starttlsSocket.setSoTimeout(timeout.intValue() * 1000);
            starttlsSocket.connect(new InetSocketAddress(InetAddress.getByName(domain), port.intValue()), timeout.intValue() * 1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(starttlsSocket.getInputStream()));
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(starttlsSocket.getOutputStream()));
            switch (protocol) {
                // readCodeReply skips continuation lines, so the multi-line EHLO reply is consumed
                // up to its final line before STARTTLS is sent.
                case "SMTPS": {
                    // Step 1: server greeting "220 ..."
                    readCodeReply(reader, result);
                    // Step 2: EHLO (also works for older ESMTP servers)
                    writer.write("EHLO " + domain + "\r\n");
                    writer.flush();
                    readCodeReply(reader, result);
                    // Step 3: STARTTLS
                    writer.write("STARTTLS\r\n");
                    writer.flush();

                    int code = readCodeReply(reader, result); // should see "220 ..."
                    startTLSNegotiation = code == 220;
                    break;
                }
                // POP3 servers answer STLS with +OK or -ERR; startsWithIgnoreCase also handles a
                // null line at end of stream.
                case "POPS": {
                    readLineInto(reader, result);
                    writer.write("STLS\r\n");
                    writer.flush();
                    String ok = readLineInto(reader, result); // expect "+OK"
                    startTLSNegotiation = startsWithIgnoreCase(ok, "+OK");
                    break;
                }
                // The first line read is the server greeting; readImapTaggedOk then skips untagged
                // lines until the A1 reply.
                case "IMAPS": {
                    readLineInto(reader, result);
                    // Step 2: STARTTLS
                    writer.write("A1 STARTTLS\r\n");
                    writer.flush();

                    startTLSNegotiation = readImapTaggedOk(reader, result, "A1"); // expect "A1 OK"
                    break;
                }
                // FTP replies to AUTH TLS with 234 when it is ready to upgrade; any other code, or
                // -1 at end of stream, leaves the result false.
                case "FTPS": {
                    readCodeReply(reader, result);
                    // AUTH TLS
                    writer.write("AUTH TLS\r\n");
                    writer.flush();

                    int code = readCodeReply(reader, result);// "234 AUTH TLS OK"
                    startTLSNegotiation = code == 234;
                    break;
                }
            }
            // The collected reply lines are logged so that a failed upgrade shows what the server
            // said.
            if (!startTLSNegotiation) {
                setLogger(Level.INFO, "StartTLS " + protocol + " " + domain + " negotiation failed :::" + result);
            }
        } catch (Exception e) {
            setLogger(Level.INFO, "StartTLS " + protocol +" " + domain + ":::" +result + " "  + e);
            // A timeout during the plain-text exchange sets checkCount to the protocol count so
            // the protocol retry loop is skipped. The exception is rethrown and ends as 5301 in
            // doDataCollection. A failure to connect is also rethrown. Other failures only return
            // false.
            if (e instanceof SocketTimeoutException) {
                checkCount = ssl_protocols.length;
                throw e;
            }
            // A connect failure is rethrown so doDataCollection maps it to a connect or host
            // error. Failures after connecting only return false, and the TLS handshake then runs
            // on the socket.
            if (!starttlsSocket.isConnected()) {
                throw e;
            }
        }
        return startTLSNegotiation;
    }

    /**
     * Returns the first line whose first three characters are digits followed by a space or end of
     * line, or -1 at end of stream. For "250-PIPELINING" then "250 OK", the first line is skipped
     * because its fourth character is '-', and the result is 250. Every line read is appended to
     * result.
     */
    private int readCodeReply(BufferedReader reader, StringBuilder result) throws IOException {
        int code = -1;
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
            String t = line.trim();
            if (t.length() >= 3 && Character.isDigit(t.charAt(0)) && Character.isDigit(t.charAt(1)) && Character.isDigit(t.charAt(2))
                    && (t.length() == 3 || t.charAt(3) == ' ')) {
                code = Integer.parseInt(t.substring(0, 3));
                break;
            }
        }
        return code;
    }
    /**
     * Reads a single line, appends it to result if not null, and returns it (null at end of
     * stream).
     */
    private String readLineInto(BufferedReader reader, StringBuilder result) throws IOException {
        String line = reader.readLine();
        if (line != null) result.append(line);
        return line;
    }
    /**
     * Case-insensitive prefix test on the trimmed line; false for null.
     */
    private boolean startsWithIgnoreCase(String line, String prefix) {
        return line != null && line.trim().regionMatches(true, 0, prefix, 0, prefix.length());
    }
    /**
     * Skips untagged lines such as "* OK ..." until one starts with the tag and a space, then
     * reports whether "OK" follows. "A1 OK Begin TLS" gives true, "A1 BAD ..." gives false, and
     * end of stream gives false.
     */
    private boolean readImapTaggedOk(BufferedReader reader, StringBuilder result, String tag) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
            String t = line.trim();
            if (t.regionMatches(true, 0, tag + " ", 0, tag.length() + 1)) {
                return t.regionMatches(true, tag.length() + 1, "OK", 0, 2);
            }
        }
        return false;
    }

    /**
     * Formats epoch milliseconds as "dd MMM yyyy" in the JVM's default time zone and locale; a
     * null argument gives "-".
     */
    private String getFormattedDate(Long t) {
        String d = "-";
        if (t != null) {
            try {
                Date dd = new java.util.Date(t.longValue());
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                d = sdf.format(dd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return d;
    }

    /**
     * Takes the value after the last occurrence of pattern, up to the next comma or the end of the
     * string. For "CN=a,O=Org\, Inc,C=US" with "O=", the first comma is escaped, so the backslash
     * is removed, the search moves to the next comma, and the result is "Org, Inc". Only that
     * first comma is checked for escaping. If pattern is absent the result stays "-".
     */
    private String getNameFromCert(String str, String pattern) {
        String on = "-";
        try {
            if (str != null) {
                StringBuffer s = new StringBuffer(str);
                int i = s.lastIndexOf(pattern, s.length() - 1);
                int k = s.indexOf(",", i);

                // handle escaped commas inside a value, e.g. "Name\, Title,...."
                if (k > 0 && s.charAt(k - 1) == '\\') {
                    s.deleteCharAt(k - 1); // remove backslash
                    k = s.indexOf(",", k); // skip past the org=, which
                    // should not contain a comma
                }
                if (i != -1) {
                    if (k < 0) {
                        k = s.length();
                    }
                    on = s.substring(i + pattern.length(), k);
                }
            }
        } catch (Exception e) {
            setLogger(Level.INFO, "Exception in CreateTest(getNameFromCert)" + e + ",for String="
                          + str + ",pat=" + pattern);
        }
        return on;
    }

    /**
     * Extracts the O= value through getNameFromCert, falling back to "-".
     */
    private String getOrganznName(String s) {

        String on = "-";
        try {
            on = getNameFromCert(s, "O=");

        } catch (Exception e) {
            e.printStackTrace();
            on = "-";
        }
        return on;
    }

    /**
     * Extracts the OU= value through getNameFromCert, falling back to "-".
     */
    private String getOUnitName(String s) {

        String ou = "-";
        try {
            ou = getNameFromCert(s, "OU=");

        } catch (Exception e) {
            e.printStackTrace();
            ou = "-";
        }
        return ou;

    }

    /**
     * Builds a new map on each call from the current fields. Both "domain" and "origHostName" hold
     * domain, which after a forced-IP run is the last IP tried rather than the hostname.
     */
    private HashMap getResponseInMap() {
        HashMap dcresults = new HashMap();
        dcresults.put("monitorid", monitorid);
        dcresults.put("availability", availability);
        dcresults.put("response_time", response_time);
        dcresults.put("collectionTime", collectionTime);
        dcresults.put("domain", domain);
        dcresults.put("origHostName", domain);
        dcresults.put("subjectAlternativeName", subjectAlternativeName);
        dcresults.put("certBeforeDate", certBeforeDate); // notBefore
        dcresults.put("certAfterDate", certAfterDate); // notAfter
        dcresults.put("certSubject", certSubject); // subject
        dcresults.put("certIssuer", certIssuer); // issuer
        dcresults.put("certDaysLeft", certDaysLeft);
        dcresults.put("certSignAlg", certSignAlg);
        dcresults.put("certThumbprint", certThumbprint);
        dcresults.put("errorcode", errorcode);
        dcresults.put("isHostNameMatched", isHostNameMatched);
        dcresults.put("xmlResponse", getResponseInXml());
        dcresults.put("certChain", certChain.toString());
        return dcresults;
    }

    /**
     * The XML holds one DC element whose attributes repeat the collected fields, plus CN, O and OU
     * parts split out of the issuer and subject and formatted issue and expiry dates. Optional
     * UPDATE-CONFIG and MO config children follow.
     */
    private String getResponseInXml() {
        StringBuilder sb = new StringBuilder(
                "<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC ");
        sb.append("mid=\"").append(monitorid).append("\"");
        sb.append(" locid=\"").append(locid).append("\"");
        sb.append(" availability=\"").append(availability).append("\"");
        // The inverse of availability: 1 becomes 0, and anything else becomes 1.
        sb.append(" script_availability=\"").append(availability == 1 ? 0 : 1).append("\"");
        sb.append(" script_responsetime=\"").append(response_time).append("\"");
        sb.append(" error_code=\"").append(errorcode).append("\"");
        sb.append(" issue=\"").append(issue).append("\"");
        sb.append(" script_message=\"").append(script_message).append("\"");
        sb.append(" collectionTime=\"").append(collectionTime).append("\"");
        sb.append(" domain=\"").append(domain).append("\"");
        sb.append(" origHostName=\"").append(domain).append("\"");
        sb.append(" subjectAlternativeName=\"").append(Util.escapeXML(String.valueOf(subjectAlternativeName))).append("\"");
        sb.append(" certBeforeDate=\"").append(certBeforeDate).append("\"");
        sb.append(" certAfterDate=\"").append(certAfterDate).append("\"");
        sb.append(" certSubject=\"").append(Util.escapeXML(certSubject)).append("\"");
        sb.append(" certIssuer=\"").append(Util.escapeXML(certIssuer)).append("\"");
        sb.append(" certDaysLeft=\"").append(certDaysLeft).append("\"");
        sb.append(" certHoursLeft=\"").append(certHoursLeft).append("\"");
        sb.append(" certSignAlg=\"").append(Util.escapeXML(certSignAlg)).append("\"");
        sb.append(" certThumbprint=\"").append(Util.escapeXML(certThumbprint)).append("\"");
        sb.append(" isHostNameMatched=\"").append(isHostNameMatched).append("\"");
        sb.append(" certIssuerCN=\"").append(Util.escapeXML(getCommonName(certIssuer))).append("\"");
        sb.append(" certIssuerO=\"").append(Util.escapeXML(getOrganznName(certIssuer))).append("\"");
        sb.append(" certIssuerOU=\"").append(Util.escapeXML(getOUnitName(certIssuer))).append("\"");
        sb.append(" certGetterCN=\"").append(Util.escapeXML(getCommonName(certSubject))).append("\"");
        sb.append(" certGetterO=\"").append(Util.escapeXML(getOrganznName(certSubject))).append("\"");
        sb.append(" certGetterOU=\"").append(Util.escapeXML(getOUnitName(certSubject))).append("\"");
        sb.append(" certIssuedDate=\"").append(getFormattedDate(certBeforeDate)).append("\"");
        sb.append(" certExpiryDate=\"").append(getFormattedDate(certAfterDate)).append("\"");
        sb.append(" sslrecheckcount=\"").append(sslRecheckCount).append("\"");
        sb.append(" certChain=\"").append(Util.escapeXML(certChain.toString())).append("\"");
        sb.append(" grade=\"").append(grade).append("\"");
        sb.append(" vuln=\"").append(Util.escapeXML(vuln.toString())).append("\"");
        sb.append(" protocols=\"").append(Util.escapeXML(protocols.toString())).append("\"");
        sb.append(" vuln_check=\"").append(vuln_result).append("\"");
        sb.append(" cipher_insecure=\"").append(cipher_insecure).append("\"");
        sb.append(" cipher_weak=\"").append(cipher_weak).append("\"");
        sb.append(" chainDaysLeft=\"").append(chainDaysLeft).append("\"");
        sb.append(" ct=\"").append(collectionTime).append("\"");
        sb.append(" dcstatus=\"1\"");
        if (isDiscovery) {
            sb.append(" discovery=\"true\"");
        }
        sb.append(" >");

        // Written only after a success with a protocol different from the saved "ssl_protocol".
        // The next config can then pin it, and startDatacollection skips the all-protocol first
        // attempt.
        if (availability == 1 && usedProtocol != null && !usedProtocol.equals(savedProtocol)) {
            sb.append("\n<UPDATE-CONFIG name=\"ssl_protocol\" value=\"").append(usedProtocol).append("\"/>");
        }
        if (availability == 1 && updateSNI) {
            sb.append("\n<UPDATE-CONFIG name=\"use_sni\" value=\"").append(!useSNI).append("\"/>");
        }
        // Skipped when the error code was replaced by the network error; the boolean tells the MO
        // config writer whether the host resolved.
        if (isMOConfigNeeded && errorcode != Constants.DC_S247_NETWORK_ERROR) {
            Util.writeMoConfigXMLData(sb, hostname, null, errorcode != Constants.DC_UNKOWNHOST_ERR, logs);
        }
        sb.append(" \n</DC>");
        return sb.toString();
    }

    /**
     * Gives a structural reason for an untrusted chain, or 0. A single certificate whose subject
     * and issuer names are equal is self-signed. In a longer chain, any neighbour pair whose
     * earlier issuer differs from the later subject gives the incorrect-order code. A single
     * certificate that is not self-issued returns 0, and trust is then left to OCSP_TRUST_MANAGER.
     */
    private int getUntrustedErrorCode(X509Certificate[] certChain) {

        int returnCode =0;
        try {
            X509Certificate cUpper = null;
            // Compares the RFC 2253 name strings, while isSelfSigned compares the principal
            // objects.
            if (certChain.length == 1 && (certChain[0].getSubjectX500Principal().getName().equals(certChain[0].getIssuerX500Principal().getName()))) {
                returnCode = Constants.SSL_SELF_SIGNED_CERTIFICATE;
            } else if (certChain.length > 1) {
                for (X509Certificate c : certChain) {
                    if (cUpper != null && c != null && !cUpper.getIssuerX500Principal().getName().equals(c.getSubjectX500Principal().getName())) {
                        returnCode = Constants.SSL_CERT_INCORRECT_CHAIN_ORDER;
                    }
                    cUpper = c;
                }
            }
            setLogger(Level.INFO, "SSL Certificate Chain Advanced Analysis::getUntrustedErrorCode::" + returnCode);
        } catch (Exception e) {
            setLogger(Level.INFO, "SSL Certificate Chain Exception Analysis::getUntrustedErrorCode::FAILED");
        }
        return returnCode;
    }

    /**
     * Fills the leaf fields and certChain from either the live session or, when s is null, the
     * chain the trust manager captured during a failed handshake. It also runs hostname, expiry,
     * blacklist and trust checks, each of which can set availability to 0 and its own error code;
     * a later check overwrites an earlier one.
     */
    private void setCertificateDetails(SSLSession s) {

        X509Certificate[] certs = null;
        try {
            // usedProtocol is updated only from a real session, so the captured-chain path keeps
            // the protocol that was pinned.
            if (s != null) {
                usedProtocol = s.getProtocol();
                certs = (X509Certificate[]) s.getPeerCertificates();
            } else {
                certs = insecureTrustManager.getCertificate();
            }

            setLogger(Level.INFO, "SSL Certificate found---collTime---" + collectionTime);

            // Verifies the leaf against hostname (the configured "hostname", or domain when that
            // is absent), not against a forced IP, using the Apache HttpClient default verifier;
            // an SSLException marks the mismatch.
            if (!ignoreHostNameError) {
                setLogger(Level.INFO, "Cert Details " + certs.length + ""
                        + " :: certSubject=" + certs[0].getSubjectX500Principal().getName() + " "
                        + ", certIssuer=" + certs[0].getIssuerX500Principal().getName() + " "
                        + ",certBeforeDate=" + certs[0].getNotBefore() + ""
                        + " , certAfterDate=" + certs[0].getNotAfter());
                try {
                    DefaultHostnameVerifier hv = new DefaultHostnameVerifier();
                    hv.verify(this.hostname, certs[0]);
                } catch (SSLException e) {
                    isHostNameMatched = false;
                }
                setLogger(Level.INFO, "Hostname Verified: " + isHostNameMatched);
            }

            if (!ignoreHostNameError && !isHostNameMatched) {
                availability = 0;
                errorcode = Constants.SSL_HOST_NAME_VERIFY_FAILED;
            }

            boolean first = true;
            // For each certificate, the next one in the chain acts as its issuer when checking the
            // signature; the last one is checked against itself.
            for (int k = 0; k < certs.length; k++) {
                X509Certificate cert = certs[k];
                X509Certificate issuercert = (k+1 == certs.length) ? cert : certs[k+1];
                net.sf.json.JSONObject certDetails = new net.sf.json.JSONObject();
                certDetails.put("certBeforeDate",cert.getNotBefore().getTime());
                certDetails.put("certAfterDate",cert.getNotAfter().getTime());
                certDetails.put("certSubject",cert.getSubjectX500Principal().getName());
                certDetails.put("certIssuer",cert.getIssuerX500Principal().getName());
                int issue = getCertErrorCode(cert, issuercert);
                Long daysLeft=null;
                Long hoursLeft = 0l;
                // Time left measured against userCurrentTime. diff of 3 days 5 hours gives
                // daysLeft 3 and hoursLeft 0. diff of 10 hours gives daysLeft 0 and hoursLeft 10.
                // diff of 0 or less gives daysLeft 0 and adds bit 4.
                long diff = cert.getNotAfter().getTime() - userCurrentTime;
                if (diff <= 0) { // Already expired on client side
                    daysLeft = 0l;
                    issue += 4;
                } else {
                    daysLeft = diff / (1000 * 60 * 60 * 24);
                    if (daysLeft == 0){
                        hoursLeft = diff / (1000 * 60 * 60);
                    }
                }
                certDetails.put("certDaysLeft", daysLeft);
                // Treats as expired when both days and whole hours left are zero, so 30 minutes
                // left counts as expired. The leaf is always checked; other chain certificates
                // only when ignoreTrust is false.
                if ((!ignoreTrust || first) && (daysLeft <= 0) && hoursLeft<=0) {
                    availability = 0;
                    response_time = 0;
                    // The leaf gets the cert-expired code. A chain certificate keeps any earlier
                    // non-zero error code, or otherwise gets the chain-expired code.
                    errorcode = first ? Constants.SSL_CERT_EXPIRED : (errorcode> 0 ? errorcode  :Constants.SSL_CERT_CHAIN_EXPIRED);
                    setLogger(Level.INFO, "SSL certificated Expired---collTime---" + collectionTime);
                }
                certDetails.put("certSignAlg",cert.getSigAlgName());
                certDetails.put("certHoursLeft", hoursLeft);
                // Upper-case hex SHA-1 of the DER encoding. It is compared with blacklist IDs
                // ignoring case, so either case in the file matches.
                MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
                String thumbprint = DatatypeConverter.printHexBinary(shaDigest.digest(cert.getEncoded()));
                certDetails.put("certThumbprint",thumbprint);
                certChain.add(certDetails);

                if (BLACKLIST != null) {
                    for (String item : BLACKLIST) {
                        if (item.equalsIgnoreCase(thumbprint)) {
                            availability = 0;
                            response_time = 0;
                            errorcode = Constants.SSL_CERT_BLACKLISTED;
                            issue += 128;
                            break;
                        }
                    }
                }
                // Per-certificate bits: 2 not yet valid, 4 expired, 64 self-signed, 128
                // blacklisted, 256 signature not verified by the next certificate's key, 512 key
                // rejected for its own algorithm. For example, an expired self-signed certificate
                // gives 68.
                certDetails.put("issue", issue);
                // Only the first certificate, the leaf, sets the top-level fields; the others only
                // lower chainDaysLeft.
                if (first) {
                    first = false;
                    certBeforeDate = cert.getNotBefore().getTime();
                    certAfterDate = cert.getNotAfter().getTime();
                    // For identifying the multiple SAN in certificate.
                    if (cert.getSubjectAlternativeNames() != null) {
                        // Type 2 in an X.509 GeneralName is dNSName; other name types, such as IP
                        // addresses, are skipped.
                        for (List < ? > altName: cert.getSubjectAlternativeNames()) {
                            if (altName.get(0).equals(2)) {
                                String domain = (String) altName.get(1);
                                san.add(domain);
                            }
                        }
                    }
                    if (san.size() != 0) {
                        subjectAlternativeName = String.join(", ", san);
                    }
                    certSubject = cert.getSubjectX500Principal().getName();
                    certIssuer = cert.getIssuerX500Principal().getName();
                    certDaysLeft = daysLeft;
                    certSignAlg = cert.getSigAlgName();
                    certThumbprint = thumbprint;
                    this.issue=issue;
                    chainDaysLeft= daysLeft;
                    certHoursLeft = hoursLeft;
                } else {
                    // Keeps the smallest daysLeft seen across the chain, starting from the leaf's
                    // value.
                    chainDaysLeft= chainDaysLeft <=daysLeft?chainDaysLeft:daysLeft;
                }
            }

            // Runs only when ignoreTrust is false and no earlier check has made the result
            // unavailable. A structural error from getUntrustedErrorCode makes it unavailable
            // without calling the OCSP trust manager; otherwise that trust manager's exceptions
            // are handled by the catches below.
            if (!ignoreTrust && availability != 0) {
                errorcode = getUntrustedErrorCode(certs);
                if (errorcode == 0) {
                    OCSP_TRUST_MANAGER.checkServerTrusted(certs,"RSA");
                } else {
                    availability = 0;
                }
            }
        } catch (SSLPeerUnverifiedException ssle) {
            availability = 0;
            response_time = 0;
            errorcode = Constants.SSL_PEER_UNVERIFIED;
            setLogger(Level.INFO, "Returned back in SSLPeerUnverifiedException(setCertificateDetails() Method) "
                          + ssle + "--collTime--" + collectionTime);
        } catch (CertificateException e) {
            // The reason inside CertPathValidatorException decides the outcome: revoked,
            // JDK-distrusted ("Untrusted certificate:" message), undetermined revocation (logged
            // only, availability kept), or any other reason, which is treated as an incomplete or
            // untrusted chain.
            if (e.getCause() instanceof CertPathValidatorException) {
                CertPathValidatorException cpve = (CertPathValidatorException) e.getCause();
                if (cpve.getReason() == CertPathValidatorException.BasicReason.REVOKED) {
                    availability = 0;
                    response_time = 0;
                    errorcode = Constants.SSL_CERT_REVOKED;
                    // The local issue variable of the loop is out of scope here, so this adds 16
                    // to the field that holds the leaf's bits.
                    issue += 16;
                    setLogger(Level.INFO, "Certificate is revoked.\n" + e);
                } else if (cpve.getReason() == CertPathValidatorException.BasicReason.UNSPECIFIED
                                   && cpve.getMessage() != null
                                   && cpve.getMessage().startsWith("Untrusted certificate:")) {
                    availability = 0;
                    response_time = 0;
                    errorcode = Constants.SSL_CERT_BLACKLISTED;
                    issue += 128;
                    setLogger(Level.INFO, "Certificate is distrusted by the JDK blocked certificate list.\n" + e);
                } else if (cpve.getReason() == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS
                                   || cpve.getReason() == CertPathValidatorException.BasicReason.UNSPECIFIED) {
                    // An undetermined revocation status, or any other unspecified reason, leaves
                    // availability and the error code as they were.
                    setLogger(Level.INFO, "Undetermined revocation status.\n" + e);
                    setLogger(Level.INFO, "Certificate does not specify OCSP Responder\n" + e);
                } else {
                    availability = 0;
                    response_time = 0;
                    // When certChain holds exactly one entry and that entry is not self-issued,
                    // the failure is reported as an incomplete chain rather than an untrusted one.
                    if (certChain.size()==1 && !certChain.getJSONObject(0).getString("certSubject").equals(certChain.getJSONObject(0).getString("certIssuer"))) {
                        errorcode = Constants.SSL_CERT_INCOMPLETE_CERT_CHAIN;
                    } else {
                        errorcode = Constants.SSL_CERT_UNTRUSTED;
                        setLogger(Level.INFO, "Certificate chain is not trusted.\n" + e);
                    }
                }
            } else {
                availability = 0;
                response_time = 0;
                errorcode = Constants.SSL_CERT_UNTRUSTED;
                setLogger(Level.INFO, "Certificate chain is not trusted.\n" + e);
            }
        } catch (Exception e) {
            setLogger(Level.INFO, Util.getStackTrace(e));
        }
    }

    /**
     * Runs the protocol and vulnerability scan against domain:port. For STARTTLS it passes the
     * lower-case protocol name the scanner expects, and it passes the SNI hostname only when
     * useSNI is on.
     */
    private void setSecurityDetails(String domain){
        String tlsProtocol = "";
        if (isStartTls) {
            if (protocol.equalsIgnoreCase("SMTPS")) {
                tlsProtocol = "smtp";
            } else if (protocol.equalsIgnoreCase("POPS")) {
                tlsProtocol = "pop3";
            } else if (protocol.equalsIgnoreCase("IMAPS")) {
                tlsProtocol = "imap";
            } else if (protocol.equalsIgnoreCase("FTPS")) {
                tlsProtocol = "ftp";
            }
        }
        String hostName = "";
        if (useSNI) {
            hostName = this.hostname;
        }
        SSLSecurityCheck sslcheck = new SSLSecurityCheck();
        sslcheck.CheckProtocols(domain + ":" + port, tlsProtocol, this.monitorid, hostName, this.httpProtocol.equals("H2"));
        setVulnerabilities(sslcheck);
    }
        /**
         * Returns true when userCurrentTime is earlier than certTime, meaning the certificate is
         * not yet valid: with current time 1000 and certTime 2000, diff is -1000 and the result is
         * true.
         */
        public Boolean IsNotBefore(long certTime){
        long diff = userCurrentTime - certTime;
        if (diff >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only when verify throws with a message containing "invalid key"; any other
     * exception, and a successful verify, return true.
     */
    private Boolean verifySignature (X509Certificate certificate, X509Certificate issuingCertificate) {
        PublicKey publicKeyForSignature = issuingCertificate.getPublicKey();
        try {
            certificate.verify(publicKeyForSignature);
        } catch(Exception e) {
            if (e.getMessage().toLowerCase().contains("invalid key")) {
                return false;
            }

        }

        return true;
    }

    /**
     * Initializes a Signature for the certificate's own algorithm with its own public key. Only an
     * exception mentioning "invalid key" returns false and sets bit 512.
     */
    private Boolean IsKeySecure (X509Certificate cert) {
        try {
            Signature verifier = Signature.getInstance(cert.getSigAlgName());
            verifier.initVerify(cert.getPublicKey());
        } catch (Exception e) {
            if (e.getMessage().toLowerCase().contains("invalid key")) {
                return false;
            } 
        } 

        return true;
    }

    /**
     * Principal equality between subject and issuer; used for bit 64.
     */
    public Boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    /**
     * Sums the independent checks into one bitmask; each check contributes a distinct power of
     * two, so the bits never overlap.
     */
    private int getCertErrorCode (X509Certificate cert, X509Certificate issuer) {

        int errBit = 0;
        errBit += IsNotBefore(cert.getNotBefore().getTime()) ? 2 : 0;
        errBit += isSelfSigned(cert) ? 64 : 0;
        errBit += IsKeySecure (cert) ? 0 : 512;
        errBit += verifySignature(cert, issuer) ? 0 : 256;

        return errBit;
    }

    /**
     * Records the scanner's grade, protocol details and cipher flags, and stores the vulnerability
     * flags as one JSON object appended to vuln. vuln_result is the number of flags whose string
     * form is "true" ignoring case: for example, heartbleed and rc4 true with all others false
     * gives 2.
     */
    private void setVulnerabilities(SSLSecurityCheck sslcheck) {
        grade = sslcheck.GetGrade();
        net.sf.json.JSONObject vulnerable = new net.sf.json.JSONObject();
        vulnerable.put("heartbleed", sslcheck.getHeartBleed());
        vulnerable.put("vulnbeast ", sslcheck.BeastVuln());
        vulnerable.put("rc4", sslcheck.RC4Vuln());
        vulnerable.put("aead", sslcheck.supportsAead());
        vulnerable.put("cbc", sslcheck.supportsCBC());
        vulnerable.put("drown", sslcheck.DrownVuln());
        vulnerable.put("renegSupport", sslcheck.renegSupport());
        vulnerable.put("forwardsecrecy", sslcheck.ForwardSecrecyVuln());
        vulnerable.put("robot", sslcheck.robotVuln());
        vulnerable.put("poodleTls", sslcheck.PoodleTls());
        vulnerable.put("poodle", sslcheck.PoodleVuln());
        vulnerable.put("fallbackScsv", sslcheck.fallbackScsv());
        vulnerable.put("freak", sslcheck.FreakVuln());
        vulnerable.put("logjam", sslcheck.LogjamVuln());
        vulnerable.put("crime", sslcheck.CrimeVuln());
        vulnerable.put("chaCha20Preference", sslcheck.supportsChaCHa20());
        vuln.add(vulnerable);
        protocols = sslcheck.getProtocolsDetails();
        int i = 0;
        for (Object val: vulnerable.values()) {
            if (Boolean.valueOf(val.toString())) {
                i++;
            }
        }
        vuln_result = i;
        cipher_weak = sslcheck.isWeakCipher();
        cipher_insecure = sslcheck.isInsecureCipher();
    }

    /**
     * This method used to set the monitor configuration details
     * which are received at runtime.
     */
    private void setConfDetails(Hashtable config) {

        // The "log" value must parse to 1. This only affects the masked config dump; setLogger
        // buffers text whether or not it is set.
        printlogs = Util.parseInt(Util.getProperty(config, "log", null), 0) == 1;
        if (ObjectHolder.isProbe() && printlogs) {
            // mask credentials before logging the configuration
            Hashtable maskedConfig = new Hashtable(config);
            // The mask is applied to a copy, so the real passwords stay in config for the keystore
            // and proxy setup below.
            if (maskedConfig.containsKey("kspass")) {
                maskedConfig.put("kspass", "****");
            }
            if (maskedConfig.containsKey("proxyPassword")) {
                maskedConfig.put("proxyPassword", "****");
            }
            setLogger(Level.INFO, "SSL Monitor Config : " + maskedConfig);
        }

        // Every lookup falls back to the field's current value, so calling this again with an
        // updated config, as the forced-IP loop does, changes only the keys that are present. A
        // missing "mid" on a fresh instance yields the string "null".
        monitorid = Util.getProperty(config, "mid", "" + monitorid);
        locid = Util.getProperty(config, "locid", "" + locid);
        domain = Util.getProperty(config, "domain", domain);
        // A non-numeric port, timeout or count throws NumberFormatException out of
        // startDatacollection; the finally block still writes the logs.
        port = Long.parseLong(Util.getProperty(config, "port", "" + port));
        protocol = Util.getProperty(config, "protocol", "" + protocol);
        useSNI = Boolean.valueOf(Util.getProperty(config, "use_sni", "" + useSNI));
        timeout = Long.parseLong(Util.getProperty(config, "t", "" + timeout));
        collectionTime = Long
                .parseLong(Util.getProperty(config, "ct", "" + System.currentTimeMillis()));
        // Lets the caller fix the reference time used for expiry, hours-left and not-before
        // checks; it defaults to the current clock.
        userCurrentTime = Long.parseLong(Util.getProperty(config, "userCurrentTime", "" + System.currentTimeMillis()));
        retryCheck = Boolean.valueOf(Util.getProperty(config, "retry", String.valueOf(Boolean.TRUE)));
        retryDelay = Integer.parseInt(Util.getProperty(config, "retryDelay", "" + retryDelay));
        ksFile = Util.getProperty(config, "ksfile", ksFile);
        ksPass = Util.getProperty(config, "kspass", ksPass);
        ksType = Util.getProperty(config, "kstype", ksType);
        Util.replaceValues(config, "isProxyNeeded");
        // A non-null value pins the first attempt to this protocol. savedProtocol keeps the
        // received value so getResponseInXml can detect a change.
        usedProtocol = Util.getProperty(config, "ssl_protocol", null);
        savedProtocol = usedProtocol;
        ignoreHostNameError = Boolean
                .valueOf(Util.getProperty(config, "ignoreHostNameError", "false"));
        // Defaults to true, which skips trust checks and expiry checks on non-leaf certificates.
        ignoreTrust = Boolean.valueOf(Util.getProperty(config, "ignoreTrust", "true"));
        enableBouncyCastle = Boolean
                .valueOf(Util.getProperty(config, "enableBouncyCastle", String.valueOf(Boolean.FALSE)));
        isSubAgentFlow = Boolean
                .valueOf(Util.getProperty(config, "isSubAgentFlow", String.valueOf(Boolean.FALSE)));
        sslRecheckCount = Integer.parseInt(Util.getProperty(config, "sslrecheckcount", "" + sslRecheckCount));
        vuln_check = Integer.parseInt(Util.getProperty(config, "vuln_check", "" + vuln_check));
        cipher_check = Boolean.valueOf(Util.getProperty(config, "cipher_check", "true"));
        httpProtocol = Util.getProperty(config, "alpn", httpProtocol);
        // Probe mode always turns the cipher and vulnerability scan off, whatever "cipher_check"
        // says.
        if (ObjectHolder.isProbe()){
            cipher_check = Boolean.FALSE;
        }

        // Proxy details are read only when the key is present and true; otherwise the earlier
        // proxy fields stay but isProxyNeeded is false.
        if (config.containsKey("isProxyNeeded")) {
            isProxyNeeded = Boolean.parseBoolean(
                    Util.getProperty(config, "isProxyNeeded", "false"));
            if (isProxyNeeded) {
                proxyHost = Util.getProperty(config, "proxyHost", proxyHost);
                proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", "" + proxyPort));
                proxyUserName = Util.getProperty(config, "proxyUsername", proxyUserName);
                proxyPassword = Util.getProperty(config, "proxyPassword", proxyPassword);
            }
        } else {
            isProxyNeeded = false;
        }
        isMOConfigNeeded = Boolean
                .valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
        isStartTls = Boolean.valueOf(Util.getProperty(config, "starttls", String.valueOf(Boolean.FALSE)));
        // A comma-separated list. Empty entries, as in "a,,b", stay in the array and are skipped
        // by the loop in startDatacollection.
        String forcedIps = Util.getProperty(config, "forced_ips", "").toString();
        if (forcedIps.length() > 0) {
            this.forcedIps = forcedIps.split(",");
        }
        // The SNI and hostname-verification name. It falls back to domain, so callers that swap
        // domain for a forced IP must also set "hostname".
        this.hostname = Util.getProperty(config,"hostname", this.domain);

    }

    /**
     * The level is ignored; every message goes into the logs buffer, which startDatacollection
     * writes out once at the end.
     */
    private void setLogger(Level level, String msg) {
        logs.append("\n" + msg);
    }

    /**
     * These are JVM-wide system properties, so they stay set for other code in the same process
     * after this run.
     */
    private void setProxyInfo() {
        System.getProperties().put("https.proxySet", "true");
        System.getProperties().put("https.proxyHost", proxyHost);
        System.getProperties().put("https.proxyPort", proxyPort);
        System.getProperties().put("https.proxyUser", proxyUserName);
        System.getProperties().put("https.proxyPassword", proxyPassword);
    }

    /**
     * Reads the config and runs the attempts: the forced IPs or the configured domain, an SNI-less
     * retry if requested, then the protocol retry loop. It then derives script_message, may
     * replace the error with a network code, and builds the result map.
     */
    @Override
    public HashMap startDatacollection(Hashtable config) {

        try {
            // Checked before setConfDetails runs, so on a fresh instance printlogs is still false
            // and this line is skipped.
            if (printlogs) {
                setLogger(Level.INFO, "SSLCertificateDataCollector::isDedicatedRBMLoc = " + Constants.isSubagentRequired());
            }
            receivedConfig = config;
            setConfDetails(config);
            // A saved protocol means the first attempt uses only that protocol instead of offering
            // all of ssl_protocols.
            if (usedProtocol != null) {
                initialCheck = Boolean.FALSE;
            }
            // Tries forced IPs in order by rewriting the caller's config ("domain" becomes the IP,
            // "hostname" the original domain) and reloading it. With "a,b", b is tried only if a
            // ends with DC_CONNECT_ERR; an empty entry is skipped without ending the loop.
            if (forcedIps.length > 0) {
                int i = 0;
                String hostname = (String)config.get("domain");
                for ( ; ; ) {
                    if (!forcedIps[i].isEmpty()) {
                        config.put("domain", forcedIps[i]);
                        config.put("hostname", hostname);
                        setConfDetails(config);
                        doDataCollection();
                    }
                    i++;
                    // Stops at the end of the array, or after a non-empty entry whose result was
                    // anything other than a connect error.
                    if (i >= forcedIps.length || (!forcedIps[i - 1].isEmpty() && errorcode != Constants.DC_CONNECT_ERR)) {
                        break;
                    }
                }
            } else {
                doDataCollection();
            }

            // One extra attempt, made without SNI, when the previous attempt hit an
            // unrecognized_name or protocol-level failure.
            if (sniRetry) {
                doDataCollection();
            }
            // Resolves domain again only to record resolvedip. An unresolved name gives a null
            // address, and the resulting exception is logged.
            InetSocketAddress inetSocketAddress = null;
            inetSocketAddress = new InetSocketAddress(domain, Integer.parseInt(port.toString()));
            try {
                resolvedip = inetSocketAddress.getAddress().getHostAddress();
            } catch (Exception e) {
                setLogger(Level.INFO, "Exception while getting IP Address for SSL Monitor" + e);
            }
            // Tries each remaining protocol from checkCount onward. For example, if TLSv1.3 fails
            // with SSL_CONNECT_ERR, the loop sleeps retryDelay seconds and tries TLSv1.2; a result
            // of 0 or any non-retryable code ends the loop. Entering the loop clears initialCheck,
            // so each attempt pins one protocol.
            if ((retryCheck && availability == 0) || sniRetry) {
                initialCheck = Boolean.FALSE;
                while(checkCount < ssl_protocols.length) {
                    usedProtocol = ssl_protocols[checkCount];
                    setLogger(Level.INFO, "Going to connect with Protocol = "+ usedProtocol + "Retry Count = "+checkCount);
                    errorcode = 0;
                    doDataCollection();
                    // Only these codes move on to the next protocol. Success (0), host errors and
                    // certificate errors end the loop at once.
                    if (errorcode == Constants.SSL_HOST_CLOSED || errorcode == Constants.SSL_CERT_CONFORM_FAILED || errorcode == Constants.SSL_CONNECT_ERR || errorcode == Constants.DC_CONNECT_ERR || errorcode == Constants.DC_EXCEPTION_ERR) {
                        try {
                            Thread.sleep(retryDelay * 1000);
                        } catch (Exception e) {
                            setLogger(Level.INFO, "Exception in thread sleep " + e);
                        }
                        retryCheck = Boolean.TRUE;
                        checkCount++;
                    } else {
                        setLogger(Level.INFO, "No Retry is Needed(SSL Monitor) : Available=" + availability +
                            ", Retry=" + retryCheck + "(" + retryDelay + "), ErrorCode=" + errorcode);
                        break;
                    }
                }
            }
            // Any non-zero final code replaces "Success" with the error key that Util maps for it.
            if (errorcode != 0) {
                script_message = Util.getApmErrKey(errorcode);
            }

            // In the mode ObjectHolder reports here, the listed codes with availability 0 are
            // replaced by the network error when NetworkSanityChecker finds no network. For any
            // code outside the list, a failed local-service check of domain triggers
            // notifyNetworkUp.
            if (ObjectHolder.isSite24x7()) {
                if (this.availability == 0 && String.valueOf(this.errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    if (!NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                        this.errorcode = Constants.DC_S247_NETWORK_ERROR;
                    }
                } else if (!String.valueOf(this.errorcode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    if (!NetworkSanityChecker.getInstance().checkLocalService(this.domain)) {
                        NetworkSanityChecker.getInstance().notifyNetworkUp();
                    }
                }
            }

            responsemap = getResponseInMap();
            setLogger(Level.INFO, "(SSL MONITOR) DC FINISHED : RETURNED DETAILS : " + responsemap);
        } finally {
            // The buffered log is written in both cases, even when collection throws; the mode
            // decides whether it goes to this class's logger at SEVERE or to EUMLog.
            if (ObjectHolder.isSite24x7()) {
                logger.log(Level.SEVERE, monitorid + " : " + logs.toString());
            } else {
                EUMLog.log(module, monitorid + " : " + logs.toString());
            }
        }
        return responsemap;
    }

    /**
     * Command-line entry: args[0] sets eum.home, args[1] and args[2] are domain and port, and
     * optional args[3] to args[6] set protocol, ignoreTrust, starttls and cipher_check. It
     * switches ObjectHolder into the mode that startDatacollection tests before flushing logs.
     */
    public static void main(String[] args) {
        ObjectHolder.setSite24x7(true);
        System.setProperty("eum.home", args[0]);
        Hashtable<Object, Object> config = new Hashtable<>();
        config.put("domain", args[1]);
        config.put("port", args[2]);
        config.put("protocol", args.length >= 4 ? args[3] : "HTTPS");
        config.put("ignoreTrust", args.length >= 5 ? args[4] : "false");
        config.put("starttls", args.length >= 6 ? args[5] : "false");
        config.put("cipher_check", args.length >= 7 ? args[6] : "false");
        config.put("isSubAgentFlow", true);
        SSLCertificateDataCollector ssldc = new SSLCertificateDataCollector();
        Logger.getLogger(SSLCertificateDataCollector.class.getName()).log(Level.INFO, ssldc.startDatacollection(config).toString());
    }
}
