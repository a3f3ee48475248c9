package com.calvodex.eum.sslceritificate.datacollection;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Scans a TLS server for the SSL monitor's cipher and vulnerability report. The protocol versions
 * and cipher suites it accepts are found by sending ClientHellos and reading the ServerHello (the
 * handshake is not finished); Heartbleed, ROBOT and POODLE over TLS are tested by active probes,
 * the other weaknesses (POODLE over SSLv3, BEAST, CRIME, DROWN, FREAK, Logjam, RC4) follow from
 * what the server accepts. The grade is worked out from the same findings.
 */
public class SSLSecurityCheck {

    private static final String MODULE = "COMMONDC";
    private static final int TIMEOUT = 10000;
    private static final int PROBE_READ_TIMEOUT = 3000;

    private static final int SSL3 = 0x0300;
    private static final int TLS10 = 0x0301;
    private static final int TLS11 = 0x0302;
    private static final int TLS12 = 0x0303;
    private static final int TLS13 = 0x0304;
    private static final int[] PROTOCOLS = {SSL3, TLS10, TLS11, TLS12, TLS13};

    private static final int FALLBACK_SCSV = 0x5600;
    private static final int ALERT_INAPPROPRIATE_FALLBACK = 86;

    private static final int CONTENT_CCS = 0x14;
    private static final int CONTENT_ALERT = 0x15;
    private static final int CONTENT_HANDSHAKE = 0x16;
    private static final int CONTENT_APPLICATION = 0x17;
    private static final int CONTENT_HEARTBEAT = 0x18;

    // cipher suites of TLS 1.2 and earlier, by IANA number
    private static final Map<Integer, String> CIPHERS = new LinkedHashMap<>();
    // cipher suites of TLS 1.3
    private static final Map<Integer, String> TLS13_CIPHERS = new LinkedHashMap<>();

    static {
        String[] suites = {
            "0001 TLS_RSA_WITH_NULL_MD5", "0002 TLS_RSA_WITH_NULL_SHA", "0003 TLS_RSA_EXPORT_WITH_RC4_40_MD5",
            "0004 TLS_RSA_WITH_RC4_128_MD5", "0005 TLS_RSA_WITH_RC4_128_SHA", "0006 TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
            "0008 TLS_RSA_EXPORT_WITH_DES40_CBC_SHA", "0009 TLS_RSA_WITH_DES_CBC_SHA", "000A TLS_RSA_WITH_3DES_EDE_CBC_SHA",
            "0011 TLS_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "0012 TLS_DHE_DSS_WITH_DES_CBC_SHA",
            "0013 TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "0014 TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "0015 TLS_DHE_RSA_WITH_DES_CBC_SHA", "0016 TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
            "0017 TLS_DH_anon_EXPORT_WITH_RC4_40_MD5", "0018 TLS_DH_anon_WITH_RC4_128_MD5",
            "0019 TLS_DH_anon_EXPORT_WITH_DES40_CBC_SHA", "001A TLS_DH_anon_WITH_DES_CBC_SHA",
            "001B TLS_DH_anon_WITH_3DES_EDE_CBC_SHA", "002F TLS_RSA_WITH_AES_128_CBC_SHA",
            "0032 TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "0033 TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
            "0034 TLS_DH_anon_WITH_AES_128_CBC_SHA", "0035 TLS_RSA_WITH_AES_256_CBC_SHA",
            "0038 TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "0039 TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
            "003A TLS_DH_anon_WITH_AES_256_CBC_SHA", "003B TLS_RSA_WITH_NULL_SHA256",
            "003C TLS_RSA_WITH_AES_128_CBC_SHA256", "003D TLS_RSA_WITH_AES_256_CBC_SHA256",
            "0040 TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "0041 TLS_RSA_WITH_CAMELLIA_128_CBC_SHA",
            "0045 TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA", "0067 TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            "006A TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", "006B TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            "0084 TLS_RSA_WITH_CAMELLIA_256_CBC_SHA", "0088 TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA",
            "0096 TLS_RSA_WITH_SEED_CBC_SHA", "009C TLS_RSA_WITH_AES_128_GCM_SHA256",
            "009D TLS_RSA_WITH_AES_256_GCM_SHA384", "009E TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "009F TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "00A2 TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
            "00A3 TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", "C002 TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
            "C004 TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "C005 TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
            "C007 TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", "C008 TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
            "C009 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "C00A TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
            "C00C TLS_ECDH_RSA_WITH_RC4_128_SHA", "C00E TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
            "C00F TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", "C011 TLS_ECDHE_RSA_WITH_RC4_128_SHA",
            "C012 TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "C013 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
            "C014 TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "C016 TLS_ECDH_anon_WITH_RC4_128_SHA",
            "C018 TLS_ECDH_anon_WITH_AES_128_CBC_SHA", "C019 TLS_ECDH_anon_WITH_AES_256_CBC_SHA",
            "C023 TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "C024 TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "C027 TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", "C028 TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
            "C02B TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "C02C TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "C02F TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "C030 TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "C09C TLS_RSA_WITH_AES_128_CCM", "C09D TLS_RSA_WITH_AES_256_CCM",
            "C0AC TLS_ECDHE_ECDSA_WITH_AES_128_CCM", "C0AD TLS_ECDHE_ECDSA_WITH_AES_256_CCM",
            "CCA8 TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256", "CCA9 TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "CCAA TLS_DHE_RSA_WITH_CHACHA20_POLY1305_SHA256"
        };
        for (String suite : suites) {
            CIPHERS.put(Integer.parseInt(suite.substring(0, 4), 16), suite.substring(5));
        }
        TLS13_CIPHERS.put(0x1301, "TLS_AES_128_GCM_SHA256");
        TLS13_CIPHERS.put(0x1302, "TLS_AES_256_GCM_SHA384");
        TLS13_CIPHERS.put(0x1303, "TLS_CHACHA20_POLY1305_SHA256");
        TLS13_CIPHERS.put(0x1304, "TLS_AES_128_CCM_SHA256");
        TLS13_CIPHERS.put(0x1305, "TLS_AES_128_CCM_8_SHA256");
    }

