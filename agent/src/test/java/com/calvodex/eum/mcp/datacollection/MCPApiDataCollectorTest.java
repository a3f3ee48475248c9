package com.calvodex.eum.mcp.datacollection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.XMLParser;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The MCP server monitor (mt MCP_API, through the type to class dispatch) against a JSON-RPC
 * handler on loopback HTTP with two tools: "echo", and "fail", whose call answers isError.
 */
@Timeout(60)
class MCPApiDataCollectorTest {

	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void startServer() throws Exception {
		System.getProperties().putIfAbsent("eum.home", Paths.get("../home").toAbsolutePath().normalize().toString());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/mcp", exchange -> {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			String method = request.getString("method");
			JSONObject result;
			if (method.equals("initialize")) {
				result = new JSONObject().put("protocolVersion", "2025-06-18").put("serverInfo", new JSONObject().put("name", "loopback"));
			} else if (method.equals("tools/list")) {
				result = new JSONObject().put("tools", new JSONArray().put(new JSONObject().put("name", "echo")).put(new JSONObject().put("name", "fail")));
			} else if (method.equals("tools/call")) {
				JSONObject params = request.getJSONObject("params");
				boolean fail = params.getString("name").equals("fail");
				String text = fail ? "tool failed" : "Echo: " + params.getJSONObject("arguments").optString("text");
				result = new JSONObject().put("isError", fail).put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)));
			} else {
				result = new JSONObject().put(method.substring(0, method.indexOf('/')), new JSONArray());
			}
			byte[] body = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id")).put("result", result).toString().getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mcp";
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	static Hashtable<String, String> tool(String id, String name, String args, String acc) {
		Hashtable<String, String> tool = new Hashtable<>();
		tool.put("a", url);
		tool.put("t", "10");
		tool.put("tid", id);
		tool.put("tn", name);
		tool.put("targs", args);
		tool.put("rt", "T");
		tool.put("acc", acc);
		return tool;
	}

	// The tools of the monitor run in turn (ploc), each checked; the first failing one ends the run.
	// A single tool comes from the configuration XML as a sequence of one.
	@Test
	void toolsRunUntilOneFails() throws Exception {
		String conf = "<UC mt=\"MCP_API\"><Url a=\"" + url + "\" t=\"10\" tid=\"11\" tn=\"echo\" targs=\"{&quot;text&quot;:&quot;hi&quot;}\" rt=\"T\" acc=\"Echo: hi\"/></UC>";
		Hashtable<String, Object> config = (Hashtable<String, Object>) ((HashMap) XMLParser.parse(conf).get(0)).get("configuration");
		config.put("mid", "1");
		config.put("ploc", "true");
		List<Hashtable<String, String>> tools = (List<Hashtable<String, String>>) config.get("sequence");
		HashMap result = ObjectHolder.getDCInstance("MCP_API").startDatacollection(config);
		String xml = String.valueOf(result.get("xmlResponse"));
		assertEquals("1", result.get("availability"), xml);
		assertTrue(xml.contains("<STEP name=\"echo\" mid=\"11\" status=\"1\" error_code=\"0\""), xml);
		assertTrue(xml.contains("tTools=\"2\""), xml);

		tools.add(tool("12", "fail", "{}", "done"));
		tools.add(tool("13", "echo", "{\"text\":\"again\"}", "Echo: again"));
		result = ObjectHolder.getDCInstance("MCP_API").startDatacollection(config);
		xml = String.valueOf(result.get("xmlResponse"));
		assertEquals("0", result.get("availability"), xml);
		assertEquals("5004", result.get("error_code"));
		assertTrue(xml.contains("<STEP name=\"fail\" mid=\"12\" status=\"0\" error_code=\"5004\""), xml);
		assertTrue(!xml.contains("mid=\"13\""), xml);
	}

	// EumMonitorsServlet's call: the server's tools only, as JSON
	@Test
	void toolsListAndServerDown() throws Exception {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "1");
		config.put("a", url);
		JSONArray tools = new MCPApiDataCollector().getMcpTools(config).getJSONObject("result").getJSONArray("tools");
		assertEquals("fail", tools.getJSONObject(1).getString("name"));

		config.put("a", "http://127.0.0.1:1/mcp");
		HashMap result = ObjectHolder.getDCInstance("MCP_API").startDatacollection(config);
		assertEquals("0", result.get("availability"));
		assertEquals("5301", result.get("error_code"));
	}

	// A tool configured without a response type runs with no content check
	@Test
	void toolWithoutResponseType() throws Exception {
		String conf = "<UC mt=\"MCP_API\"><Url a=\"" + url + "\" t=\"10\" tid=\"11\" tn=\"echo\" targs=\"{&quot;text&quot;:&quot;hi&quot;}\"/></UC>";
		Hashtable<String, Object> config = (Hashtable<String, Object>) ((HashMap) XMLParser.parse(conf).get(0)).get("configuration");
		config.put("mid", "1");
		config.put("ploc", "true");
		HashMap result = ObjectHolder.getDCInstance("MCP_API").startDatacollection(config);
		assertEquals("0", result.get("error_code"), String.valueOf(result.get("xmlResponse")));
	}
}
