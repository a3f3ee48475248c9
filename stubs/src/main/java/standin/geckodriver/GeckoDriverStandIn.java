// Stands in for geckodriver, Mozilla's WebDriver server for Firefox, which no registry reachable here
// serves. Selenium's FirefoxDriver (GeckoDriverService) starts it as
//   geckodriver --port=N [-b <firefox binary>]
// and waits for the port. It answers the W3C WebDriver routes the real-browser player sends on
// 127.0.0.1:N and hands each one on to Firefox's own Marionette protocol (TCP, frames "len:json",
// request [0,id,"WebDriver:Xxx",{params}], answer [1,id,error,result]). POST /session unpacks the
// base64 profile of moz:firefoxOptions into a fresh folder, adds to its user.js a Marionette port
// (0: Firefox picks a free one and writes it to MarionetteActivePort) and prefs that keep Firefox's own
// background traffic off, and starts the binary headless with --marionette on that profile, so each
// session has its own Firefox; DELETE /session quits it and removes the profile, as does the end of
// this program (Selenium stops it with SIGTERM) or of the program that started it.
// Shipped as home/RealBrowser/<firefox folder>/firefox/geckodriver, a script that runs this class.
package standin.geckodriver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeckoDriverStandIn {

    /** "METHOD path after /session/{sessionId}/" → Marionette command; {name} parts become params. */
    private static final String[][] ROUTES = {
        {"POST url", "WebDriver:Navigate"}, {"GET url", "WebDriver:GetCurrentURL"}, {"GET title", "WebDriver:GetTitle"},
        {"GET window", "WebDriver:GetWindowHandle"}, {"GET window/handles", "WebDriver:GetWindowHandles"},
        {"GET window/rect", "WebDriver:GetWindowRect"}, {"POST window/rect", "WebDriver:SetWindowRect"},
        {"POST timeouts", "WebDriver:SetTimeouts"}, {"POST element", "WebDriver:FindElement"}, {"POST elements", "WebDriver:FindElements"},
        {"POST element/{id}/clear", "WebDriver:ElementClear"}, {"POST element/{id}/value", "WebDriver:ElementSendKeys"},
        {"POST element/{id}/click", "WebDriver:ElementClick"}, {"GET element/{id}/text", "WebDriver:GetElementText"},
        {"POST execute/sync", "WebDriver:ExecuteScript"}, {"POST actions", "WebDriver:PerformActions"},
        {"GET screenshot", "WebDriver:TakeScreenshot"},
        // the player's frame, window and alert functions
        {"POST frame", "WebDriver:SwitchToFrame"}, {"POST window", "WebDriver:SwitchToWindow"}, {"DELETE window", "WebDriver:CloseWindow"},
        {"POST alert/accept", "WebDriver:AcceptAlert"}, {"POST alert/dismiss", "WebDriver:DismissAlert"}, {"GET alert/text", "WebDriver:GetAlertText"},
        // the page-speed collector clears the cookies before it loads the page
        {"DELETE cookie", "WebDriver:DeleteAllCookies"},
    };

    /** Firefox's own traffic (updates, telemetry, remote settings, ...) kept off: the checks reach only their pages. */
    private static final String QUIET_PREFS = String.join("",
            "app.update.auto=false app.update.disabledForTesting=true app.normandy.enabled=false ",
            "app.normandy.api_url= app.shield.optoutstudies.enabled=false toolkit.telemetry.enabled=false ",
            "toolkit.telemetry.unified=false toolkit.telemetry.server= toolkit.telemetry.archive.enabled=false ",
            "datareporting.healthreport.uploadEnabled=false datareporting.policy.dataSubmissionEnabled=false ",
            "services.settings.server=data:,#remote-settings-off/v1 network.captive-portal-service.enabled=false ",
            "network.connectivity-service.enabled=false network.trr.mode=5 network.dns.disablePrefetch=true ",
            "network.prefetch-next=false network.http.speculative-parallel-limit=0 ",
            "browser.safebrowsing.malware.enabled=false browser.safebrowsing.phishing.enabled=false ",
            "browser.safebrowsing.downloads.enabled=false browser.safebrowsing.blockedURIs.enabled=false ",
            "browser.safebrowsing.update.enabled=false extensions.update.enabled=false ",
            "extensions.getAddons.cache.enabled=false extensions.systemAddon.update.enabled=false ",
            "extensions.blocklist.enabled=false browser.search.update=false browser.region.update.enabled=false ",
            "browser.region.network.url= geo.provider.network.url= media.gmp-manager.url= ",
            "media.gmp-manager.updateEnabled=false dom.push.connection.enabled=false dom.push.serverURL= ",
            "security.remote_settings.crlite_filters.enabled=false ",
            "security.remote_settings.intermediates.enabled=false ",
            "browser.newtabpage.activity-stream.feeds.system.topstories=false ",
            "browser.topsites.contile.enabled=false browser.ping-centre.telemetry=false ",
            "datareporting.policy.firstRunURL= browser.shell.checkDefaultBrowser=false marionette.port=0 ").trim();

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static String defaultBinary = "firefox";

    public static void main(String[] args) throws Exception {
        int port = 4444;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--port=")) port = Integer.parseInt(args[i].substring(7));
            else if (args[i].equals("-b")) defaultBinary = args[++i];
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> SESSIONS.values().forEach(Session::quit)));
        // ends, quitting its Firefox, when the program that started it is gone without ending it
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", GeckoDriverStandIn::handle);
        server.start();
        System.err.println("geckodriver stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object value;
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/", 3);
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            Session session = path.length > 1 ? SESSIONS.get(path[1]) : null;
            if (!path[0].equals("session")) {
                throw new WebDriverError("unknown command", method + " " + exchange.getRequestURI());
            } else if (path.length == 1 && method.equals("POST")) {
                value = newSession(body);
            } else if (session == null) {
                throw new WebDriverError("invalid session id", "No such session");
            } else if (path.length == 2 && method.equals("DELETE")) {
                SESSIONS.remove(path[1]);
                session.quit();
                value = JSONObject.NULL;
            } else {
                value = session.route(method, path.length > 2 ? path[2] : "", body);
            }
        } catch (WebDriverError e) {
            status = e.status();
            value = e.json;
        } catch (Exception e) {
            status = 500;
            value = new JSONObject().put("error", "unknown error").put("message", String.valueOf(e)).put("stacktrace", "");
        }
        byte[] out = new JSONObject().put("value", value).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject newSession(JSONObject body) throws Exception {
        JSONObject caps = new JSONObject();
        JSONObject w3c = body.getJSONObject("capabilities");
        JSONArray first = w3c.optJSONArray("firstMatch");
        for (JSONObject part : new JSONObject[] {w3c.optJSONObject("alwaysMatch", new JSONObject()),
                first != null && !first.isEmpty() ? first.getJSONObject(0) : new JSONObject()}) {
            part.keySet().forEach(k -> caps.put(k, part.get(k)));
        }
        JSONObject options = caps.optJSONObject("moz:firefoxOptions", new JSONObject());
        String profile = options.optString("profile", "");
        caps.remove("moz:firefoxOptions");
        Session session = new Session(options.optString("binary", defaultBinary), profile, options);
        try {
            JSONObject created = (JSONObject) session.call("WebDriver:NewSession", caps);
            SESSIONS.put(created.getString("sessionId"), session);
            return created;
        } catch (Exception e) {
            session.quit();
            throw e instanceof WebDriverError ? e : new WebDriverError("session not created", String.valueOf(e));
        }
    }

    /** One Firefox with its own profile folder and Marionette connection. */
    static class Session {
        final Path dir;
        final Process firefox;
        Socket socket;
        InputStream in;
        int nextId;

        Session(String binary, String profile, JSONObject options) throws Exception {
            dir = Files.createTempDirectory("geckodriver-profile");
            if (!profile.isEmpty()) unzip(Base64.getMimeDecoder().decode(profile), dir);
            JSONObject prefs = options.optJSONObject("prefs", new JSONObject());
            for (String pref : QUIET_PREFS.split(" ")) {
                String value = pref.substring(pref.indexOf('=') + 1);
                prefs.put(pref.substring(0, pref.indexOf('=')), value.matches("true|false|-?\\d+") ? JSONObject.stringToValue(value) : value);
            }
            StringBuilder userJs = new StringBuilder("\n");
            prefs.keySet().forEach(k -> userJs.append("user_pref(").append(JSONObject.quote(k)).append(", ")
                    .append(prefs.get(k) instanceof String ? JSONObject.quote(prefs.getString(k)) : prefs.get(k)).append(");\n"));
            Files.writeString(dir.resolve("user.js"), userJs, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            List<String> command = new ArrayList<>(List.of(binary, "--headless", "--marionette", "--no-remote", "-profile", dir.toString()));
            options.optJSONArray("args", new JSONArray()).forEach(a -> command.add(String.valueOf(a)));
            ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            builder.environment().put("MOZ_REMOTE_SETTINGS_DEVTOOLS", "1"); // lets services.settings.server above count
            firefox = builder.start();
            Path portFile = dir.resolve("MarionetteActivePort");
            for (long end = System.currentTimeMillis() + 60000; !Files.exists(portFile) || Files.size(portFile) == 0; Thread.sleep(100)) {
                if (!firefox.isAlive() || System.currentTimeMillis() > end) {
                    throw new WebDriverError("session not created", "Firefox (" + binary + ") did not open Marionette");
                }
            }
            socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(portFile).trim()));
            in = socket.getInputStream();
            read(); // the greeting {"applicationType":"gecko","marionetteProtocol":3}
        }

        Object route(String method, String path, JSONObject body) throws Exception {
            for (String[] route : ROUTES) {
                String[] key = route[0].split(" ", 2);
                List<String> names = new ArrayList<>();
                Matcher m = Pattern.compile("\\{(\\w+)}").matcher(key[1]);
                while (m.find()) names.add(m.group(1));
                Matcher p = Pattern.compile(key[1].replaceAll("\\{\\w+}", "([^/]+)")).matcher(path);
                if (key[0].equals(method) && p.matches()) {
                    for (int i = 0; i < names.size(); i++) body.put(names.get(i), p.group(i + 1));
                    if (route[1].equals("WebDriver:TakeScreenshot")) body.put("full", false);
                    if (route[1].equals("WebDriver:SwitchToFrame") && body.opt("id") instanceof JSONObject) {
                        JSONObject ref = body.getJSONObject("id");
                        body.put("element", ref.get(ref.keys().next())).remove("id");
                    }
                    return call(route[1], body);
                }
            }
            throw new WebDriverError("unknown command", method + " " + path);
        }

        /** Sends one command and returns its result: the "value" member when that is all it holds. */
        synchronized Object call(String command, JSONObject params) throws Exception {
            byte[] frame = new JSONArray().put(0).put(++nextId).put(command).put(params).toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write((frame.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.write(frame);
            out.flush();
            JSONArray answer;
            do {
                answer = new JSONArray(read());
            } while (answer.getInt(1) != nextId);
            if (!answer.isNull(2)) throw new WebDriverError(answer.getJSONObject(2));
            Object result = answer.opt(3);
            if (result instanceof JSONObject && ((JSONObject) result).length() == 1 && ((JSONObject) result).has("value")) {
                return ((JSONObject) result).get("value");
            }
            return result == null ? JSONObject.NULL : result;
        }

        String read() throws IOException {
            int length = 0;
            for (int c = in.read(); c != ':'; c = in.read()) {
                if (c < 0) throw new IOException("Marionette connection closed");
                length = length * 10 + (c - '0');
            }
            return new String(in.readNBytes(length), StandardCharsets.UTF_8);
        }

        void quit() {
            try {
                if (socket != null && firefox.isAlive()) call("Marionette:Quit", new JSONObject().put("flags", new JSONArray().put("eForceQuit")));
            } catch (Exception e) {
                // Firefox is stopped below
            }
            try {
                if (socket != null) socket.close();
                if (firefox != null && !firefox.waitFor(10, TimeUnit.SECONDS)) {
                    firefox.descendants().forEach(ProcessHandle::destroyForcibly);
                    firefox.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
                }
                try (Stream<Path> files = Files.walk(dir)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            } catch (Exception e) {
                System.err.println("geckodriver stand-in: " + e);
            }
        }
    }

    static void unzip(byte[] zip, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zin, target);
                }
            }
        }
    }

    /** A WebDriver error as Marionette names it, with the HTTP status the W3C spec gives it. */
    static class WebDriverError extends Exception {
        final JSONObject json;

        WebDriverError(JSONObject json) {
            super(json.optString("message"));
            this.json = json;
        }

        WebDriverError(String error, String message) {
            this(new JSONObject().put("error", error).put("message", message).put("stacktrace", ""));
        }

        int status() {
            String error = json.optString("error");
            if (error.startsWith("no such") || error.equals("stale element reference") || error.equals("invalid session id")
                    || error.equals("unknown command") || error.equals("detached shadow root")) {
                return 404;
            }
            if (error.startsWith("invalid") || error.startsWith("element ") || error.equals("insecure certificate")) {
                return 400;
            }
            return 500;
        }
    }
}
