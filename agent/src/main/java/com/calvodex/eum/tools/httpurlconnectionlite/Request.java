package com.calvodex.eum.tools.httpurlconnectionlite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request of an HttpURLConnectionLite; it is sent when the response is asked for.
 */
public class Request {

    private final HttpURLConnectionLite connection;
    private final String method;
    private final String url;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    Request(HttpURLConnectionLite connection, String method, String url) {
        this.connection = connection;
        this.method = method;
        this.url = url;
    }

    public Request param(String name, String value) {
        params.put(name, value);
        return this;
    }

    /**
     * Sends the request; a body of a 2xx response is the body, any other the error body.
     */
    public Response<String> asString() {
        HttpURLConnection con = null;
        try {
            String query = encodeParams();
            boolean bodyParams = "POST".equals(method);
            String target = url;
            if (!bodyParams && !query.isEmpty()) {
                target = url + (url.contains("?") ? "&" : "?") + query;
            }
            con = (HttpURLConnection) new URL(target).openConnection();
            con.setRequestMethod(method);
            for (Map.Entry<String, String> header : connection.getDefaultHeaders().entrySet()) {
                con.setRequestProperty(header.getKey(), header.getValue());
            }
            if (bodyParams) {
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(query.getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = con.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                return new Response<String>(statusCode, read(con.getInputStream()), null);
            }
            return new Response<String>(statusCode, null, read(con.getErrorStream()));
        } catch (IOException e) {
            throw new HttpURLConnectionLiteException(method + " " + url + " failed : " + e.getMessage(), e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * As asString, with a 2xx body parsed as a JSON object (null when empty).
     */
    public Response<JSONObject> asJsonObject() {
        Response<String> response = asString();
        JSONObject body = null;
        if (response.getBody() != null && !response.getBody().trim().isEmpty()) {
            try {
                body = new JSONObject(response.getBody());
            } catch (JSONException e) {
                throw new HttpURLConnectionLiteException("Response of " + url + " is not a JSON object : " + e.getMessage(), response);
            }
        }
        return new Response<JSONObject>(response.getStatusCode(), body, response.getErrorBody());
    }

    private String encodeParams() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
