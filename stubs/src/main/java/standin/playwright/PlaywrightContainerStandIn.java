// Stands in for the program of the Playwright browser container ("playwright-server"), which needs a
// docker engine and the image, neither of which can be had here. site24x7scripts/openPlaywrightContainer.sh
// starts it on this machine, in the background, for websitedefacement.PlaywrightContainerManager:
//   PlaywrightContainerStandIn <port> <agent pid>      (eum.home from -Deum.home)
// It listens on ws://127.0.0.1:<port>/ and answers each JSON text message (DefacementContainerClient)
// with one JSON text reply, running for it the node scripts that the local routes run, with their
// arguments, through the same shell scripts:
//   LIGHTHOUSE         (the monitor's config entries) screenshot/lighthouse.mjs writes
//                      RealBrowser/Json/lighthouse_<mid>_<locid>_<ct>.<output>; reply {"lighthouseFilname": path}
//   WEBSITEDEFACEMENT  (responseDir, mid, locationId, ct, links[]) WebsiteDefacement/PuppeteerExecute.js per
//                      link writes <responseDir><mid>_<linkid>_<locationId>_<ct>.html/.txt/.json/.png;
//                      reply {succeeded, failed, total, durationMs, links[]}
//   HEADERSCAN         (url, fileName, username, password) HeaderScan/headerScanExecutor.js writes fileName
// It logs the type and monitor of each request, never the spec (it carries passwords and keys), and
// ends when the agent that started it has ended.
package standin.playwright;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlaywrightContainerStandIn extends WebSocketServer {

    private static final Set<String> REPORT_TYPES = Set.of("json", "html", "csv", "xlsx", "audit", "domhtml", "console");

    private final String home = System.getProperty("eum.home");
    private final String propsFile = home + "/conf/defacement.properties";

    public PlaywrightContainerStandIn(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setConnectionLostTimeout(0);
    }

    public static void main(String[] args) throws Exception {
        Optional<ProcessHandle> agent = ProcessHandle.of(Long.parseLong(args[1]));
        if (agent.isEmpty()) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy)));
        new PlaywrightContainerStandIn(Integer.parseInt(args[0])).start();
        agent.get().onExit().join();
        log("the agent (pid " + args[1] + ") has ended");
        System.exit(0);
    }

    @Override
    public void onStart() {
        log("listening on ws://" + getAddress().getHostString() + ":" + getPort() + "/");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        log("error: " + e);
        if (conn == null) {
            System.exit(1); // the server could not start (port taken)
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        new Thread(() -> {
            String reply;
            try {
                reply = handle(new JSONObject(message)).toString();
            } catch (Exception e) {
                log("request failed: " + e);
                reply = new JSONObject().put("errorCode", "REQUEST_FAILED").put("errorMessage", String.valueOf(e.getMessage())).toString();
            }
            if (conn.isOpen()) {
                conn.send(reply);
            }
        }).start();
    }

    private JSONObject handle(JSONObject spec) throws Exception {
        String mt = spec.optString("mt");
        long start = System.currentTimeMillis();
        JSONObject reply = mt.equals("LIGHTHOUSE") ? lighthouse(spec) : mt.equals("WEBSITEDEFACEMENT") ? defacement(spec)
                : mt.equals("HEADERSCAN") ? headerScan(spec) : new JSONObject().put("errorCode", "UNKNOWN_MT");
        log(mt + " of monitor " + spec.optString("mid", spec.optString("monitorid")) + " in " + (System.currentTimeMillis() - start) + " ms: "
                + (reply.has("links") ? reply.getInt("succeeded") + "/" + reply.getInt("total") + " links" : reply.keySet()));
        return reply;
    }

    // the arguments LightHouseDataCollector passes to lighthouse.mjs on its local route
    private JSONObject lighthouse(JSONObject spec) throws Exception {
        String mid = spec.optString("mid"), ct = spec.optString("ct"), output = spec.optString("output", "json").trim();
        String device = spec.optString("device", "desktop");
        File profiles = new File(home, "screenshot/lighthouse");
        File report = new File(home, "RealBrowser/Json/lighthouse_" + mid + "_" + spec.optString("locid") + "_" + ct + "."
                + (REPORT_TYPES.contains(output) ? output : "json"));
        List<String> command = new ArrayList<>(Arrays.asList("/bin/bash", home + "/site24x7scripts/lighthouse.sh", home + "/screenshot/lighthouse.mjs",
                "--launchtimeout", String.valueOf(spec.optInt("timeout", 30) * 1000), "--locId", spec.optString("locid"), "--mid", mid,
                "--ct", ct, "--locale", spec.optString("locale", "en-US"), "--url", spec.optString("a"), "--timeout", "30",
                "--scrshtpath", profiles + "/", "--headernames", spec.optString("hn"), "--headervalues", spec.optString("hv"),
                "--useragent", spec.optString("ua"), "--ignoretrust", String.valueOf(!spec.optString("ignoreTrust").equals("false")),
                "--device", device, "--loglevel", spec.optString("loglevel", "error")));
        String[][] options = {{"--only-categories", "category"}, {"--skip-audits", "skipAudits"}, {"--blocked-url-patterns", "blockDomains"},
                {"--only-audits", "onlyAudits"}};
        for (String[] option : options) {
            if (!spec.optString(option[1]).trim().isEmpty()) {
                command.addAll(Arrays.asList(option[0], spec.optString(option[1]).trim()));
            }
        }
        command.addAll(Arrays.asList("--output", output, "--output-path", report.getPath(),
                "--resolution", device.equals("mobile") ? "390,844" : spec.optString("resolution", "1024,768")));
        if (!spec.optString("un").isEmpty()) {
            command.addAll(Arrays.asList("--user", spec.optString("un"), "--pass", spec.optString("ps")));
        }
        run(spec.optInt("t", 440) * 1000L, command);
        File profile = new File(profiles, "ligthouse_" + mid + "_" + ct);
        if (profile.exists()) {
            try (var files = Files.walk(profile.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        return report.length() > 0 ? new JSONObject().put("lighthouseFilname", report.getAbsolutePath())
                : new JSONObject().put("errorCode", "LIGHTHOUSE_FAILED");
    }

    // one PuppeteerExecute.js run per link, with the arguments of WebpageDefacementDataCollector's local route
    private JSONObject defacement(JSONObject spec) throws Exception {
        long start = System.currentTimeMillis();
        JSONArray links = spec.optJSONArray("links", new JSONArray()), results = new JSONArray();
        int succeeded = 0;
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            String linkid = link.optString("linkid");
            // the links may carry the ct of an earlier run: the chunk's own is at the top
            String base = spec.optString("responseDir") + spec.optString("mid") + "_" + linkid + "_" + spec.optString("locationId") + "_" + spec.optString("ct");
            boolean done = run(spec.optLong("timeout", 45000) + 15000, Arrays.asList("/bin/bash", home + "/site24x7scripts/executePuppeteer.sh",
                    home + "/WebsiteDefacement/PuppeteerExecute.js", nodePath(), propsFile, link.optString("a"), base, spec.optString("timeout", "45000"),
                    link.optString("un").trim(), link.optString("ps").trim(), spec.optString("isSiteScan", "false"), spec.optString("ignoredDomains"),
                    "", "", "", "", linkid, Thread.currentThread().getName())) && new File(base + ".html").length() > 0;
            JSONObject result = new JSONObject().put("linkid", linkid).put("success", done);
            results.put(done ? result : result.put("errorName", "PAGE_LOAD").put("errorMessage", "no page rendered"));
            succeeded += done ? 1 : 0;
        }
        return new JSONObject().put("succeeded", succeeded).put("failed", links.length() - succeeded).put("total", links.length())
                .put("durationMs", System.currentTimeMillis() - start).put("links", results);
    }

    // headerScanExecutor.js with the arguments of HeaderScanDataCollector's local route
    private JSONObject headerScan(JSONObject spec) throws Exception {
        boolean done = run(spec.optLong("timeout", 30000) + 15000, Arrays.asList("/bin/bash", home + "/site24x7scripts/executePuppeteer.sh",
                home + "/HeaderScan/headerScanExecutor.js", nodePath(), propsFile, spec.optString("url"), spec.optString("fileName"),
                spec.optString("timeout", "30000"), spec.optString("username"), spec.optString("password"), spec.optString("monitorid"),
                Thread.currentThread().getName())) && new File(spec.optString("fileName")).length() > 0;
        return new JSONObject().put("success", done).put("fileName", spec.optString("fileName"));
    }

    // defacement.node.path, as on the local routes; none: executePuppeteer.sh takes npm's global folder
    private String nodePath() {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(propsFile)) {
            props.load(in);
        } catch (Exception e) {
            return "";
        }
        return props.getProperty("defacement.node.path", "");
    }

    // the scripts' output goes to this program's log; as the agent's executor does, an empty argument is passed as ""
    private static boolean run(long timeoutMs, List<String> command) throws Exception {
        List<String> args = new ArrayList<>();
        command.forEach(arg -> args.add(arg.isEmpty() ? "\"\"" : arg));
        Process process = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            return false;
        }
        return process.exitValue() == 0;
    }

    private static void log(String message) {
        System.out.println(LocalTime.now() + " " + message);
    }
}