    private String host;
    private int port;
    private String startTls = "";
    private String sniName = "";
    private boolean h2;
    private final SecureRandom random = new SecureRandom();
    private final StringBuilder logs = new StringBuilder();

    // protocol version -> cipher suites the server accepted with it
    private final Map<Integer, List<Integer>> protocolCiphers = new TreeMap<>();
    private boolean sslv2;
    private boolean heartbleed;
    private boolean robot;
    private boolean poodleTls;
    private boolean compression;
    private boolean secureRenegotiation;
    private boolean fallbackScsvSupported;
    private boolean chaCha20Preference;
    private int dhPrimeBits = -1;

    /**
     * Runs the scan. hostPort is "host:port", tls the STARTTLS protocol (smtp, pop3, imap, ftp)
     * or empty, hostName the SNI name (empty: none), h2 offers ALPN h2.
     */
    public void CheckProtocols(String hostPort, String tls, String mid, String hostName, boolean h2) {
        int index = hostPort.lastIndexOf(':');
        host = hostPort.substring(0, index);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        port = Integer.parseInt(hostPort.substring(index + 1));
        startTls = tls == null ? "" : tls;
        sniName = hostName == null ? "" : hostName;
        this.h2 = h2;
        try {
            sslv2 = probeSSLv2();
            for (int version : PROTOCOLS) {
                enumerateCiphers(version);
            }
            log("protocols=" + getProtocolsDetails() + ", sslv2=" + sslv2);
            if (!protocolCiphers.isEmpty()) {
                compression = testCompression();
                fallbackScsvSupported = testFallbackScsv();
                heartbleed = testHeartbleed();
                chaCha20Preference = testChaCha20Preference();
                robot = testRobot();
                poodleTls = testPoodleTls();
            }
            log("compression=" + compression + ", secureRenegotiation=" + secureRenegotiation + ", fallbackScsv="
                    + fallbackScsvSupported + ", heartbleed=" + heartbleed + ", chaCha20Preference=" + chaCha20Preference
                    + ", robot=" + robot + ", poodleTls=" + poodleTls + ", dhPrimeBits=" + dhPrimeBits + ", grade=" + GetGrade());
        } catch (Exception e) {
            log("Exception during the scan : " + Util.getStackTrace(e));
        } finally {
            EUMLog.log(MODULE, mid + " : SSLSecurityCheck " + hostPort + logs);
        }
    }

    public boolean getHeartBleed() {
        return heartbleed;
    }

    public boolean BeastVuln() {
        return anyCipher(SSL3, SSLSecurityCheck::isCBC) || anyCipher(TLS10, SSLSecurityCheck::isCBC);
    }

    public boolean RC4Vuln() {
        return anyCipher(name -> name.contains("_RC4_"));
    }

    public boolean supportsAead() {
        return anyCipher(SSLSecurityCheck::isAead);
    }

    public boolean supportsCBC() {
        return anyCipher(SSLSecurityCheck::isCBC);
    }

    public boolean DrownVuln() {
        return sslv2;
    }

    public boolean renegSupport() {
        return secureRenegotiation;
    }

    public boolean ForwardSecrecyVuln() {
        return !protocolCiphers.isEmpty() && !anyCipher(SSLSecurityCheck::isForwardSecret);
    }

    public boolean robotVuln() {
        return robot;
    }

    public boolean PoodleTls() {
        return poodleTls;
    }

    public boolean PoodleVuln() {
        return anyCipher(SSL3, SSLSecurityCheck::isCBC);
    }

    public boolean fallbackScsv() {
        return fallbackScsvSupported;
    }

    public boolean FreakVuln() {
        return anyCipher(name -> name.contains("RSA_EXPORT"));
    }

    public boolean LogjamVuln() {
        return anyCipher(name -> (name.contains("DHE_") || name.contains("DH_anon_")) && name.contains("EXPORT"))
                || (dhPrimeBits > 0 && dhPrimeBits < 1024);
    }

