// Stands in for an OpenStack cloud, a host that can't be had here: Keystone and the service APIs
// the agent's OpenStack monitor calls, all on one loopback HTTP(S) server.
//   token      POST .../auth/tokens (v3: auth.identity.password.user name and password) or
//              .../tokens (v2: auth.passwordCredentials username and password) with the data
//              file's credentials: the data file's answer for that request, with the header
//              X-Subject-Token: <token>; other credentials: 401
//   others     answered from the data file's responses; all but the requests listed in "public"
//              (e.g. the version document "GET /identity") need X-Auth-Token: <token>, else 401.
//              "${base}" in an answer is this server's URL, so the catalogue can point at it.
//   data file  {"username": .., "password": .., "token": .., "public": [..], "responses": {..}}
//              (answers as in FixtureServer)
// Usage: OpenStackStandIn <data.json> [--port n] [--keystore file] [--storepass pass]   (plain HTTP
// without a keystore)
package standin.openstack;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class OpenStackStandIn extends FixtureServer {

    public OpenStackStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("OpenStack", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "OpenStackStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new OpenStackStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        String key = requestKey(exchange);
        String token = data.getString("token");
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("tokens")) {
            JSONObject auth = new JSONObject(body.isEmpty() ? "{}" : body).optJSONObject("auth");
            JSONObject v3 = auth == null ? null : auth.optJSONObject("identity");
            JSONObject user = v3 != null ? v3.getJSONObject("password").getJSONObject("user") : auth == null ? null : auth.optJSONObject("passwordCredentials");
            boolean known = user != null && data.getString("username").equals(user.optString(v3 != null ? "name" : "username"))
                    && data.getString("password").equals(user.optString("password"));
            return known ? fixture(data.getJSONObject("responses"), key).header("X-Subject-Token", token)
                    : new Answer(401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "The request you have made requires authentication.")));
        }
        boolean isPublic = data.optJSONArray("public") != null && data.getJSONArray("public").toList().contains(key);
        if (!isPublic && !token.equals(exchange.getRequestHeaders().getFirst("X-Auth-Token"))) {
            return new Answer(401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "The request you have made requires authentication.")));
        }
        return fixture(data.getJSONObject("responses"), key);
    }
}
