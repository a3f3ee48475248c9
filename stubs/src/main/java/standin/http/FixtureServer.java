// The common part of the stand-ins for hosts that can't be had here (e.g. standin.vxrail, .morpheus,
// .nutanix, .openstack, .docker, .azure, .xenserver): an HTTP or HTTPS server on 127.0.0.1 that
// answers each request from a JSON data file, read again on every request, so a test or a run can
// change what the host answers while it runs. Each request is printed and kept in requests.
//   HTTPS    with a keystore: its key entry is used; a missing file is made with the JDK's keytool
//            (alias standin, password storepass) for 127.0.0.1, localhost and the host names given.
//            For a run from start.sh, the keystore given to the data-center stand-in (--keystore)
//            makes the agent trust it.
//   answers  fixture(responses, key) finds the answer to "METHOD path?query" in a JSON object of
//            answers: the whole key, the key without its query, else the longest key with a
//            query ("GET /path?a=1&") that the request begins with. An answer {"$status": n,
//            "$body": ..., "$headers": {...}} gives another status; any other JSON value is sent
//            as it is (a string as text). "${base}" in an answer becomes this server's own URL
//            (https://127.0.0.1:port).
package standin.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FixtureServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    protected final File dataFile;
    private final HttpServer server;
    private final String name;
    private KeyStore keyStore;

    /**
     * keystore null gives plain HTTP; needClientAuth asks the client for a certificate (any is
     * taken).
     */
    protected FixtureServer(String name, File dataFile, int port, File keystore, String storepass, boolean needClientAuth, String... hostNames)
            throws Exception {
        this.name = name;
        this.dataFile = dataFile.getAbsoluteFile();
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            SSLContext context = sslContext(keystore, storepass, hostNames, needClientAuth);
            keyStore = KeyStore.getInstance(keystore, storepass.toCharArray());
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = context.getDefaultSSLParameters();
                    parameters.setNeedClientAuth(needClientAuth);
                    params.setSSLParameters(parameters);
                }
            });
            server = https;
        }
        server.createContext("/", this::serve);
        server.start();
    }

    /** Options after the data file: --name value; args[0] is the data file. */
    protected static Map<String, String> options(String[] args, String usage) {
        if (args.length < 1 || args[0].startsWith("--")) {
            System.err.println("Usage: " + usage);
            System.exit(2);
        }
        Map<String, String> options = new HashMap<>();
        options.put("data", args[0]);
        options.put("port", "0");
        options.put("storepass", "changeit");
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        return options;
    }

    protected static File file(Map<String, String> options, String key) {
        return options.get(key) == null ? null : new File(options.get(key));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A client context that trusts this server's certificate (for a test's HTTPS client). */
    public SSLContext trustingContext() throws Exception {
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context;
    }

    protected void started() {
        System.out.println(name + " stand-in listening on " + getBaseUrl() + ", data " + dataFile);
    }

    /** Answers one request from the data; the body sent is the answer's text. */
    protected abstract Answer answer(HttpExchange exchange, String body, JSONObject data) throws Exception;

    protected static final class Answer {
        final int status;
        final Object body;
        final Map<String, String> headers = new HashMap<>();

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        public Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    protected static boolean isBasicAuth(HttpExchange exchange, String username, String password) {
        String basic = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /** The answer for key (see the top of this file), or 404. */
    protected static Answer fixture(JSONObject responses, String key) {
        String found = null;
        if (responses.has(key)) {
            found = key;
        } else if (key.contains("?") && responses.has(key.substring(0, key.indexOf('?')))) {
            found = key.substring(0, key.indexOf('?'));
        } else {
            for (String candidate : responses.keySet()) {
                if (candidate.contains("?") && key.startsWith(candidate) && (found == null || candidate.length() > found.length())) {
                    found = candidate;
                }
            }
        }
        if (found == null) {
            return new Answer(404, new JSONObject().put("message", "no answer for " + key));
        }
        Object value = responses.get(found);
        if (value instanceof JSONObject && ((JSONObject) value).has("$status")) {
            JSONObject wrapped = (JSONObject) value;
            Answer answer = new Answer(wrapped.getInt("$status"), wrapped.opt("$body"));
            JSONObject headers = wrapped.optJSONObject("$headers");
            for (String header : headers == null ? Collections.<String>emptySet() : headers.keySet()) {
                answer.header(header, headers.getString(header));
            }
            return answer;
        }
        return new Answer(200, value);
    }

    /** "METHOD path?query" of the request, the path's repeated slashes taken as one. */
    protected static String requestKey(HttpExchange exchange) {
        return exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath().replaceAll("//+", "/")
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
    }

    private void serve(HttpExchange exchange) throws IOException {
        String request = requestKey(exchange);
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            answer = answer(exchange, body, data);
        } catch (Exception e) {
            answer = new Answer(500, new JSONObject().put("message", String.valueOf(e)));
        }
        requests.add(request + " -> " + answer.status);
        System.out.println(name.toUpperCase().replace(' ', '_') + " " + request + " -> " + answer.status);
        String text = answer.body == null ? "" : answer.body.toString().replace("${base}", getBaseUrl());
        boolean json = answer.body instanceof JSONObject || answer.body instanceof JSONArray;
        exchange.getResponseHeaders().add("Content-Type", json ? "application/json" : text.startsWith("<") ? "text/xml" : "text/plain");
        answer.headers.forEach((header, value) -> exchange.getResponseHeaders().set(header, value));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext sslContext(File keystore, String storepass, String[] hostNames, boolean trustAnyClient) throws Exception {
        if (!keystore.exists()) {
            StringBuilder names = new StringBuilder("ip:127.0.0.1,dns:localhost");
            for (String hostName : hostNames) {
                names.append(",dns:").append(hostName);
            }
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + (hostNames.length > 0 ? hostNames[0] : "127.0.0.1"), "-ext", "SAN=" + names,
                    "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", storepass, "-keypass", storepass)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keyStore = KeyStore.getInstance(keystore, storepass.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storepass.toCharArray());
        TrustManager anyClient = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustAnyClient ? new TrustManager[] { anyClient } : null, null);
        return context;
    }
}
