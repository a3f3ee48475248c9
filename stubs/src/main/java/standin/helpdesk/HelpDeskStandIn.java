// Stands in for the hosts that a third-party notification reaches, which can't be had here: an
// on-premise help desk with its v3 request API, and a customer's webhook. A plain HTTP server on
// loopback that keeps the requests raised in memory and prints one line per call.
//   GET  /api/v3/app_resources/build_info  {"result":{"build_number":"<build>"}}
//   POST /api/v3/requests                  form field input_data = {"request":{subject, description,
//                                          requester, ...}}: the request is kept with the next id
//                                          and answered as {"request":{"id":"<n>", ..., "status":{"name":"Open"}}}
//   GET  /api/v3/requests/<n>              {"request":{...}}
//   POST /api/v3/requests/<n>/notes        input_data = {"note"|"request_note":{description, ...}}: the
//                                          note is added, answered under the same key with its id
//   PUT  /api/v3/requests/<n>/close        input_data = {"request":{"closure_info":{...}}}: status
//                                          Closed, answered {"response_status":{"status":"success"}}
//   an unknown request id                  404 {"error_code":4004,"message":...}
//   any other path                         a webhook call: 200 {"id":"<n>"}, the call counted
// Usage: HelpDeskStandIn [--port 8089] [--bind 127.0.0.1] [--build 14000]
package standin.helpdesk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HelpDeskStandIn {

    private static final Pattern REQUEST_PATH = Pattern.compile("/api/v3/requests/(\\d+)(/notes|/close)?/?");

    private final String build;
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger webhookCalls = new AtomicInteger();

    public HelpDeskStandIn(String build) {
        this.build = build;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>(Map.of("port", "8089", "bind", "127.0.0.1", "build", "14000"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        HttpServer server = new HelpDeskStandIn(options.get("build")).start(options.get("bind"), Integer.parseInt(options.get("port")));
        log("Help-desk and webhook stand-in listening on http://" + options.get("bind") + ":" + server.getAddress().getPort());
    }

    public HttpServer start(String bind, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/", exchange -> {
            try (HttpExchange e = exchange) {
                String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = e.getRequestURI().getPath();
                log(e.getRequestMethod() + " " + e.getRequestURI() + " " + body);
                int[] status = { 200 };
                String answer = answer(e.getRequestMethod(), path, body, status);
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                e.getResponseHeaders().set("Content-Type", "application/json");
                e.sendResponseHeaders(status[0], bytes.length);
                try (OutputStream out = e.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception failed) {
                log("call not answered: " + failed);
            }
        });
        server.start();
        return server;
    }

    private synchronized String answer(String method, String path, String body, int[] status) {
        JSONObject success = new JSONObject().put("response_status", new JSONObject().put("status_code", 2000).put("status", "success"));
        if (path.startsWith("/api/v3/app_resources/build_info")) {
            return new JSONObject(success.toMap()).put("result", new JSONObject().put("build_number", build)).toString();
        }
        if (path.matches("/api/v3/requests/?") && method.equals("POST")) {
            JSONObject request = inputData(body).getJSONObject("request");
            String id = String.valueOf(ids.incrementAndGet());
            request.put("id", id).put("status", new JSONObject().put("name", "Open"));
            requests.put(id, request);
            return new JSONObject(success.toMap()).put("request", request).toString();
        }
        Matcher matcher = REQUEST_PATH.matcher(path);
        if (matcher.matches()) {
            JSONObject request = requests.get(matcher.group(1));
            if (request == null) {
                status[0] = 404;
                return new JSONObject().put("error_code", 4004).put("message", "No request with id " + matcher.group(1)).toString();
            }
            if ("/notes".equals(matcher.group(2))) {
                JSONObject input = inputData(body);
                String key = input.has("request_note") ? "request_note" : "note";
                JSONObject note = input.getJSONObject(key).put("id", String.valueOf(request.optJSONArray("notes") == null ? 1 : request.getJSONArray("notes").length() + 1));
                request.append("notes", note);
                return new JSONObject(success.toMap()).put(key, note).toString();
            }
            if ("/close".equals(matcher.group(2))) {
                request.put("status", new JSONObject().put("name", "Closed"));
                request.put("closure_info", inputData(body).getJSONObject("request").optJSONObject("closure_info"));
                return success.toString();
            }
            return new JSONObject(success.toMap()).put("request", request).toString();
        }
        return new JSONObject().put("id", String.valueOf(webhookCalls.incrementAndGet())).toString();
    }

    // the input_data field of a form body
    private static JSONObject inputData(String body) {
        for (String pair : body.split("&")) {
            if (pair.startsWith("input_data=")) {
                return new JSONObject(URLDecoder.decode(pair.substring("input_data=".length()), StandardCharsets.UTF_8));
            }
        }
        return new JSONObject();
    }

    private static void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message);
    }
}
