// Stands in for the APM server that the agent's APPMANAGER module registers with and the web
// console's login realm asks, a host that can't be had here: an HTTPS server on loopback answering
// POST /Agent by the form field method. No licence or API key can be had for that server, so it
// answers as it does without one:
//   isValidAPIKey (the realm's key check)          INVALID KEY
//   any other method (checkforupdate, updateagent, getconfig, updatereport, downloadAgent,
//   metrackDataPush, shutdownagent, ...)            <APP><AGENT ERROR="ADDON NOT PRESENT License Error" .../></APP>
// Each request is printed as one line "APM <method> <the other fields>".
// Usage: APMServerStandIn [--port 8444] [--keystore apmserver-keystore.p12]
//        [--truststore apmserver-truststore.p12] [--storepass changeit]
// The key pair is made with the JDK's keytool when the keystore is missing; the trust store (the
// JVM's CA certificates plus this server's certificate, for the agent's -Djavax.net.ssl.trustStore)
// is written once the server listens.
package standin.apmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class APMServerStandIn {

    static final String INVALID_KEY = "INVALID KEY";
    static final String LICENCE_REFUSAL = "<APP><AGENT ERROR=\"ADDON NOT PRESENT License Error\""
            + " REASON=\"This server has no licence for EUM agents.\"/></APP>";

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    public APMServerStandIn(int port, File keystore, File truststore, String storepass) throws Exception {
        KeyStore keyStore = keyStore(keystore, storepass);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storepass.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/Agent", this::serve);
        server.start();
        if (truststore != null) {
            writeTrustStore(keyStore, truststore, storepass);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("port", "8444");
        options.put("keystore", "apmserver-keystore.p12");
        options.put("truststore", "apmserver-truststore.p12");
        options.put("storepass", "changeit");
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        APMServerStandIn standIn = new APMServerStandIn(Integer.parseInt(options.get("port")), new File(options.get("keystore")),
                new File(options.get("truststore")), options.get("storepass"));
        System.out.println("APM-server stand-in listening on https://127.0.0.1:" + standIn.getPort() + "/Agent, agent trust store "
                + new File(options.get("truststore")).getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query + "&") + body).split("&")) {
            if (!pair.isBlank()) {
                int eq = pair.indexOf('=');
                form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String method = form.remove("method");
        String line = "APM " + method + " " + form;
        requests.add(line);
        System.out.println(line);
        byte[] answer = ("isValidAPIKey".equals(method) ? INVALID_KEY : LICENCE_REFUSAL).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static KeyStore keyStore(File keystore, String storepass) throws Exception {
        if (!keystore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "apmserver", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", storepass, "-keypass", storepass)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        return KeyStore.getInstance(keystore, storepass.toCharArray());
    }

    private static void writeTrustStore(KeyStore keyStore, File truststore, String storepass) throws Exception {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        File caCertificates = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
        if (caCertificates.exists()) {
            KeyStore cacerts = KeyStore.getInstance(caCertificates, (char[]) null);
            for (Enumeration<String> aliases = cacerts.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (cacerts.isCertificateEntry(alias)) {
                    trustStore.setCertificateEntry(alias, cacerts.getCertificate(alias));
                }
            }
        }
        trustStore.setCertificateEntry("apmserver-standin", keyStore.getCertificate("apmserver"));
        File written = new File(truststore.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(written)) {
            trustStore.store(out, storepass.toCharArray());
        }
        Files.move(written.toPath(), truststore.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
