// Stands in for an HPE Morpheus manager, a host that can't be had here: its REST API on loopback
// HTTPS as the agent's Morpheus monitors call it. POST /oauth/token (form: grant_type=password,
// username, password) gives {"access_token": ..} for the data file's credentials, else 401; every
// other call needs "Authorization: Bearer <that token>" (else 401) and is answered from the data
// file's responses, e.g. "GET /api/zones", "GET /api/clusters?zoneId=1", "GET /api/servers/12".
//   data file  {"username": .., "password": .., "access_token": .., "responses": {..}} (answers as
//              in FixtureServer)
// Usage: MorpheusStandIn <data.json> [--port n] [--keystore file] [--storepass pass]
package standin.morpheus;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class MorpheusStandIn extends FixtureServer {

    public MorpheusStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("Morpheus", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "MorpheusStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new MorpheusStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        String token = data.getString("access_token");
        if (exchange.getRequestURI().getPath().equals("/oauth/token")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] nameValue = pair.split("=", 2);
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
            boolean known = "password".equals(form.get("grant_type")) && data.getString("username").equals(form.get("username"))
                    && data.getString("password").equals(form.get("password"));
            return known ? new Answer(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 3600))
                    : new Answer(401, new JSONObject().put("error", "invalid_grant"));
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new Answer(401, new JSONObject().put("error", "unauthorized"));
        }
        return fixture(data.getJSONObject("responses"), requestKey(exchange));
    }
}
