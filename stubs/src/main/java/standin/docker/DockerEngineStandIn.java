// Stands in for a Docker engine's remote API, a host that can't be had here (Debian's docker.io
// needs a daemon and root): the calls the agent's Docker monitors make (GET /_ping,
// /containers/json?all=1, /info, /version, /containers/<id>/json, /containers/<id>/stats?stream=false)
// on loopback HTTP, or HTTPS with a keystore, answered from a data file.
//   data file  {"responses": {"GET /_ping": "OK", ..}}, answers as in FixtureServer; with
//              "username" and "password" in it, a request without that HTTP Basic authentication
//              is answered 401
// Usage: DockerEngineStandIn <data.json> [--port n] [--keystore file] [--storepass pass]
package standin.docker;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class DockerEngineStandIn extends FixtureServer {

    public DockerEngineStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("Docker", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "DockerEngineStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new DockerEngineStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        if (data.has("username") && !isBasicAuth(exchange, data.getString("username"), data.getString("password"))) {
            return new Answer(401, new JSONObject().put("message", "Unauthorized")).header("WWW-Authenticate", "Basic realm=\"docker\"");
        }
        return fixture(data.getJSONObject("responses"), requestKey(exchange));
    }
}
