// Stands in for the network-management server that the agent's network plugin drives, a product
// that can't be had here: its installation folder (the agent's <eum.home>/<OPM.homeDir>) and its
// REST API on loopback HTTP.
//   folder      conf/Ports.properties (WEBSERVER_PORT = this server's port) and the scripts the agent
//               runs: bin/StartOpManagerServer.sh prints the line the agent waits for; this server
//               has no database and is already running, so bin/ShutDownOpManager.sh,
//               bin/startPgSQL.sh, bin/stopPgSQL.sh and pgsql/scripts/initDB.sh have nothing to do
//               and bin/backup/RestoreDB.sh only takes the answer to its prompt;
//               bin/backup/BackupDB.sh zips the data file into backup/ (the folder the agent
//               uploads the newest backup from)
//   GET /mobileNativeLogin?userName=..&password=..  {"IphoneAuth":{"Details":{"apiKey":..}}} when
//               they are the data file's "userName" and "password", else 401
//   /api/json/<group>/<name>?apiKey=..  401 for another key; else the data file's entry <name>
//               (e.g. "listDevices", "addDevice"), narrowed to its member named by a parameter's
//               value when it has one (getDeviceSummary?name=10.0.0.1 gives
//               "getDeviceSummary"["10.0.0.1"]); 404 when there is none
// The data file (JSON) is read again on each request; each request is printed, and kept in
// requests, without its apiKey and password.
// Usage: NetworkServerStandIn <home folder> <data.json> [--port n]   (port 0, the default: any free)
package standin.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetworkServerStandIn {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final File dataFile;
    private final HttpServer server;

    public NetworkServerStandIn(File home, File dataFile, int port) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        layOut(home.getAbsoluteFile(), server.getAddress().getPort());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: NetworkServerStandIn <home folder> <data.json> [--port n]");
            System.exit(2);
        }
        int port = args.length > 3 && args[2].equals("--port") ? Integer.parseInt(args[3]) : 0;
        NetworkServerStandIn standIn = new NetworkServerStandIn(new File(args[0]), new File(args[1]), port);
        System.out.println("Network-management server stand-in listening on http://127.0.0.1:" + standIn.getPort()
                + ", home " + new File(args[0]).getAbsolutePath() + ", data " + standIn.dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void layOut(File home, int port) throws IOException {
        write(new File(home, "conf/Ports.properties"), "WEBSERVER_PORT=" + port + "\n");
        write(new File(home, "bin/StartOpManagerServer.sh"), "echo \"Please connect your client to the web server on port " + port + "\"\n");
        for (String script : new String[] { "bin/ShutDownOpManager.sh", "bin/startPgSQL.sh", "bin/stopPgSQL.sh",
                "pgsql/scripts/initDB.sh" }) {
            write(new File(home, script), "exit 0\n");
        }
        write(new File(home, "bin/backup/RestoreDB.sh"), "read answer\nexit 0\n");
        File backup = new File(home, "backup");
        write(new File(home, "bin/backup/BackupDB.sh"), "mkdir -p '" + backup + "' && exec '" + System.getProperty("java.home")
                + "/bin/jar' cfM '" + backup + "/backup_'$(date +%s%N).zip -C '" + dataFile.getParent() + "' '" + dataFile.getName() + "'\n");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String apiKey = params.remove("apiKey");
        int status = 200;
        Object answer;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            if (path.equals("/mobileNativeLogin")) {
                boolean known = data.optString("userName").equals(params.get("userName")) && data.optString("password").equals(params.get("password"));
                answer = known ? new JSONObject().put("IphoneAuth", new JSONObject().put("Details", new JSONObject().put("apiKey", data.getString("apiKey")))) : null;
                status = known ? 200 : 401;
            } else if (!path.startsWith("/api/json/") || !data.optString("apiKey").equals(apiKey)) {
                answer = null;
                status = path.startsWith("/api/json/") ? 401 : 404;
            } else {
                answer = data.opt(name);
                if (answer instanceof JSONObject) {
                    for (String value : params.values()) {
                        if (((JSONObject) answer).has(value)) {
                            answer = ((JSONObject) answer).get(value);
                            break;
                        }
                    }
                }
                status = answer == null ? 404 : 200;
            }
        } catch (Exception e) {
            answer = null;
            status = 500;
            System.out.println("data file " + dataFile + " not read: " + e);
        }
        params.remove("password");
        String line = exchange.getRequestMethod() + " " + path + " " + params + " -> " + status;
        requests.add(line);
        System.out.println("NETWORK " + line);
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
