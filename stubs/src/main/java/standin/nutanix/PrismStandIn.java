// Stands in for a Nutanix Prism gateway, a host that can't be had here: its REST API on loopback
// HTTPS as the agent's Nutanix discovery calls it through NutanixUtil (GET
// /PrismGateway/services/rest/v1/vms, /v2.0/hosts, /v2.0/storage_containers and the Prism Central
// v4 config lists, with HTTP Basic authentication).
//   data file  {"username": .., "password": .., "responses": {"GET /PrismGateway/..": {..}, ..}}; a
//              request without those credentials is answered 401 (answers as in FixtureServer)
// Usage: PrismStandIn <data.json> [--port n] [--keystore file] [--storepass pass]
package standin.nutanix;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class PrismStandIn extends FixtureServer {

    public PrismStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("Prism", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "PrismStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new PrismStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        if (!isBasicAuth(exchange, data.getString("username"), data.getString("password"))) {
            return new Answer(401, new JSONObject().put("message", "Authentication required"));
        }
        return fixture(data.getJSONObject("responses"), requestKey(exchange));
    }
}
