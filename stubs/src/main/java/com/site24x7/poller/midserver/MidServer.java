// Stands in for com.site24x7.poller.midserver.MidServer, the mid server that the agent loads by name
// (MidServerHandler) and that no registry serves. In the product it runs nginx as the proxy through
// which the pollers of a network reach the data center. Here a small HTTP forward proxy takes its
// place, on the mid server port (MID_SERVER_PORT of <eum.home>/conf/resource.config, or "port" of the
// configuration): CONNECT tunnels and absolute-form HTTP requests are relayed; GET
// /local/midserver/info/ answers the mid servers its clients may use (MidServerClient's watcher
// reads it); each relayed request is written as a JSON line (client, bytes_sent, bytes_received,
// request, status) to <eum.home>/nginx/logs/proxy_json-<date>.log, the access log that the agent's
// ClientStatsCollector reads. Requests: DEPLOY and START start it (making nginx/logs), STOP stops
// it and closes the connections it relays, UNDEPLOY stops it and removes nginx/,
// UPDATE_CONFIGURATION, LB_CONFIG and UPGRADE take the configuration given and start it again when
// it runs. Configuration keys: port, host (the address clients are told, 127.0.0.1),
// availableMidServers ([{host, port}], default this one).
// This module cannot see the agent's classes: the MidServerInterface that getInstance() returns is
// built by name, and ClientStatsCollector is started and stopped by name.
package com.site24x7.poller.midserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidServer {

    private static Object instance;

    private final File nginxFolder = new File(System.getProperty("eum.home"), "nginx");
    private final MidServerStats stats = MidServerStats.stats();
    private JSONObject configuration = new JSONObject();
    private ServerSocket listener;
    private ExecutorService connections;
    // the connections being relayed, closed when it stops
    private final Set<Socket> open = new HashSet<>();

    /**
     * The mid server as the agent's MidServerInterface.
     */
    public static synchronized Object getInstance() throws ClassNotFoundException {
        if (instance == null) {
            MidServer midServer = new MidServer();
            Class<?> type = Class.forName("com.calvodex.eum.poller.midserver.MidServerInterface");
            instance = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "handleRequest":
                    midServer.handleRequest(((Enum<?>) args[0]).name(), (JSONObject) args[1]);
                    return null;
                case "getStartUpErrorCode":
                    return Optional.empty();
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "stand-in mid server";
                }
            });
        }
        return instance;
    }

    synchronized void handleRequest(String requestType, JSONObject newConfiguration) throws Exception {
        log(requestType + " " + newConfiguration);
        if (newConfiguration != null) {
            configuration = newConfiguration;
        }
        switch (requestType) {
        case "DEPLOY":
        case "START":
            start();
            break;
        case "STOP":
            stop();
            break;
        case "UNDEPLOY":
            stop();
            if (nginxFolder.exists()) {
                try (Stream<Path> paths = Files.walk(nginxFolder.toPath())) {
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            break;
        default:
            if (listener != null) {
                stop();
                start();
            }
        }
    }

    private void start() throws Exception {
        if (listener != null) {
            return;
        }
        new File(nginxFolder, "logs").mkdirs();
        int port = configuration.has("port") ? configuration.getInt("port") : Integer.parseInt(readResourceConfig().getProperty("MID_SERVER_PORT"));
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        listener = socket;
        connections = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "MidServerStandIn");
            thread.setDaemon(true);
            return thread;
        });
        connections.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    connections.execute(() -> serve(client));
                } catch (IOException closed) {
                    // stopped
                }
            }
        });
        stats.running = true;
        collector("start");
        log("listening on port " + port);
    }

    private void stop() throws Exception {
        if (listener == null) {
            return;
        }
        listener.close();
        connections.shutdownNow();
        synchronized (open) {
            for (Socket socket : open) {
                socket.close();
            }
        }
        listener = null;
        stats.running = false;
        collector("stop");
        log("stopped");
    }

    private Properties readResourceConfig() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("eum.home"), "conf" + File.separator + "resource.config"))) {
            properties.load(in);
        }
        return properties;
    }

    // The agent's ClientStatsCollector tails the access log while the mid server runs
    private static void collector(String action) {
        try {
            Class<?> collector = Class.forName("com.calvodex.eum.poller.midserver.ClientStatsCollector");
            collector.getMethod(action).invoke(collector.getMethod("getInstance").invoke(null));
        } catch (Exception e) {
            log("ClientStatsCollector " + action + " failed: " + e);
        }
    }

    /**
     * One request per connection: the info page, a CONNECT tunnel, or a plain HTTP request relayed
     * with Connection: close. It is counted when it comes and logged when it ends.
     */
    private void serve(Socket client) {
        String request = "";
        int status = 502;
        long[] sent = new long[1];
        long[] received = new long[1];
        track(client, true);
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String head = readHead(in);
            received[0] += head.length();
            request = head.substring(0, head.indexOf("\r\n"));
            stats.count();
            String[] line = request.split(" ");
            if (line[1].startsWith("/local/midserver/info")) {
                status = 200;
                sent[0] += respond(out, 200, "OK", info().toString());
                return;
            }
            boolean tunnel = line[0].equals("CONNECT");
            String authority = tunnel ? line[1] : line[1].replaceFirst("^http://", "").replaceFirst("/.*$", "");
            int colon = authority.lastIndexOf(':');
            String host = colon < 0 ? authority : authority.substring(0, colon);
            int port = colon < 0 ? 80 : Integer.parseInt(authority.substring(colon + 1));
            try (Socket upstream = new Socket(host, port)) {
                track(upstream, true);
                status = 200;
                if (tunnel) {
                    byte[] established = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
                    out.write(established);
                    sent[0] += established.length;
                } else {
                    String path = line[1].replaceFirst("^http://[^/]*", "");
                    String forwarded = (line[0] + " " + (path.isEmpty() ? "/" : path) + " " + line[2] + "\r\n"
                            + head.substring(head.indexOf("\r\n") + 2)).replaceAll("(?im)^(proxy-connection|connection):.*\r\n", "");
                    upstream.getOutputStream().write(forwarded.replaceFirst("\r\n\r\n$", "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread upload = new Thread(() -> received[0] += relay(in, upstream, true));
                upload.start();
                sent[0] += relay(upstream.getInputStream(), c, false);
                // the answer is complete: a request still being read from the client ends here
                c.close();
                upload.join();
                track(upstream, false);
            }
        } catch (Exception e) {
            log("request " + request + " failed: " + e);
        } finally {
            track(client, false);
            if (!request.isEmpty()) {
                accessLog(client, request, status, sent[0], received[0]);
            }
        }
    }

    private void track(Socket socket, boolean opened) {
        synchronized (open) {
            if (opened) {
                open.add(socket);
            } else {
                open.remove(socket);
            }
        }
    }

    private JSONObject info() {
        String host = configuration.optString("host", "127.0.0.1");
        JSONObject primary = new JSONObject().put("host", host).put("port", listener.getLocalPort());
        JSONArray available = configuration.optJSONArray("availableMidServers");
        return new JSONObject().put("protocol", "http").put("primaryMidServer", primary)
                .put("availableMidServers", available != null ? available : new JSONArray().put(primary));
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (!head.toString().endsWith("\r\n\r\n")) {
            if ((b = in.read()) < 0) {
                throw new IOException("connection closed in the request head");
            }
            head.append((char) b);
        }
        return head.toString();
    }

    private static long respond(OutputStream out, int status, String reason, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        byte[] head = ("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        out.write(head);
        out.write(bytes);
        out.flush();
        return head.length + bytes.length;
    }

    /**
     * Copies until the source ends, then ends the output side of the destination; returns the
     * bytes copied.
     */
    private static long relay(InputStream from, Socket to, boolean shutdownOutput) {
        long count = 0;
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = from.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                out.flush();
                count += read;
            }
            if (shutdownOutput) {
                to.shutdownOutput();
            }
        } catch (IOException e) {
            // the other side closed
        }
        return count;
    }

    private synchronized void accessLog(Socket client, String request, int status, long sent, long received) {
        File logs = new File(nginxFolder, "logs");
        if (!logs.isDirectory()) {
            return;
        }
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONObject line = new JSONObject().put("time_local", new Date().toString()).put("client", client.getInetAddress().getHostAddress())
                .put("request", request).put("status", status).put("bytes_sent", sent).put("bytes_received", received);
        try (Writer out = new FileWriter(new File(logs, "proxy_json-" + day + ".log"), StandardCharsets.UTF_8, true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            log("access log not written: " + e);
        }
    }

    static void log(String message) {
        System.out.println("[Mid server stand-in] " + message);
    }
}
