// Stands in for the REST APIs of servers that can't be had here, as the agent's application
// monitors read them: a Couchbase cluster (/pools/default ...), a Hadoop NameNode and
// ResourceManager (/jmx, /ws/v1/cluster/...), a Spark standalone master (/json,
// /metrics/master/json), Solr (/solr/admin/...), an Elasticsearch node (/, /_nodes/...) and the
// help-desk server (/api/v3/health_status?TECHNICIAN_KEY=...). Each GET is answered from the data
// file's responses (see FixtureServer), an OPTIONS with the methods allowed. With "username" and
// "password" in the data file every request needs HTTP Basic authentication with them, else 401
// with a Basic challenge.
//   data file  {"username": .., "password": .., "responses": {"GET /path": .., ..}}
// Usage: RestApiStandIn <data.json> [--port n] [--keystore file] [--storepass pass]
package standin.rest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class RestApiStandIn extends FixtureServer {

    public RestApiStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("REST API", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "RestApiStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new RestApiStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        if (data.has("username")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((data.getString("username") + ":" + data.getString("password")).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                return new Answer(401, new JSONObject().put("error", "unauthorized")).header("WWW-Authenticate", "Basic realm=\"standin\"");
            }
        }
        if ("OPTIONS".equals(exchange.getRequestMethod())) {
            return new Answer(200, null).header("Allow", "GET, HEAD, OPTIONS");
        }
        return fixture(data.getJSONObject("responses"), exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }
}
