// Stands in for the monitoring service's data center, a host that can't be had here: a small HTTPS
// server on loopback that answers an on-premise poller the way its code expects.
//   register (ra_url)        200 with headers agentKey, currenttime, tz
//   poller init (pis_url)    200 with header integrateserveragent: false
//   status (su_url)          200; the commands queued in the commands folder (files *.json, each one
//                            JSON object or an array of them) are taken, oldest name first, and
//                            sent with header CONSOLIDATED_REQUESTS: true (AGENT_REQUEST_ID and
//                            AGENT_KEY, strings, are added where missing)
//   command results (dah_url) one RESULT line per posted result; uploaded files (logs) are
//                            written into the output folder; a host discovered (HOST_DISCOVERY,
//                            responsecode 1) gets a new monitor id in header agentKey
//   downloads (dr_url)       the package for the request's download type (t, or the plugin flag
//                            it sets: rbmpollerupgrade, networkpollerupgrade, ...) is the file
//                            <downloads>/<type>.zip, or the folder <downloads>/<type> zipped at
//                            the request: 200 with headers headerurl (/downloads/<type>.zip on
//                            this server) and checksumurl (the same with .sha256, the file's
//                            SHA-256 in hex, or the content of <downloads>/<type>.zip.sha256 where
//                            that file is there); with no package, header rbm_status: -1
//   browser script (rbm_url) 200, body = <monitor id>.py (form field key) from the folder
//                            rbm_scripts (default: the monitors file's folder), headers the lines
//                            "name: value" of <monitor id>.headers beside it; 404 when there is none
//   config (pcr_url)         200, body = the monitors XML file named on the command line (read
//                            again on each request; for a mid server, its JSON configuration),
//                            headers currenttime, tz
//   report uploads           the multipart ZIP_FILE part is unzipped and each XML entry is written,
//                            as the agent sent it, into the output folder; one line is printed
//                            per report; with fail_reports n the next n uploads are answered 503
//                            and not kept (the agent's HTTP client repeats a 503 once, after a
//                            second, so 2 makes the agent keep one report for its failed-report
//                            sender)
//   file store (dfs_url)     each uploaded file part (screenshots, Lighthouse reports, pages) and
//                            a CONTENT field (an RCA) is written into the output folder, one FILE
//                            line per file, and answered with the <DFSR dfsbid dfsfp> the agent
//                            keeps as its reference
//   defacement reference     (deface_url) 200, body = the first page (.html) stored in the file
//                            store for the monitor and link of header Site24x7-Custom
//                            (<mid>-<linkid>-<ct>); 404 when there is none
//   network ids (ids_url)    200, body = the file network_ids ({"devices":{ip: id},
//                            "interfaces":{name: id}}); 404 without it
//   anything else            logged with its form fields or body (plugin status, third-party
//                            results), 200
// Usage: DataCenterStandIn <monitors.xml> [--name value ...]; names (also read from a properties
// file given with --config): port (8443), bind (127.0.0.1), out (received-reports), keystore
// (datacenter-keystore.p12, made with the JDK's keytool when missing), truststore
// (datacenter-truststore.p12, written at each start: the JVM's CA certificates plus this server's
// certificate, for the agent's -Djavax.net.ssl.trustStore), storepass (changeit), agentKey
// (AGENTKEY1), tz (this JVM's time zone id), commands (commands), downloads (downloads),
// fail_reports (0), network_ids (file), the paths ra_url, pis_url, su_url, pcr_url, dr_url, dah_url, dfs_url, rbm_url,
// deface_url, ids_url, rbm_scripts (folder), and report_urls (comma-separated). The trust store is
// written once the server listens.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCenterStandIn {

    private static final String KEY_ALIAS = "datacenter";
    // the download recorder's plugin flags; a package is looked up under the flag's name
    private static final String[] DOWNLOAD_FLAGS = { "networkpollerupgrade", "networkopmupgrade", "rbmpollerupgrade",
            "rbmmoduleupgrade", "rbmmodulestatus", "getProbeDetails" };

    private final Properties settings;
    private final File monitorsFile;
    private final File outputFolder;
    private final List<String> reportUrls;
    private final File commandsFolder;
    private final File downloadsFolder;
    private final AtomicInteger reportCount = new AtomicInteger();
    private final AtomicInteger failReports;
    private final AtomicInteger requestIds = new AtomicInteger();
    private final AtomicInteger fileCount = new AtomicInteger();
    private Certificate certificate;

    DataCenterStandIn(Properties settings) {
        this.settings = settings;
        this.monitorsFile = new File(settings.getProperty("monitors"));
        this.outputFolder = new File(settings.getProperty("out"));
        this.reportUrls = Arrays.asList(settings.getProperty("report_urls").split("\\s*,\\s*"));
        this.commandsFolder = new File(settings.getProperty("commands"));
        this.downloadsFolder = new File(settings.getProperty("downloads"));
        this.failReports = new AtomicInteger(Integer.parseInt(settings.getProperty("fail_reports")));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = readSettings(args);
        if (settings.getProperty("monitors") == null) {
            System.err.println("Usage: DataCenterStandIn <monitors.xml> [--config file] [--port 8443] [--bind 127.0.0.1] [--out dir]"
                    + " [--keystore file] [--truststore file] [--storepass pass] [--agentKey key] [--tz zone]"
                    + " [--commands dir] [--downloads dir] [--fail_reports n]"
                    + " [--ra_url path] [--pis_url path] [--su_url path] [--pcr_url path] [--dr_url path] [--dah_url path] [--report_urls paths]");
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
        settings.setProperty("dah_url", "/plus/DataAgentHandlerServlet");
        settings.setProperty("dr_url", "/login/downloadRecorder.do");
        settings.setProperty("rbm_url", "/app/getRealBrowserScript");
        settings.setProperty("dfs_url", "/app/receivemultipartdata");
        settings.setProperty("deface_url", "/app/getDefacementReferenceFile");
        settings.setProperty("ids_url", "/plus/NetworkDataSender");
        settings.setProperty("commands", "commands");
        settings.setProperty("downloads", "downloads");
        settings.setProperty("fail_reports", "0");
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
        commandsFolder.mkdirs();
        SSLServerSocket serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(
                Integer.parseInt(settings.getProperty("port")), 50, InetAddress.getByName(settings.getProperty("bind")));
        writeTrustStore();
        log("Data-center stand-in listening on https://" + settings.getProperty("bind") + ":" + serverSocket.getLocalPort()
                + ", monitors from " + monitorsFile.getAbsolutePath() + ", reports into " + outputFolder.getAbsolutePath());
        log("Agent trust store: " + new File(settings.getProperty("truststore")).getAbsolutePath()
                + " (password " + settings.getProperty("storepass") + "); commands from " + commandsFolder.getAbsolutePath());
        ExecutorService connections = Executors.newCachedThreadPool();
        while (true) {
            Socket socket = serverSocket.accept();
            connections.execute(() -> serve(socket));
        }
    }

    /**
     * Makes the key pair with keytool when the keystore is missing.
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
        certificate = keyStore.getCertificate(KEY_ALIAS);
        if (certificate == null) {
            throw new IOException("No key entry '" + KEY_ALIAS + "' in " + keystoreFile);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Writes the agent's trust store: the JVM's CA certificates (so the agent still reaches public
     * HTTPS sites) plus this server's certificate. It appears complete, in one move.
     */
    private void writeTrustStore() throws Exception {
        char[] password = settings.getProperty("storepass").toCharArray();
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
        trustStore.setCertificateEntry("datacenter-standin", certificate);
        File trustStoreFile = new File(settings.getProperty("truststore"));
        File written = new File(trustStoreFile.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(written)) {
            trustStore.store(out, password);
        }
        Files.move(written.toPath(), trustStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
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
            JSONArray commands = takeCommands();
            note = "status";
            if (commands.length() > 0) {
                headers.put("CONSOLIDATED_REQUESTS", "true");
                headers.put("Content-Type", "application/json");
                body = commands.toString().getBytes(StandardCharsets.UTF_8);
                note = "status: sent " + commands;
            }
        } else if (matches(path, "dr_url")) {
            note = offerDownload(request, headers);
        } else if (request.method.equals("GET") && path.startsWith("/downloads/")) {
            File file = new File(downloadsFolder, path.substring(path.lastIndexOf('/') + 1));
            File checksummed = new File(file.getPath().replaceFirst("\\.sha256$", ""));
            if (file.isFile() && !file.getName().startsWith(".")) {
                body = Files.readAllBytes(file.toPath());
            } else if (!file.equals(checksummed) && checksummed.isFile()) {
                body = sha256(checksummed).getBytes(StandardCharsets.US_ASCII);
            } else {
                status = 404;
                reason = "Not Found";
            }
            note = status == 200 ? "sent " + body.length + " bytes" : "no such download";
        } else if (matches(path, "rbm_url")) {
            File script = new File(settings.getProperty("rbm_scripts", monitorsFile.getAbsoluteFile().getParent()), request.formParameters().get("key") + ".py");
            File scriptHeaders = new File(script.getPath().replaceFirst("\\.py$", ".headers"));
            if (script.isFile()) {
                body = Files.readAllBytes(script.toPath());
                for (String line : scriptHeaders.isFile() ? Files.readAllLines(scriptHeaders.toPath()) : List.<String>of()) {
                    String[] header = line.split(":", 2);
                    if (header.length == 2) {
                        headers.put(header[0].trim(), header[1].trim());
                    }
                }
                note = "browser script: sent " + script.getName() + " " + headers;
            } else {
                status = 404;
                reason = "Not Found";
                note = "browser script: no " + script.getAbsolutePath();
            }
        } else if (matches(path, "dah_url")) {
            note = saveResult(request, headers);
        } else if (matches(path, "deface_url")) {
            // the reference stays the first page stored: reports don't change the monitors file
            String[] custom = request.headers.getOrDefault("Site24x7-Custom", "").split("-");
            Pattern stored = Pattern.compile("\\d{8}-\\d{6}-\\d{3}_dfs\\d+_" + Pattern.quote(custom[0] + "_" + (custom.length > 1 ? custom[1] : "") + "_") + ".*\\.html");
            File[] pages = outputFolder.listFiles((dir, name) -> stored.matcher(name).matches());
            if (pages != null && pages.length > 0) {
                Arrays.sort(pages);
                body = Files.readAllBytes(pages[0].toPath());
                note = "defacement reference: sent " + pages[0].getName();
            } else {
                status = 404;
                reason = "Not Found";
                note = "defacement reference: none stored for " + request.headers.get("Site24x7-Custom");
            }
        } else if (matches(path, "ids_url")) {
            File ids = new File(settings.getProperty("network_ids", ""));
            if (ids.isFile()) {
                body = Files.readAllBytes(ids.toPath());
                headers.put("Content-Type", "application/json");
                note = "network ids: sent " + ids.getPath();
            } else {
                status = 404;
                reason = "Not Found";
                note = "network ids: no network_ids file";
            }
        } else if (matches(path, "dfs_url")) {
            body = saveFiles(request).getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", "text/xml; charset=UTF-8");
            note = "file store";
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
        } else if (reportUrls.stream().anyMatch(path::endsWith) && failReports.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            status = 503;
            reason = "Service Unavailable";
            note = "report not taken (fail_reports)";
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
            String contentType = request.headers.getOrDefault("Content-Type", "");
            note = "not a stand-in path; " + (contentType.startsWith("application/x-www-form-urlencoded") ? "posted " + request.formParameters()
                    : request.body.length == 0 || contentType.startsWith("multipart/") ? request.body.length + " body bytes"
                    : "posted " + new String(request.body, StandardCharsets.UTF_8));
        }
        HttpMessage.writeResponse(out, status, reason, headers, body, close);
        log(request.method + " " + path + (request.query.isEmpty() ? "" : "?" + request.query) + " -> " + status + "  [" + note + "]");
    }

    private boolean matches(String path, String setting) {
        return path.endsWith(settings.getProperty(setting));
    }

    /**
     * The download recorder: the package for the request's download type, or rbm_status -1 when
     * there is none.
     */
    private String offerDownload(HttpMessage request, Map<String, String> headers) throws IOException {
        Map<String, String> query = request.queryParameters();
        String type = query.get("t");
        for (String flag : DOWNLOAD_FLAGS) {
            if ("true".equals(query.get(flag))) {
                type = flag;
            }
        }
        File folder = new File(downloadsFolder, String.valueOf(type));
        File zip = new File(downloadsFolder, type + ".zip");
        if (folder.isDirectory()) {
            zipFolder(folder, zip);
        }
        if (!zip.isFile()) {
            headers.put("rbm_status", "-1");
            return "download (" + type + "): nothing to download";
        }
        String url = "https://" + request.headers.get("Host") + "/downloads/" + zip.getName();
        headers.put("headerurl", url);
        headers.put("checksumurl", url + ".sha256");
        return "download (" + type + "): " + url + " (" + zip.length() + " bytes)";
    }

    /**
     * Zips the folder's tree, a folder entry before the files in it, names relative to the folder.
     */
    private static void zipFolder(File folder, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                String name = folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                if (name.isEmpty()) {
                    continue;
                }
                boolean isFolder = Files.isDirectory(path);
                out.putNextEntry(new ZipEntry(isFolder ? name + "/" : name));
                if (!isFolder) {
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
    }

    private static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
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

    /**
     * Takes the queued commands: the *.json files of the commands folder, oldest name first; each
     * file is deleted once read.
     */
    private synchronized JSONArray takeCommands() {
        JSONArray commands = new JSONArray();
        File[] files = commandsFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return commands;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                JSONArray entries = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject command = entries.getJSONObject(i);
                    if (!command.has("AGENT_REQUEST_ID")) {
                        command.put("AGENT_REQUEST_ID", String.valueOf(requestIds.incrementAndGet()));
                    }
                    if (!command.has("AGENT_KEY")) {
                        command.put("AGENT_KEY", settings.getProperty("agentKey"));
                    }
                    commands.put(command);
                }
            } catch (Exception e) {
                log("command file " + file + " not read: " + e.getMessage());
            }
            file.delete();
        }
        return commands;
    }

    /**
     * Writes the file parts of an upload (and a CONTENT field, as an RCA sends it) into the
     * output folder and answers with the stored name.
     */
    private String saveFiles(HttpMessage request) throws IOException {
        MultipartForm form = new MultipartForm(request.headers.get("Content-Type"), request.body);
        if (form.fields.containsKey("CONTENT")) {
            form.files.put("CONTENT", form.fields.get("CONTENT").getBytes(StandardCharsets.UTF_8));
            form.fileNames.put("CONTENT", "CONTENT");
        }
        int number = fileCount.incrementAndGet();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        String stored = "";
        for (Map.Entry<String, byte[]> part : form.files.entrySet()) {
            String fileName = String.valueOf(form.fileNames.get(part.getKey())).replaceAll("[^A-Za-z0-9._-]", "_");
            File file = new File(outputFolder, stamp + "_dfs" + number + "_" + fileName);
            Files.write(file.toPath(), part.getValue());
            stored = file.getName();
            System.out.println("FILE #" + number + " " + part.getKey() + " of monitor " + form.fields.get("MONITORID") + " (" + form.fields.get("mType")
                    + ") -> " + file.getPath() + " (" + part.getValue().length + " bytes)");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DFSR mid=\"" + form.fields.get("MONITORID") + "\" dfsbid=\"" + number + "\" dfsfp=\"" + stored + "\">\n</DFSR>";
    }

    /**
     * Prints a posted command result as one RESULT line; the files of a multipart post (log
     * uploads) go into the output folder. A discovered host gets the id of its new monitor.
     */
    private String saveResult(HttpMessage request, Map<String, String> headers) throws IOException {
        String contentType = request.headers.getOrDefault("Content-Type", "");
        Map<String, String> fields;
        StringBuilder files = new StringBuilder();
        if (!contentType.toLowerCase().startsWith("multipart/")) {
            fields = request.formParameters();
        } else {
            MultipartForm form = new MultipartForm(contentType, request.body);
            fields = form.fields;
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
            for (Map.Entry<String, byte[]> part : form.files.entrySet()) {
                String fileName = String.valueOf(form.fileNames.get(part.getKey())).replaceAll("[^A-Za-z0-9._-]", "_");
                File file = new File(outputFolder, stamp + "_" + part.getKey() + "_" + fileName);
                Files.write(file.toPath(), part.getValue());
                files.append(" -> ").append(file.getPath()).append(" (").append(part.getValue().length).append(" bytes)");
            }
        }
        System.out.println("RESULT " + fields + files);
        if ("HOST_DISCOVERY".equals(fields.get("REQUEST_TYPE")) && "1".equals(fields.get("responsecode"))) {
            headers.put("agentKey", String.valueOf(System.currentTimeMillis()));
            return "command result; new monitor agentKey " + headers.get("agentKey");
        }
        return "command result";
    }

    private static synchronized void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message);
    }
}