    public boolean CrimeVuln() {
        return compression;
    }

    public boolean supportsChaCHa20() {
        return chaCha20Preference;
    }

    public Boolean isWeakCipher() {
        return anyCipher(name -> !isInsecure(name) && (name.contains("3DES") || isCBC(name) || !isForwardSecret(name)));
    }

    public Boolean isInsecureCipher() {
        return anyCipher(SSLSecurityCheck::isInsecure);
    }

    /**
     * One entry per protocol version the server accepts: {"id", "name", "version"}.
     */
    public JSONArray getProtocolsDetails() {
        JSONArray protocols = new JSONArray();
        if (sslv2) {
            protocols.add(protocolDetails(0x0002, "SSL", "2.0"));
        }
        for (int version : protocolCiphers.keySet()) {
            if (version == SSL3) {
                protocols.add(protocolDetails(version, "SSL", "3.0"));
            } else {
                protocols.add(protocolDetails(version, "TLS", "1." + (version - TLS10)));
            }
        }
        return protocols;
    }

    /**
     * A to F from the findings; empty when nothing could be scanned. F: SSLv2, Heartbleed,
     * ROBOT, POODLE over TLS, DROWN, FREAK, Logjam or NULL/export/anonymous/DES/RC2 suites;
     * C: SSLv3, RC4 or TLS compression; B: TLS 1.0/1.1, no forward secrecy, DH groups under
     * 2048 bits or no secure renegotiation; A-: no AEAD suite or no TLS_FALLBACK_SCSV.
     */
    public String GetGrade() {
        if (protocolCiphers.isEmpty() && !sslv2) {
            return "";
        }
        boolean brokenSuites = anyCipher(name -> isInsecure(name) && !name.contains("_RC4_"));
        if (sslv2 || heartbleed || robot || poodleTls || FreakVuln() || LogjamVuln() || brokenSuites) {
            return "F";
        }
        if (protocolCiphers.containsKey(SSL3) || RC4Vuln() || compression) {
            return "C";
        }
        boolean renegotiationNeeded = protocolCiphers.keySet().stream().anyMatch(version -> version < TLS13);
        if (protocolCiphers.containsKey(TLS10) || protocolCiphers.containsKey(TLS11) || ForwardSecrecyVuln()
                || (dhPrimeBits > 0 && dhPrimeBits < 2048) || (renegotiationNeeded && !secureRenegotiation)) {
            return "B";
        }
        if (!supportsAead() || (protocolCiphers.size() > 1 && !fallbackScsvSupported)) {
            return "A-";
        }
        return "A";
    }

    private static JSONObject protocolDetails(int id, String name, String version) {
        JSONObject details = new JSONObject();
        details.put("id", id);
        details.put("name", name);
        details.put("version", version);
        return details;
    }

    private static boolean isCBC(String name) {
        return name.contains("_CBC_");
    }

    private static boolean isAead(String name) {
        return name.contains("_GCM_") || name.contains("_CCM") || name.contains("CHACHA20_POLY1305");
    }

    private static boolean isForwardSecret(String name) {
        return name.contains("_DHE_") || name.contains("_ECDHE_") || TLS13_CIPHERS.containsValue(name);
    }

    private static boolean isInsecure(String name) {
        return name.contains("_NULL_") || name.contains("EXPORT") || name.contains("_anon_") || name.contains("_RC4_")
                || name.contains("_DES_CBC_") || name.contains("_RC2_");
    }

    private boolean anyCipher(Predicate<String> test) {
        for (int version : protocolCiphers.keySet()) {
            if (anyCipher(version, test)) {
                return true;
            }
        }
        return false;
    }

    private boolean anyCipher(int version, Predicate<String> test) {
        for (int cipher : protocolCiphers.getOrDefault(version, Collections.emptyList())) {
            if (test.test(cipherName(cipher))) {
                return true;
            }
        }
        return false;
    }

    private static String cipherName(int cipher) {
        String name = CIPHERS.get(cipher);
        return name != null ? name : TLS13_CIPHERS.getOrDefault(cipher, "");
    }

    /**
     * Offers all known suites, and again without each one the server picked, until the server
     * refuses: what it picked on the way is what it accepts with that version.
     */
    private void enumerateCiphers(int version) {
        List<Integer> offered = new ArrayList<>(version == TLS13 ? TLS13_CIPHERS.keySet() : CIPHERS.keySet());
        List<Integer> accepted = new ArrayList<>();
        while (!offered.isEmpty()) {
            ServerReply reply = hello(version, offered, false, false);
            if (reply == null || reply.version != version || !offered.contains(reply.cipher)) {
                break;
            }
            accepted.add(reply.cipher);
            offered.remove(Integer.valueOf(reply.cipher));
            if (reply.renegotiationInfo) {
                secureRenegotiation = true;
            }
            if (reply.dhPrimeBits > 0 && (dhPrimeBits < 0 || reply.dhPrimeBits < dhPrimeBits)) {
                dhPrimeBits = reply.dhPrimeBits;
            }
        }
        if (!accepted.isEmpty()) {
            protocolCiphers.put(version, accepted);
        }
    }

