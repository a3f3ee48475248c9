// Stands in for a VxRail Manager appliance, a host that can't be had here: its REST API on
// loopback HTTPS as the agent's VxRail monitor calls it (GET /v2/system, /v2/cluster, /v2/hosts,
// /v2/disks, /v2/vms with HTTP Basic authentication).
//   data file  {"username": .., "password": .., "responses": {"GET /v2/cluster": {..}, ..}}; a
//              request without those credentials is answered 401; the answers as in FixtureServer
//              (e.g. {"$status": 500} for a failing call)
// Usage: VxRailStandIn <data.json> [--port n] [--keystore file] [--storepass pass]   (port 0, the
// default: any free; the keystore is made when missing)
package standin.vxrail;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class VxRailStandIn extends FixtureServer {

    public VxRailStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("VxRail", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "VxRailStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new VxRailStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        if (!isBasicAuth(exchange, data.getString("username"), data.getString("password"))) {
            return new Answer(401, new JSONObject().put("message", "Unauthorized"));
        }
        return fixture(data.getJSONObject("responses"), requestKey(exchange));
    }
}
