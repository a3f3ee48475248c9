// Stands in for a XenServer host, a host that can't be had here: its XenAPI (XML-RPC over HTTPS at
// /) as the served xen-api client calls it for the agent's XenServer VM monitor, answered from the
// objects in a data file.
//   session.login_with_password(user, password)  the data file's session reference for its
//        credentials, else Failure SESSION_AUTHENTICATION_FAILED; session.logout: Success
//   <class>.get_by_uuid(session, uuid)   the reference of the object of that class with that
//        "uuid", else UUID_INVALID
//   <class>.get_record(session, ref)     the object; <class>.get_<field>(session, ref) its field
//        (e.g. VM.get_VBDs, host.get_name_label, session.get_this_host); an unknown reference
//        gives HANDLE_INVALID
//   VM.query_data_source(session, ref, name)  the "value" of the entry of the VM's "data_sources"
//        with that "name_label", else INTERNAL_ERROR
//   every call but login needs the session reference (else SESSION_INVALID)
//   data file  {"username": .., "password": .., "session": "OpaqueRef:..", "objects": {"VM":
//        {"OpaqueRef:vm1": {"uuid": .., "power_state": "Running", ..}}, "host": {..}, ..}}. As in
//        XenAPI, 64-bit integers are strings ("memory_overhead": "8388608"); JSON numbers are sent
//        as doubles, JSON true/false as booleans, objects as structs and arrays as arrays.
// Usage: XenServerStandIn <data.json> [--port n] [--keystore file] [--storepass pass]
package standin.xenserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.http.FixtureServer;

public class XenServerStandIn extends FixtureServer {

    public XenServerStandIn(File dataFile, int port, File keystore, String storepass) throws Exception {
        super("XenServer", dataFile, port, keystore, storepass, false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = options(args, "XenServerStandIn <data.json> [--port n] [--keystore file] [--storepass pass]");
        new XenServerStandIn(new File(o.get("data")), Integer.parseInt(o.get("port")), file(o, "keystore"), o.get("storepass")).started();
    }

    @Override
    protected Answer answer(HttpExchange exchange, String body, JSONObject data) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document call = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
        List<String> params = new ArrayList<>();
        NodeList values = call.getElementsByTagName("param");
        for (int i = 0; i < values.getLength(); i++) {
            params.add(((Element) values.item(i)).getTextContent());
        }
        return new Answer(200, "<?xml version=\"1.0\"?><methodResponse><params><param><value>" + value(call(method, params, data))
                + "</value></param></params></methodResponse>");
    }

    /** The XenAPI result struct: Status Success with Value, or Failure with ErrorDescription. */
    private static JSONObject call(String method, List<String> params, JSONObject data) {
        String session = data.getString("session");
        if (method.equals("session.login_with_password")) {
            boolean known = params.size() >= 2 && data.getString("username").equals(params.get(0)) && data.getString("password").equals(params.get(1));
            return known ? success(session) : failure("SESSION_AUTHENTICATION_FAILED");
        }
        if (params.isEmpty() || !session.equals(params.get(0))) {
            return failure("SESSION_INVALID", params.isEmpty() ? "" : params.get(0));
        }
        if (method.equals("session.logout")) {
            return success("");
        }
        String className = method.substring(0, method.indexOf('.'));
        String operation = method.substring(method.indexOf('.') + 1);
        JSONObject objects = data.getJSONObject("objects").optJSONObject(className, new JSONObject());
        if (operation.equals("get_by_uuid")) {
            for (String ref : objects.keySet()) {
                if (objects.getJSONObject(ref).optString("uuid").equals(params.get(1))) {
                    return success(ref);
                }
            }
            return failure("UUID_INVALID", className, params.get(1));
        }
        JSONObject object = params.size() < 2 ? null : objects.optJSONObject(params.get(1));
        if (object == null) {
            return failure("HANDLE_INVALID", className, params.size() < 2 ? "" : params.get(1));
        }
        if (operation.equals("get_record")) {
            return success(object);
        }
        if (operation.equals("query_data_source")) {
            JSONArray sources = object.optJSONArray("data_sources", new JSONArray());
            for (int i = 0; i < sources.length(); i++) {
                if (sources.getJSONObject(i).getString("name_label").equals(params.get(2))) {
                    return success(sources.getJSONObject(i).get("value"));
                }
            }
            return failure("INTERNAL_ERROR", "No data source " + params.get(2));
        }
        if (operation.startsWith("get_") && object.has(operation.substring(4))) {
            return success(object.get(operation.substring(4)));
        }
        return failure("MESSAGE_METHOD_UNKNOWN", method);
    }

    private static JSONObject success(Object value) {
        return new JSONObject().put("Status", "Success").put("Value", value);
    }

    private static JSONObject failure(String... description) {
        return new JSONObject().put("Status", "Failure").put("ErrorDescription", new JSONArray(description));
    }

    private static String value(Object value) {
        if (value instanceof JSONObject) {
            StringBuilder struct = new StringBuilder("<struct>");
            for (String name : ((JSONObject) value).keySet()) {
                struct.append("<member><name>").append(escape(name)).append("</name><value>").append(value(((JSONObject) value).get(name))).append("</value></member>");
            }
            return struct.append("</struct>").toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder array = new StringBuilder("<array><data>");
            for (Object item : (JSONArray) value) {
                array.append("<value>").append(value(item)).append("</value>");
            }
            return array.append("</data></array>").toString();
        }
        if (value instanceof Boolean) {
            return "<boolean>" + ((Boolean) value ? 1 : 0) + "</boolean>";
        }
        if (value instanceof Number) {
            return "<double>" + ((Number) value).doubleValue() + "</double>";
        }
        return "<string>" + escape(value == JSONObject.NULL ? "" : String.valueOf(value)) + "</string>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