    private int highestBelowTLS13() {
        int highest = -1;
        for (int version : protocolCiphers.keySet()) {
            if (version < TLS13) {
                highest = version;
            }
        }
        return highest;
    }

    // The server picks the DEFLATE compression method when it is offered first
    private boolean testCompression() {
        int version = highestBelowTLS13();
        if (version < 0) {
            return false;
        }
        ServerReply reply = hello(version, protocolCiphers.get(version), true, false);
        return reply != null && reply.compression == 1;
    }

    // Offering the second highest version with TLS_FALLBACK_SCSV must be refused with inappropriate_fallback
    private boolean testFallbackScsv() {
        List<Integer> versions = new ArrayList<>(protocolCiphers.keySet());
        if (versions.size() < 2) {
            return false;
        }
        int version = versions.get(versions.size() - 2);
        List<Integer> ciphers = new ArrayList<>(protocolCiphers.get(version));
        ciphers.add(FALLBACK_SCSV);
        ServerReply reply = hello(version, ciphers, false, false);
        return reply != null && reply.alert == ALERT_INAPPROPRIATE_FALLBACK;
    }

    /**
     * With the heartbeat extension accepted, a heartbeat request claiming 16 KB of payload but
     * carrying none is sent before the handshake ends; a server that answers it leaks memory.
     */
    private boolean testHeartbleed() {
        int version = highestBelowTLS13();
        if (version < TLS10) {
            return false;
        }
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            out.write(record(CONTENT_HANDSHAKE, TLS10, clientHello(version, protocolCiphers.get(version), false, true, randomBytes(32))));
            out.flush();
            ServerReply reply = readReply(socket.getInputStream(), true);
            if (!reply.heartbeat || !reply.helloDone) {
                return false;
            }
            out.write(record(CONTENT_HEARTBEAT, version, new byte[] {1, 0x40, 0}));
            out.flush();
            socket.setSoTimeout(PROBE_READ_TIMEOUT);
            while (true) {
                byte[] header = readFully(socket.getInputStream(), 5);
                if (header == null || (header[0] & 0xff) == CONTENT_ALERT) {
                    return false;
                }
                if ((header[0] & 0xff) == CONTENT_HEARTBEAT) {
                    return true;
                }
                if (readFully(socket.getInputStream(), u16(header, 3)) == null) {
                    return false;
                }
            }
        } catch (IOException e) {
            log("Heartbleed probe : " + e);
            return false;
        }
    }

    // The server takes ChaCha20 when the client lists it first and AES-GCM when that comes first
    private boolean testChaCha20Preference() {
        int version = -1;
        List<Integer> chacha = new ArrayList<>();
        List<Integer> aes = new ArrayList<>();
        for (int v : protocolCiphers.keySet()) {
            List<Integer> c = new ArrayList<>();
            List<Integer> a = new ArrayList<>();
            for (int cipher : protocolCiphers.get(v)) {
                String name = cipherName(cipher);
                if (name.contains("CHACHA20")) {
                    c.add(cipher);
                } else if (name.contains("_GCM_")) {
                    a.add(cipher);
                }
            }
            if (!c.isEmpty() && !a.isEmpty()) {
                version = v;
                chacha = c;
                aes = a;
            }
        }
        if (version < 0) {
            return false;
        }
        List<Integer> chachaFirst = new ArrayList<>(chacha);
        chachaFirst.addAll(aes);
        List<Integer> aesFirst = new ArrayList<>(aes);
        aesFirst.addAll(chacha);
        ServerReply first = hello(version, chachaFirst, false, false);
        ServerReply second = hello(version, aesFirst, false, false);
        return first != null && second != null && chacha.contains(first.cipher) && aes.contains(second.cipher);
    }

    /**
     * ROBOT: RSA key exchanges with correctly and wrongly padded premaster secrets. A server whose
     * answers differ, twice in the same way, gives away the padding check (Bleichenbacher oracle).
     */
    private boolean testRobot() {
        int version = -1;
        int cipher = -1;
        for (int v : protocolCiphers.keySet()) {
            for (int c : protocolCiphers.get(v)) {
                if (v >= TLS10 && cipherName(c).startsWith("TLS_RSA_WITH_")) {
                    version = v;
                    cipher = c;
                    break;
                }
            }
        }
        if (cipher < 0) {
            return false;
        }
        String[] first = new String[5];
        for (int variant = 0; variant < first.length; variant++) {
            first[variant] = robotProbe(version, cipher, variant);
        }
        log("ROBOT probe : " + Arrays.toString(first));
        if (first[0].startsWith("nohandshake") || Arrays.stream(first).allMatch(first[0]::equals)) {
            return false;
        }
        String[] second = new String[5];
        for (int variant = 0; variant < second.length; variant++) {
            second[variant] = robotProbe(version, cipher, variant);
        }
        log("ROBOT probe again : " + Arrays.toString(second));
        return Arrays.equals(first, second);
    }

    private String robotProbe(int version, int cipher, int variant) {
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            out.write(record(CONTENT_HANDSHAKE, TLS10, clientHello(version, Collections.singletonList(cipher), false, false, randomBytes(32))));
            out.flush();
            ServerReply reply = readReply(socket.getInputStream(), true);
            if (reply.cipher != cipher || !reply.helloDone || reply.certificate == null
                    || !(reply.certificate.getPublicKey() instanceof RSAPublicKey)) {
                return "nohandshake";
            }
            byte[] encrypted = robotPremaster((RSAPublicKey) reply.certificate.getPublicKey(), version, variant);
            out.write(record(CONTENT_HANDSHAKE, version, handshakeMessage(16, concat(u16(encrypted.length), encrypted))));
            out.write(record(CONTENT_CCS, version, new byte[] {1}));
            // a Finished message that cannot be decrypted
            out.write(record(CONTENT_HANDSHAKE, version, randomBytes(48)));
            out.flush();
            return readOutcome(socket);
        } catch (IOException e) {
            return "error:" + e.getClass().getSimpleName();
        }
    }

    /**
     * PKCS#1 v1.5 block of the premaster secret: 0 is correct; 1 wrong first bytes; 2 the zero
     * separator in a wrong place; 3 no zero separator; 4 a wrong version in the premaster.
     */
    private byte[] robotPremaster(RSAPublicKey key, int version, int variant) {
        int k = (key.getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[k];
        block[1] = 2;
        for (int i = 2; i < k - 49; i++) {
            do {
                block[i] = (byte) random.nextInt(256);
            } while (block[i] == 0);
        }
        block[k - 48] = (byte) (version >> 8);
        block[k - 47] = (byte) version;
        System.arraycopy(randomBytes(46), 0, block, k - 46, 46);
        switch (variant) {
            case 1:
                block[0] = 0x41;
                block[1] = 0x17;
                break;
            case 2:
                block[k - 49] = 0x11;
                block[17] = 0;
                break;
            case 3:
                block[k - 49] = 0x11;
                break;
            case 4:
                block[k - 48] = 2;
                block[k - 47] = 2;
                break;
            default:
                break;
        }
        BigInteger encrypted = new BigInteger(1, block).modPow(key.getPublicExponent(), key.getModulus());
        return toBytes(encrypted, k);
    }

    /**
     * POODLE over TLS: after a full TLS 1.2 handshake (RSA key exchange, AES-CBC) a record with a
     * valid MAC but wrong padding bytes is sent. A server that answers it instead of failing with
     * bad_record_mac does not check the padding.
     */
    private boolean testPoodleTls() {
        int cipher = -1;
        for (int c : protocolCiphers.getOrDefault(TLS12, Collections.emptyList())) {
            if (c == 0x002F || c == 0x0035 || c == 0x003C || c == 0x003D) {
                cipher = c;
                break;
            }
        }
        if (cipher < 0) {
            log("POODLE TLS : no TLS 1.2 RSA AES-CBC suite to test with");
            return false;
        }
        int keyLength = (cipher == 0x002F || cipher == 0x003C) ? 16 : 32;
        String macAlgorithm = (cipher == 0x002F || cipher == 0x0035) ? "HmacSHA1" : "HmacSHA256";
        int macLength = macAlgorithm.equals("HmacSHA1") ? 20 : 32;
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream transcript = new ByteArrayOutputStream();
            byte[] clientRandom = randomBytes(32);
            byte[] hello = clientHello(TLS12, Collections.singletonList(cipher), false, false, clientRandom);
            transcript.write(hello);
            out.write(record(CONTENT_HANDSHAKE, TLS10, hello));
            out.flush();
            ServerReply reply = readReply(in, true);
            if (reply.cipher != cipher || !reply.helloDone || reply.certificate == null || reply.certificateRequested) {
                return false;
            }
            for (byte[] message : reply.messages) {
                transcript.write(message);
            }
            byte[] premaster = concat(new byte[] {3, 3}, randomBytes(46));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, reply.certificate.getPublicKey());
            byte[] encrypted = rsa.doFinal(premaster);
            byte[] keyExchange = handshakeMessage(16, concat(u16(encrypted.length), encrypted));
            transcript.write(keyExchange);

            byte[] master = prf(premaster, "master secret", concat(clientRandom, reply.serverRandom), 48);
            byte[] keyBlock = prf(master, "key expansion", concat(reply.serverRandom, clientRandom), 2 * macLength + 2 * keyLength);
            byte[] macKey = Arrays.copyOfRange(keyBlock, 0, macLength);
            byte[] key = Arrays.copyOfRange(keyBlock, 2 * macLength, 2 * macLength + keyLength);
            byte[] verifyData = prf(master, "client finished", MessageDigest.getInstance("SHA-256").digest(transcript.toByteArray()), 12);

            out.write(record(CONTENT_HANDSHAKE, TLS12, keyExchange));
            out.write(record(CONTENT_CCS, TLS12, new byte[] {1}));
            out.write(record(CONTENT_HANDSHAKE, TLS12, encryptRecord(0, CONTENT_HANDSHAKE, handshakeMessage(20, verifyData),
                    macAlgorithm, macKey, key, false)));
            out.flush();
            // the server's ChangeCipherSpec and Finished
            boolean changed = false;
            while (true) {
                byte[] header = readFully(in, 5);
                if (header == null || (header[0] & 0xff) == CONTENT_ALERT) {
                    log("POODLE TLS : handshake not completed");
                    return false;
                }
                if (readFully(in, u16(header, 3)) == null) {
                    return false;
                }
                if ((header[0] & 0xff) == CONTENT_CCS) {
                    changed = true;
                } else if (changed && (header[0] & 0xff) == CONTENT_HANDSHAKE) {
                    break;
                }
            }
            out.write(record(CONTENT_APPLICATION, TLS12, encryptRecord(1, CONTENT_APPLICATION, probeRequest(),
                    macAlgorithm, macKey, key, true)));
            out.flush();
            String outcome = readOutcome(socket);
            log("POODLE TLS probe : " + outcome);
            return outcome.equals("record:" + CONTENT_APPLICATION);
        } catch (Exception e) {
            log("POODLE TLS probe : " + e);
            return false;
        }
    }

    // a request the service answers, so that an accepted record shows as a reply
    private byte[] probeRequest() {
        String request;
        switch (startTls) {
            case "imap":
                request = "A2 NOOP\r\n";
                break;
            case "smtp":
            case "pop3":
            case "ftp":
                request = "NOOP\r\n";
                break;
            default:
                request = "GET / HTTP/1.0\r\nHost: " + (sniName.isEmpty() ? host : sniName) + "\r\n\r\n";
                break;
        }
        return request.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * MAC-then-encrypt with AES-CBC and an explicit IV (TLS 1.2). With badPadding the first
     * padding byte differs from the others.
     */
    private byte[] encryptRecord(long sequence, int contentType, byte[] data, String macAlgorithm, byte[] macKey, byte[] key,
            boolean badPadding) throws Exception {
        Mac mac = Mac.getInstance(macAlgorithm);
        mac.init(new SecretKeySpec(macKey, macAlgorithm));
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        for (int i = 7; i >= 0; i--) {
            macInput.write((int) (sequence >> (8 * i)));
        }
        macInput.write(contentType);
        macInput.write(u16(TLS12));
        macInput.write(u16(data.length));
        macInput.write(data);
        byte[] digest = mac.doFinal(macInput.toByteArray());
        int padding = 15 - ((data.length + digest.length) % 16);
        if (badPadding && padding == 0) {
            padding = 16;
        }
        byte[] plain = new byte[data.length + digest.length + padding + 1];
        System.arraycopy(data, 0, plain, 0, data.length);
        System.arraycopy(digest, 0, plain, data.length, digest.length);
        Arrays.fill(plain, data.length + digest.length, plain.length, (byte) padding);
        if (badPadding) {
            plain[data.length + digest.length] = (byte) (padding ^ 0xff);
        }
        byte[] iv = randomBytes(16);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return concat(iv, aes.doFinal(plain));
    }

    // TLS 1.2 PRF with SHA-256
    private static byte[] prf(byte[] secret, String label, byte[] seed, int length) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] labelSeed = concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] a = labelSeed;
        while (result.size() < length) {
            a = mac.doFinal(a);
            result.write(mac.doFinal(concat(a, labelSeed)));
        }
        return Arrays.copyOf(result.toByteArray(), length);
    }

    /**
     * An SSLv2 CLIENT-HELLO; a SERVER-HELLO (message type 4) in return means SSLv2 is on.
     */
    private boolean probeSSLv2() {
        int[] specs = {0x010080, 0x020080, 0x030080, 0x040080, 0x050080, 0x060040, 0x0700C0};
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(1);
        message.write(0);
        message.write(2);
        message.write(u16(specs.length * 3), 0, 2);
        message.write(u16(0), 0, 2);
        message.write(u16(16), 0, 2);
        for (int spec : specs) {
            message.write(spec >> 16);
            message.write(spec >> 8);
            message.write(spec);
        }
        message.write(randomBytes(16), 0, 16);
        byte[] body = message.toByteArray();
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            out.write(0x80 | (body.length >> 8));
            out.write(body.length);
            out.write(body);
            out.flush();
            byte[] header = readFully(socket.getInputStream(), 3);
            return header != null && (header[0] & 0x80) != 0 && header[2] == 4;
        } catch (IOException e) {
            return false;
        }
    }

    private ServerReply hello(int version, List<Integer> ciphers, boolean offerCompression, boolean heartbeat) {
        try (Socket socket = open()) {
            OutputStream out = socket.getOutputStream();
            int recordVersion = version == SSL3 ? SSL3 : TLS10;
            out.write(record(CONTENT_HANDSHAKE, recordVersion, clientHello(version, ciphers, offerCompression, heartbeat, randomBytes(32))));
            out.flush();
            return readReply(socket.getInputStream(), true);
        } catch (IOException e) {
            return null;
        }
    }

    private Socket open() throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            if (!startTls.isEmpty()) {
                startTls(socket);
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    // the plain-text exchange that switches the connection to TLS
    private void startTls(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        boolean ok;
        switch (startTls) {
            case "smtp":
                readCodeReply(in);
                out.write(("EHLO " + host + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                readCodeReply(in);
                out.write("STARTTLS\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                ok = readCodeReply(in) == 220;
                break;
            case "pop3":
                readLine(in);
                out.write("STLS\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                ok = readLine(in).toUpperCase().startsWith("+OK");
                break;
            case "imap":
                readLine(in);
                out.write("A1 STARTTLS\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String line;
                do {
                    line = readLine(in);
                } while (!line.toUpperCase().startsWith("A1 "));
                ok = line.toUpperCase().startsWith("A1 OK");
                break;
            case "ftp":
                readCodeReply(in);
                out.write("AUTH TLS\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                ok = readCodeReply(in) == 234;
                break;
            default:
                ok = true;
                break;
        }
        if (!ok) {
            throw new IOException("STARTTLS (" + startTls + ") refused");
        }
    }

    // the code of a (multi-line) reply such as "250-..." ... "250 ..."
    private static int readCodeReply(InputStream in) throws IOException {
        while (true) {
            String line = readLine(in);
            if (line.length() >= 3 && (line.length() == 3 || line.charAt(3) == ' ')) {
                try {
                    return Integer.parseInt(line.substring(0, 3));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("Connection closed during STARTTLS");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private byte[] clientHello(int version, List<Integer> ciphers, boolean offerCompression, boolean heartbeat, byte[] clientRandom) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(u16(version == TLS13 ? TLS12 : version), 0, 2);
        body.write(clientRandom, 0, clientRandom.length);
        body.write(0);
        body.write(u16(ciphers.size() * 2), 0, 2);
        for (int cipher : ciphers) {
            body.write(u16(cipher), 0, 2);
        }
        if (offerCompression) {
            body.write(2);
            body.write(1);
            body.write(0);
        } else {
            body.write(1);
            body.write(0);
        }
        if (version != SSL3) {
            ByteArrayOutputStream extensions = new ByteArrayOutputStream();
            if (!sniName.isEmpty() && !sniName.contains(":") && !sniName.matches("[0-9.]+")) {
                byte[] name = sniName.getBytes(StandardCharsets.US_ASCII);
                extension(extensions, 0x0000, concat(u16(name.length + 3), new byte[] {0}, u16(name.length), name));
            }
            extension(extensions, 0x000a, concat(u16(8), u16(0x001d), u16(0x0017), u16(0x0018), u16(0x0019)));
            extension(extensions, 0x000b, new byte[] {1, 0});
            if (version >= TLS12) {
                int[] algorithms = {0x0403, 0x0503, 0x0603, 0x0807, 0x0808, 0x0804, 0x0805, 0x0806, 0x0401, 0x0501, 0x0601, 0x0203, 0x0201, 0x0202};
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int algorithm : algorithms) {
                    list.write(u16(algorithm), 0, 2);
                }
                extension(extensions, 0x000d, concat(u16(list.size()), list.toByteArray()));
            }
            if (version != TLS13) {
                extension(extensions, 0xff01, new byte[] {0});
            }
            if (heartbeat) {
                extension(extensions, 0x000f, new byte[] {1});
            }
            if (h2) {
                byte[] protocols = concat(new byte[] {2}, "h2".getBytes(StandardCharsets.US_ASCII), new byte[] {8},
                        "http/1.1".getBytes(StandardCharsets.US_ASCII));
                extension(extensions, 0x0010, concat(u16(protocols.length), protocols));
            }
            if (version == TLS13) {
                extension(extensions, 0x002b, new byte[] {2, 3, 4});
                extension(extensions, 0x0033, concat(u16(36), u16(0x001d), u16(32), randomBytes(32)));
                extension(extensions, 0x002d, new byte[] {1, 1});
            }
            body.write(u16(extensions.size()), 0, 2);
            body.write(extensions.toByteArray(), 0, extensions.size());
        }
        return handshakeMessage(1, body.toByteArray());
    }

    private static void extension(ByteArrayOutputStream extensions, int type, byte[] data) {
        extensions.write(u16(type), 0, 2);
        extensions.write(u16(data.length), 0, 2);
        extensions.write(data, 0, data.length);
    }

    /**
     * Reads the server's handshake up to ServerHelloDone (TLS 1.3: up to ServerHello, the rest is
     * encrypted), an alert or the end of the connection.
     */
    private ServerReply readReply(InputStream in, boolean untilDone) throws IOException {
        ServerReply reply = new ServerReply();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        while (true) {
            byte[] header = readFully(in, 5);
            if (header == null || (header[0] & 0x80) != 0) {
                return reply;
            }
            int type = header[0] & 0xff;
            byte[] payload = readFully(in, u16(header, 3));
            if (payload == null) {
                return reply;
            }
            if (type == CONTENT_ALERT) {
                reply.alert = payload.length > 1 ? payload[1] & 0xff : 0;
                return reply;
            }
            if (type != CONTENT_HANDSHAKE) {
                return reply;
            }
            pending.write(payload, 0, payload.length);
            byte[] buffer = pending.toByteArray();
            int pos = 0;
            while (buffer.length - pos >= 4) {
                int messageType = buffer[pos] & 0xff;
                int length = ((buffer[pos + 1] & 0xff) << 16) | u16(buffer, pos + 2);
                if (buffer.length - pos - 4 < length) {
                    break;
                }
                byte[] message = Arrays.copyOfRange(buffer, pos, pos + 4 + length);
                reply.messages.add(message);
                readMessage(reply, messageType, Arrays.copyOfRange(message, 4, message.length));
                pos += 4 + length;
                if ((messageType == 2 && (!untilDone || reply.version == TLS13)) || messageType == 14) {
                    reply.helloDone = messageType == 14;
                    return reply;
                }
            }
            pending.reset();
            pending.write(buffer, pos, buffer.length - pos);
        }
    }

    private void readMessage(ServerReply reply, int type, byte[] body) {
        try {
            if (type == 2) {
                reply.version = u16(body, 0);
                reply.serverRandom = Arrays.copyOfRange(body, 2, 34);
                int pos = 35 + (body[34] & 0xff);
                reply.cipher = u16(body, pos);
                reply.compression = body[pos + 2] & 0xff;
                pos += 3;
                if (pos + 2 <= body.length) {
                    int end = pos + 2 + u16(body, pos);
                    pos += 2;
                    while (pos + 4 <= end) {
                        int extension = u16(body, pos);
                        int length = u16(body, pos + 2);
                        if (extension == 0x002b && length == 2) {
                            reply.version = u16(body, pos + 4);
                        } else if (extension == 0xff01) {
                            reply.renegotiationInfo = true;
                        } else if (extension == 0x000f) {
                            reply.heartbeat = true;
                        }
                        pos += 4 + length;
                    }
                }
            } else if (type == 11 && body.length > 6) {
                int length = ((body[3] & 0xff) << 16) | u16(body, 4);
                reply.certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(body, 6, length));
            } else if (type == 12) {
                String name = cipherName(reply.cipher);
                if (name.contains("_DHE_") || name.contains("_DH_anon_")) {
                    reply.dhPrimeBits = new BigInteger(1, Arrays.copyOfRange(body, 2, 2 + u16(body, 0))).bitLength();
                }
            } else if (type == 13) {
                reply.certificateRequested = true;
            }
        } catch (Exception e) {
            log("Unreadable handshake message " + type + " : " + e);
        }
    }

    // what the server does next: "alert:<description>", "record:<type>", "eof", "timeout" or "reset"
    private static String readOutcome(Socket socket) throws IOException {
        socket.setSoTimeout(PROBE_READ_TIMEOUT);
        try {
            byte[] header = readFully(socket.getInputStream(), 5);
            if (header == null) {
                return "eof";
            }
            if ((header[0] & 0xff) == CONTENT_ALERT) {
                byte[] alert = readFully(socket.getInputStream(), 2);
                return "alert:" + (alert == null ? "?" : String.valueOf(alert[1] & 0xff));
            }
            return "record:" + (header[0] & 0xff);
        } catch (SocketTimeoutException e) {
            return "timeout";
        } catch (SocketException e) {
            return "reset";
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int count = in.read(data, read, length - read);
            if (count < 0) {
                return null;
            }
            read += count;
        }
        return data;
    }

    private static byte[] record(int type, int version, byte[] payload) {
        return concat(new byte[] {(byte) type}, u16(version), u16(payload.length), payload);
    }

    private static byte[] handshakeMessage(int type, byte[] body) {
        return concat(new byte[] {(byte) type, (byte) (body.length >> 16)}, u16(body.length), body);
    }

    private static byte[] u16(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    private static int u16(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    private static byte[] toBytes(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        if (bytes.length == length) {
            return bytes;
        }
        byte[] result = new byte[length];
        int copy = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - copy, result, length - copy, copy);
        return result;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private void log(String message) {
        logs.append("\n").append(message);
    }

    private static class ServerReply {
        private int version = -1;
        private int cipher = -1;
        private int compression = -1;
        private int alert = -1;
        private byte[] serverRandom;
        private boolean renegotiationInfo;
        private boolean heartbeat;
        private boolean helloDone;
        private boolean certificateRequested;
        private X509Certificate certificate;
        private int dhPrimeBits = -1;
        private final List<byte[]> messages = new ArrayList<>();
    }
}
