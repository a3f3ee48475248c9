// Part of the data-center stand-in (see DataCenterStandIn): reads one HTTP/1.1 request from a
// connection and writes a response whose header names keep their exact case (the agent looks up
// response headers such as agentKey case-sensitively).
package standin.datacenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class HttpMessage {

    final String method;
    final String path;
    final String query;
    final String version;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    byte[] body = new byte[0];

    private HttpMessage(String method, String target, String version) {
        this.method = method;
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        this.query = q < 0 ? "" : target.substring(q + 1);
        this.version = version;
    }

    /**
     * The next request on the connection, or null when the client has closed it.
     */
    static HttpMessage read(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length != 3) {
            throw new IOException("Bad request line: " + line);
        }
        HttpMessage request = new HttpMessage(parts[0], parts[1], parts[2]);
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                request.headers.merge(name, value, (a, b) -> a + ", " + b);
            }
        }
        if ("100-continue".equalsIgnoreCase(request.headers.get("Expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        String transferEncoding = request.headers.get("Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
            request.body = readChunked(in);
        } else if (request.headers.containsKey("Content-Length")) {
            int length = Integer.parseInt(request.headers.get("Content-Length"));
            request.body = in.readNBytes(length);
            if (request.body.length != length) {
                throw new IOException("Connection closed inside the request body");
            }
        }
        return request;
    }

    boolean wantsClose() {
        return "close".equalsIgnoreCase(headers.get("Connection")) || "HTTP/1.0".equals(version);
    }

    /**
     * The query parameters, decoded (the last value of a repeated name).
     */
    Map<String, String> queryParameters() {
        return decode(query);
    }

    /**
     * The fields of an application/x-www-form-urlencoded body, decoded.
     */
    Map<String, String> formParameters() {
        return decode(new String(body, StandardCharsets.ISO_8859_1));
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    static void writeResponse(OutputStream out, int status, String reason, Map<String, String> headers, byte[] body, boolean close) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        if (close) {
            head.append("Connection: close\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) {
                throw new IOException("Connection closed inside a chunked body");
            }
            int semicolon = sizeLine.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
            if (size == 0) {
                // trailer headers up to the empty line
                String trailer;
                while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                }
                return body.toByteArray();
            }
            byte[] chunk = in.readNBytes(size);
            if (chunk.length != size) {
                throw new IOException("Connection closed inside a chunk");
            }
            body.write(chunk);
            readLine(in);
        }
    }

    /**
     * One line without its CR LF, or null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
