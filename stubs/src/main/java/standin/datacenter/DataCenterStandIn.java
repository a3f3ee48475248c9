// Stands in for the monitoring service's data center, a host that can't be had here: a small HTTPS
// server on loopback that answers an on-premise poller the way its code expects.
//   register (ra_url)        200 with headers agentKey, currenttime, tz
//   poller init (pis_url)    200 with header integrateserveragent: false
//   status (su_url)          200
//   config (pcr_url)         200, body = the monitors XML file named on the command line (read
//                            again on each request), headers currenttime, tz
//   report uploads           the multipart ZIP_FILE part is unzipped and each XML entry is written,
//                            as the agent sent it, into the output folder; one line is printed
//                            per report
//   anything else            logged, 200
// Usage: DataCenterStandIn <monitors.xml> [--name value ...]; names (also read from a properties
// file given with --config): port (8443), bind (127.0.0.1), out (received-reports), keystore
// (datacenter-keystore.p12, made with the JDK's keytool when missing), truststore
// (datacenter-truststore.p12, written at each start: the JVM's CA certificates plus this server's
// certificate, for the agent's -Djavax.net.ssl.trustStore), storepass (changeit), agentKey
// (AGENTKEY1), tz (this JVM's time zone id), the paths ra_url, pis_url, su_url, pcr_url, and
// report_urls (comma-separated).
package standin.datacenter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class DataCenterStandIn {

    private static final String KEY_ALIAS = "datacenter";

    private final Properties settings;
    private final File monitorsFile;
    private final File outputFolder;
    private final List<String> reportUrls;
    private final AtomicInteger reportCount = new AtomicInteger();

    DataCenterStandIn(Properties settings) {
        this.settings = settings;
        this.monitorsFile = new File(settings.getProperty("monitors"));
        this.outputFolder = new File(settings.getProperty("out"));
        this.reportUrls = Arrays.asList(settings.getProperty("report_urls").split("\\s*,\\s*"));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = readSettings(args);
        if (settings.getProperty("monitors") == null) {
            System.err.println("Usage: DataCenterStandIn <monitors.xml> [--config file] [--port 8443] [--bind 127.0.0.1] [--out dir]"
                    + " [--keystore file] [--truststore file] [--storepass pass] [--agentKey key] [--tz zone]"
                    + " [--ra_url path] [--pis_url path] [--su_url path] [--pcr_url path] [--report_urls paths]");
            System.exit(2);
        }
        new DataCenterStandIn(settings).run();
    }

    static Properties readSettings(String[] args) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("port", "8443");
        settings.setProperty("bind", "127.0.0.1");
        settings.setProperty("out", "received-reports");
        settings.setProperty("keystore", "datacenter-keystore.p12");
        settings.setProperty("truststore", "datacenter-truststore.p12");
        settings.setProperty("storepass", "changeit");
        settings.setProperty("agentKey", "AGENTKEY1");
        settings.setProperty("tz", TimeZone.getDefault().getID());
        settings.setProperty("ra_url", "/plus/RegisterAgent");
        settings.setProperty("pis_url", "/plus/PollerInitServlet");
        settings.setProperty("su_url", "/plus/PollerStatusUpdater");
        settings.setProperty("pcr_url", "/plus/PollerConfigReceiver");
        settings.setProperty("report_urls", "/poller/PollerImmediateReportCollector,/poller/PollerFileCollector,"
                + "/poller/PollerFailedReportCollector,/poller/PollerShutdownReportCollector");
        Properties commandLine = new Properties();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                commandLine.setProperty(args[i].substring(2), args[++i]);
            } else {
                commandLine.setProperty("monitors", args[i]);
            }
        }
        if (commandLine.getProperty("config") != null) {
            try (InputStream in = new FileInputStream(commandLine.getProperty("config"))) {
                settings.load(in);
            }
        }
        settings.putAll(commandLine);
        return settings;
    }

    void run() throws Exception {
        SSLContext sslContext = createSslContext();
        outputFolder.mkdirs();
        SSLServerSocket serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(
                Integer.parseInt(settings.getProperty("port")), 50, InetAddress.getByName(settings.getProperty("bind")));
        log("Data-center stand-in listening on https://" + settings.getProperty("bind") + ":" + serverSocket.getLocalPort()
                + ", monitors from " + monitorsFile.getAbsolutePath() + ", reports into " + outputFolder.getAbsolutePath());
        log("Agent trust store: " + new File(settings.getProperty("truststore")).getAbsolutePath()
                + " (password " + settings.getProperty("storepass") + ")");
        ExecutorService connections = Executors.newCachedThreadPool();
        while (true) {
            Socket socket = serverSocket.accept();
            connections.execute(() -> serve(socket));
        }
    }

    /**
     * Makes the key pair with keytool when the keystore is missing, and writes the agent's trust
     * store: the JVM's CA certificates (so the agent still reaches public HTTPS sites) plus this
     * server's certificate.
     */
    private SSLContext createSslContext() throws Exception {
        File keystoreFile = new File(settings.getProperty("keystore"));
        char[] password = settings.getProperty("storepass").toCharArray();
        if (!keystoreFile.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + settings.getProperty("bind"),
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost" + (settings.getProperty("bind").equals("127.0.0.1") ? "" : ",ip:" + settings.getProperty("bind")),
                    "-keystore", keystoreFile.getPath(), "-storetype", "PKCS12",
                    "-storepass", settings.getProperty("storepass"), "-keypass", settings.getProperty("storepass"))
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystoreFile);
            }
            log("Made key pair in " + keystoreFile.getAbsolutePath());
        }
        KeyStore keyStore = KeyStore.getInstance(keystoreFile, password);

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
        Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
        if (certificate == null) {
            throw new IOException("No key entry '" + KEY_ALIAS + "' in " + keystoreFile);
        }
        trustStore.setCertificateEntry("datacenter-standin", certificate);
        try (OutputStream out = new FileOutputStream(settings.getProperty("truststore"))) {
            trustStore.store(out, password);
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            HttpMessage request;
            while ((request = HttpMessage.read(in, out)) != null) {
                boolean close = request.wantsClose();
                handle(request, out, close);
                if (close) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            // idle keep-alive connection
        } catch (Exception e) {
            log("Connection from " + socket.getRemoteSocketAddress() + " ended: " + e);
        }
    }

    private void handle(HttpMessage request, OutputStream out, boolean close) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        int status = 200;
        String reason = "OK";
        byte[] body = new byte[0];
        String path = request.path;
        String note;

        if (matches(path, "ra_url")) {
            headers.put("agentKey", settings.getProperty("agentKey"));
            addTime(headers);
            note = "register: agentKey " + settings.getProperty("agentKey") + " given to custID " + request.queryParameters().get("custID");
        } else if (matches(path, "pis_url")) {
            headers.put("integrateserveragent", "false");
            note = "poller init";
        } else if (matches(path, "su_url")) {
            note = "status";
        } else if (matches(path, "pcr_url")) {
            if (monitorsFile.isFile()) {
                body = Files.readAllBytes(monitorsFile.toPath());
                headers.put("Content-Type", "text/xml; charset=UTF-8");
                addTime(headers);
                note = "config (" + request.queryParameters().get("requestType") + "): sent " + monitorsFile.getName() + " (" + body.length + " bytes)";
            } else {
                status = 500;
                reason = "Internal Server Error";
                note = "config: monitors file " + monitorsFile.getAbsolutePath() + " not found";
            }
        } else if (reportUrls.stream().anyMatch(path::endsWith)) {
            try {
                note = saveReport(request);
                addTime(headers);
            } catch (IOException e) {
                status = 400;
                reason = "Bad Request";
                note = "report not read: " + e.getMessage();
            }
        } else {
            note = "not a stand-in path; " + request.body.length + " body bytes";
        }
        HttpMessage.writeResponse(out, status, reason, headers, body, close);
        log(request.method + " " + path + (request.query.isEmpty() ? "" : "?" + request.query) + " -> " + status + "  [" + note + "]");
    }

    private boolean matches(String path, String setting) {
        return path.endsWith(settings.getProperty(setting));
    }

    private void addTime(Map<String, String> headers) {
        headers.put("currenttime", String.valueOf(System.currentTimeMillis()));
        headers.put("tz", settings.getProperty("tz"));
    }

    /**
     * Writes each entry of the uploaded zip into the output folder and prints one line per report.
     */
    private String saveReport(HttpMessage request) throws IOException {
        MultipartForm form = new MultipartForm(request.headers.get("Content-Type"), request.body);
        byte[] zip = form.files.get("ZIP_FILE");
        if (zip == null) {
            throw new IOException("no ZIP_FILE part (parts: " + form.fields.keySet() + form.files.keySet() + ")");
        }
        String collector = request.path.substring(request.path.lastIndexOf('/') + 1);
        int number = reportCount.incrementAndGet();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        StringBuilder written = new StringBuilder();
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                byte[] xml = in.readAllBytes();
                String entryName = entry.getName().replaceAll("[^A-Za-z0-9._-]", "_");
                File file = new File(outputFolder, stamp + "_" + number + "_" + collector + "_" + entryName + ".xml");
                Files.write(file.toPath(), xml);
                written.append(written.length() == 0 ? "" : ", ").append(file.getPath()).append(" (").append(xml.length).append(" bytes)");
                entries++;
            }
        }
        if (entries == 0) {
            throw new IOException("ZIP_FILE " + form.fileNames.get("ZIP_FILE") + " holds no entry");
        }
        String line = "REPORT #" + number + " " + collector + " from agentUniqueID=" + form.fields.get("agentUniqueID")
                + " dcCount=" + form.fields.get("dcCount") + " -> " + written;
        System.out.println(line);
        return "report #" + number + " saved";
    }

    private static synchronized void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message);
    }
}
