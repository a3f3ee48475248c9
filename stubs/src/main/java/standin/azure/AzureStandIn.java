// Stands in for Microsoft Azure's classic endpoints, hosts that can't be had here: the Service
// Management API (https://management.core.windows.net/<subscription>/..., hosted services,
// deployments, Service Bus namespaces and their metrics) and the storage services
// (https://<account>.table.core.windows.net, <account>.blob.core.windows.net) as the agent's
// Windows Azure and Service Bus monitors call them, on one loopback HTTPS server that asks for a
// client certificate (any is taken) and answers from a data file.
//   names      the code names these hosts and port 443: run this on port 443 with the names
//              pointed at 127.0.0.1 (/etc/hosts, e.g. "127.0.0.1 management.core.windows.net
//              myaccount.table.core.windows.net myaccount.blob.core.windows.net"). The key pair
//              made for a missing keystore names management.core.windows.net,
//              *.table.core.windows.net and *.blob.core.windows.net; the monitors' KeyStoreFile and
//              TrustStoreFile can both be that keystore (its key is the client's certificate, its
//              certificate the one to trust).
//   data file  {"responses": {"GET management.core.windows.net/<subscription>/services/hostedservices": "<HostedServices ..>", ..}}:
//              keys are the method, the host named in the request and the path (answers as in
//              FixtureServer, so a key without the query answers every query of that path)
// Usage: AzureStandIn <data.json> [--port 443] [--keystore azure-keystore.p12] [--storepass pass]
package standin.azure;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

import standin.http.FixtureServer;

public class AzureStandIn extends FixtureServer {

    public AzureStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("Azure", dataFile, port, keystore, storepass, true, "management.core.windows.net", "*.table.core.windows.net", "*.blob.core.windows.net");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "AzureStandIn <data.json> [--port 443] [--keystore azure-keystore.p12] [--storepass pass]");
        int port = Arrays.asList(args).contains("--port") ? Integer.parseInt(o.get("port")) : 443;
        new AzureStandIn(new File(o.get("data")), port, new File(o.getOrDefault("keystore", "azure-keystore.p12")), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        return fixture(data.getJSONObject("responses"), requestKey(exchange).replaceFirst(" ", " " + host));
    }
}
