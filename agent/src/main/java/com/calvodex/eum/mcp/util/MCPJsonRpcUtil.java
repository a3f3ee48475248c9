package com.calvodex.eum.mcp.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 messages of the Model Context Protocol, as sent over HTTP (one POST per message)
 * or stdio (one line per message).
 */
public class MCPJsonRpcUtil {

    // MCP revision asked for in initialize; the server answers with the one it uses
    private static final String PROTOCOL_VERSION = "2025-06-18";
    private static final String CLIENT_NAME = "eum-mcp-monitor";
    private static final String CLIENT_VERSION = "1.0";

    public static String buildInitializeRequest(int id) {
        JSONObject clientInfo = new JSONObject();
        clientInfo.put("name", CLIENT_NAME);
        clientInfo.put("version", CLIENT_VERSION);
        JSONObject params = new JSONObject();
        params.put("protocolVersion", PROTOCOL_VERSION);
        params.put("capabilities", new JSONObject());
        params.put("clientInfo", clientInfo);
        return buildRequest("initialize", params, id);
    }

    public static String buildRequest(String method, JSONObject params, int id) {
        return newRequest(method, params, id).toString();
    }

    public static JSONObject buildToolCallRequest(String toolName, JSONObject arguments, int id) {
        JSONObject params = new JSONObject();
        params.put("name", toolName);
        params.put("arguments", arguments != null ? arguments : new JSONObject());
        return newRequest("tools/call", params, id);
    }

    /**
     * A JSON-RPC error, or a tool result flagged with isError (MCP reports a failed tool call as a
     * result with isError true).
     */
    public static boolean hasError(JSONObject response) {
        if (response.has("error")) {
            return true;
        }
        JSONObject result = response.optJSONObject("result");
        return result != null && result.optBoolean("isError", false);
    }

    /**
     * The error message of a JSON-RPC error, else the text parts of the result's content joined by
     * new lines.
     */
    public static String getContent(JSONObject response) {
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            return error.optString("message", error.toString());
        }
        JSONObject result = response.optJSONObject("result");
        if (result == null) {
            return "";
        }
        JSONArray content = result.optJSONArray("content");
        if (content == null) {
            return result.toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            JSONObject part = content.optJSONObject(i);
            if (part != null && part.has("text")) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(part.optString("text"));
            }
        }
        return text.toString();
    }

    private static JSONObject newRequest(String method, JSONObject params, int id) {
        JSONObject request = new JSONObject();
        request.put("jsonrpc", "2.0");
        request.put("id", id);
        request.put("method", method);
        if (params != null) {
            request.put("params", params);
        }
        return request;
    }
}
