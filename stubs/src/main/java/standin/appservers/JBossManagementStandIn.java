// Stands in for a JBoss AS 7 / WildFly server, which can't be had here: its HTTP management API
// (/management) on loopback, as a standalone server, behind Basic login with the user and password
// given at the start (a wrong one gets 401 with the "401 - Unauthorized" page).
//   GET /management[/type/name...]?operation=attribute&name=a   the attribute's JSON value
//   GET /management[/type/name...][?read-resource...]           the resource's attributes, and
//                                   its children as {type: {name: null}}
//   an unknown resource or attribute: 500 {"outcome":"failed","failure-description":..}
// The resources are this JVM's own: its platform MBeans (memory, memory pools, threads, class
// loading, operating system), its host name, and the listener that serves this API
// (subsystem undertow, server default-server, http-listener default), whose request, error, time
// and byte counters count the requests served so far. It has no data sources, messaging,
// transactions or deployments.
// Usage: JBossManagementStandIn <user> <password> [--port n]   (port 0, the default: any free)
package standin.appservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class JBossManagementStandIn {

    private final HttpServer server;
    private final String authorization;
    private final AtomicLong requests = new AtomicLong(), errors = new AtomicLong(), processingTime = new AtomicLong(),
            maxProcessingTime = new AtomicLong(), bytesSent = new AtomicLong(), bytesReceived = new AtomicLong();

    public JBossManagementStandIn(String user, String password, int port) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/management", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: JBossManagementStandIn <user> <password> [--port n]");
            System.exit(2);
        }
        int port = args.length > 3 && args[2].equals("--port") ? Integer.parseInt(args[3]) : 0;
        JBossManagementStandIn standIn = new JBossManagementStandIn(args[0], args[1], port);
        System.out.println("JBoss management stand-in listening on http://127.0.0.1:" + standIn.getPort() + "/management");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        bytesReceived.addAndGet(exchange.getRequestBody().readAllBytes().length);
        int status = 200;
        String body;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ManagementRealm\"");
            body = "<html><head><title>Error</title></head><body>401 - Unauthorized</body></html>";
        } else {
            String[] path = exchange.getRequestURI().getPath().substring("/management".length()).split("/");
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            Node node = model();
            for (int i = 1; node != null && i + 1 < path.length; i += 2) {
                node = node.children.getOrDefault(path[i], Map.of()).get(path[i + 1]);
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : query.split("&")) {
                params.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
            }
            Object answer = node == null ? null
                    : "attribute".equals(params.get("operation")) ? node.attributes.opt(params.get("name")) : node.resource();
            if (answer == null) {
                status = 500;
                answer = new JSONObject().put("outcome", "failed").put("rolled-back", true)
                        .put("failure-description", "Not found: " + exchange.getRequestURI().getPath() + " " + query);
                errors.incrementAndGet();
            }
            body = answer instanceof String ? JSONObject.quote((String) answer) : answer.toString();
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        long time = System.currentTimeMillis() - start;
        requests.incrementAndGet();
        processingTime.addAndGet(time);
        maxProcessingTime.accumulateAndGet(time, Math::max);
        bytesSent.addAndGet(bytes.length);
    }

    /**
     * The resource tree as it stands now.
     */
    private Node model() throws IOException {
        Node root = new Node().attr("launch-type", "STANDALONE").attr("process-type", "Server").attr("running-mode", "NORMAL")
                .attr("server-state", "running").attr("suspend-state", "RUNNING").attr("name", InetAddress.getLocalHost().getHostName())
                .attr("product-name", "WildFly management stand-in").attr("product-version", "1.0").attr("release-codename", "stand-in");
        Node platform = root.child("core-service", "platform-mbean");
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        platform.child("type", "memory").attr("heap-memory-usage", usage(memory.getHeapMemoryUsage()))
                .attr("non-heap-memory-usage", usage(memory.getNonHeapMemoryUsage()))
                .attr("object-pending-finalization-count", memory.getObjectPendingFinalizationCount());
        Node pools = platform.child("type", "memory-pool");
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            pools.child("name", pool.getName()).attr("usage", usage(pool.getUsage()));
        }
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        platform.child("type", "threading").attr("thread-count", threads.getThreadCount()).attr("peak-thread-count", threads.getPeakThreadCount())
                .attr("daemon-thread-count", threads.getDaemonThreadCount()).attr("total-started-thread-count", threads.getTotalStartedThreadCount());
        ClassLoadingMXBean classes = ManagementFactory.getClassLoadingMXBean();
        platform.child("type", "class-loading").attr("loaded-class-count", classes.getLoadedClassCount())
                .attr("total-loaded-class-count", classes.getTotalLoadedClassCount()).attr("unloaded-class-count", classes.getUnloadedClassCount());
        platform.child("type", "operating-system").attr("name", System.getProperty("os.name"))
                .attr("available-processors", Runtime.getRuntime().availableProcessors());
        root.child("core-service", "server-environment").attr("host-name", InetAddress.getLocalHost().getHostName());
        root.child("socket-binding-group", "standard-sockets").child("socket-binding", "http").attr("port", getPort()).attr("bound-port", getPort());
        root.child("subsystem", "undertow").child("server", "default-server").child("http-listener", "default")
                .attr("request-count", requests.get()).attr("error-count", errors.get()).attr("processing-time", processingTime.get())
                .attr("max-processing-time", maxProcessingTime.get()).attr("bytes-sent", bytesSent.get()).attr("bytes-received", bytesReceived.get());
        return root;
    }

    private static JSONObject usage(MemoryUsage usage) {
        return new JSONObject().put("init", usage.getInit()).put("used", usage.getUsed()).put("committed", usage.getCommitted()).put("max", usage.getMax());
    }

    private static final class Node {
        final JSONObject attributes = new JSONObject();
        final Map<String, Map<String, Node>> children = new LinkedHashMap<>();

        Node attr(String name, Object value) {
            attributes.put(name, value);
            return this;
        }

        Node child(String type, String name) {
            return children.computeIfAbsent(type, t -> new LinkedHashMap<>()).computeIfAbsent(name, n -> new Node());
        }

        JSONObject resource() {
            JSONObject resource = new JSONObject(attributes.toMap());
            children.forEach((type, named) -> {
                JSONObject names = new JSONObject();
                named.keySet().forEach(name -> names.put(name, JSONObject.NULL));
                resource.put(type, names);
            });
            return resource;
        }
    }
}
