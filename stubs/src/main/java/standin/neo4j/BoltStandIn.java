// Stands in for a Neo4j 3.5 server, which can't be had here: Bolt protocol version 3 over TLS on
// 127.0.0.1 as the agent's Neo4j monitor (neo4j-java-driver 1.7, encrypted by default) talks it.
// The TLS key is the keystore's (PKCS12, password storepass); a missing keystore is made with the
// JDK's keytool. HELLO checks the basic login
// against the data file's username and password (else Neo.ClientError.Security.Unauthorized).
// RUN of "CALL dbms.queryJmx('<name>') YIELD attributes RETURN attributes.<A>.value, ..." gives one
// record with the values of the data file's MBean <name> (none when it is missing), as the server's
// JMX procedure converts them: a composite value is written in the data file as the map
// {"description": .., "properties": {..}}. Any other statement is answered from the data file's
// statements: {"fields": [..], "rows": [[..], ..]}; one found nowhere fails with
// Neo.ClientError.Procedure.ProcedureNotFound. Map keys are sent in sorted order.
//   data file  {"username": .., "password": .., "jmx": {"<MBean name>": {"<attribute>": value, ..}},
//               "statements": {"CALL dbms.cluster.overview()": {"fields": [..], "rows": [..]}}}
// Usage: BoltStandIn <data.json> [--port n] [--keystore file]
package standin.neo4j;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoltStandIn {

    private static final Pattern QUERY_JMX = Pattern.compile("CALL\\s+dbms\\.queryJmx\\(\\s*[\"'](.+?)[\"']\\s*\\)\\s+YIELD\\s+attributes\\s+RETURN\\s+(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("attributes\\.(\\w+)\\.value");

    private static final int HELLO = 0x01, GOODBYE = 0x02, RESET = 0x0F, RUN = 0x10, PULL_ALL = 0x3F, DISCARD_ALL = 0x2F;
    private static final int SUCCESS = 0x70, RECORD = 0x71, IGNORED = 0x7E, FAILURE = 0x7F;

    private final File dataFile;
    private final ServerSocket serverSocket;

    public BoltStandIn(File dataFile, int port, File keystore) throws Exception {
        this.dataFile = dataFile.getAbsoluteFile();
        if (!keystore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                    "-storepass", "storepass", "-keypass", "storepass").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(keystore, "storepass".toCharArray()), "storepass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "bolt-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: BoltStandIn <data.json> [--port n] [--keystore file]");
            System.exit(2);
        }
        List<String> options = Arrays.asList(args);
        int port = options.contains("--port") ? Integer.parseInt(args[options.indexOf("--port") + 1]) : 7687;
        File keystore = options.contains("--keystore") ? new File(args[options.indexOf("--keystore") + 1]) : new File(System.getProperty("java.io.tmpdir"), "bolt-standin.p12");
        BoltStandIn standIn = new BoltStandIn(new File(args[0]), port, keystore);
        System.out.println("Neo4j Bolt stand-in listening on 127.0.0.1:" + standIn.getPort() + ", data " + standIn.dataFile);
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread client = new Thread(() -> serve(socket), "bolt-standin-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream()); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            byte[] handshake = new byte[20];
            in.readFully(handshake);
            ByteBuffer versions = ByteBuffer.wrap(handshake, 4, 16);
            boolean v3 = false;
            for (int i = 0; i < 4; i++) {
                v3 |= versions.getInt() == 3;
            }
            out.writeInt(v3 ? 3 : 0);
            out.flush();
            boolean failed = false;
            List<List<Object>> pending = null;
            while (v3) {
                Struct message = (Struct) unpack(new DataInputStream(new java.io.ByteArrayInputStream(readMessage(in))));
                JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
                if (message.signature == GOODBYE) {
                    return;
                } else if (message.signature == RESET) {
                    failed = false;
                    send(out, new Struct(SUCCESS, Collections.emptyMap()));
                } else if (failed) {
                    send(out, new Struct(IGNORED));
                } else if (message.signature == HELLO) {
                    Map<?, ?> auth = (Map<?, ?>) message.fields.get(0);
                    if (data.optString("username").equals(auth.get("principal")) && data.optString("password").equals(auth.get("credentials"))) {
                        send(out, new Struct(SUCCESS, Map.of("server", "Neo4j/3.5.35", "connection_id", "bolt-" + s.getPort())));
                    } else {
                        failed = true;
                        send(out, failure("Neo.ClientError.Security.Unauthorized", "The client is unauthorized due to authentication failure."));
                        return;
                    }
                } else if (message.signature == RUN) {
                    String statement = (String) message.fields.get(0);
                    List<Object> fields = new ArrayList<>();
                    pending = new ArrayList<>();
                    Matcher jmx = QUERY_JMX.matcher(statement.trim());
                    JSONObject answer = data.optJSONObject("statements") == null ? null : data.getJSONObject("statements").optJSONObject(statement);
                    if (jmx.matches()) {
                        JSONObject bean = data.getJSONObject("jmx").optJSONObject(jmx.group(1));
                        List<Object> row = new ArrayList<>();
                        for (String field : jmx.group(2).split(",")) {
                            Matcher name = FIELD.matcher(field.trim());
                            fields.add(field.trim());
                            row.add(bean != null && name.matches() ? value(bean.opt(name.group(1))) : null);
                        }
                        if (bean != null) {
                            pending.add(row);
                        }
                    } else if (answer != null) {
                        fields.addAll((List<?>) value(answer.getJSONArray("fields")));
                        for (Object row : (List<?>) value(answer.getJSONArray("rows"))) {
                            pending.add((List<Object>) row);
                        }
                    } else {
                        failed = true;
                        send(out, failure("Neo.ClientError.Procedure.ProcedureNotFound", "There is no procedure or statement answer for: " + statement));
                        continue;
                    }
                    send(out, new Struct(SUCCESS, Map.of("fields", fields, "t_first", 0L)));
                } else if (message.signature == PULL_ALL || message.signature == DISCARD_ALL) {
                    for (List<Object> row : pending == null || message.signature == DISCARD_ALL ? Collections.<List<Object>>emptyList() : pending) {
                        send(out, new Struct(RECORD, row));
                    }
                    pending = null;
                    send(out, new Struct(SUCCESS, Map.of("type", "r", "t_last", 0L)));
                } else {
                    failed = true;
                    send(out, failure("Neo.ClientError.Request.Invalid", "Message 0x" + Integer.toHexString(message.signature) + " is not supported here"));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static Struct failure(String code, String message) {
        return new Struct(FAILURE, Map.of("code", code, "message", message));
    }

    /** JSON values as PackStream values. */
    private static Object value(Object json) {
        if (json == null || json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (String key : ((JSONObject) json).keySet()) {
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) json) {
                list.add(value(item));
            }
            return list;
        } else if (json instanceof Number) {
            return json instanceof Double || json instanceof Float || json instanceof java.math.BigDecimal ? (Object) ((Number) json).doubleValue() : (Object) ((Number) json).longValue();
        }
        return json;
    }

    /** A message is sent in chunks of at most 65535 bytes and ends with an empty chunk. */
    private static byte[] readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int size;
        while ((size = in.readUnsignedShort()) == 0 && message.size() == 0) {
            // a NOOP between messages
        }
        while (size > 0) {
            byte[] chunk = new byte[size];
            in.readFully(chunk);
            message.write(chunk);
            size = in.readUnsignedShort();
        }
        return message.toByteArray();
    }

    private static void send(DataOutputStream out, Struct message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        pack(new DataOutputStream(bytes), message);
        byte[] data = bytes.toByteArray();
        for (int offset = 0; offset < data.length; offset += 65535) {
            int size = Math.min(65535, data.length - offset);
            out.writeShort(size);
            out.write(data, offset, size);
        }
        out.writeShort(0);
        out.flush();
    }

    private static final class Struct {
        final int signature;
        final List<Object> fields;

        Struct(int signature, Object... fields) {
            this.signature = signature;
            this.fields = Arrays.asList(fields);
        }
    }

    // PackStream: the value types that Bolt messages carry here

    private static void pack(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0xC0);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? 0xC3 : 0xC2);
        } else if (value instanceof Long || value instanceof Integer) {
            long n = ((Number) value).longValue();
            if (n >= -16 && n <= 127) {
                out.writeByte((int) n);
            } else if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
                out.writeByte(0xCA);
                out.writeInt((int) n);
            } else {
                out.writeByte(0xCB);
                out.writeLong(n);
            }
        } else if (value instanceof Double) {
            out.writeByte(0xC1);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
            header(out, text.length, 0x80, 0xD0);
            out.write(text);
        } else if (value instanceof List) {
            header(out, ((List<?>) value).size(), 0x90, 0xD4);
            for (Object item : (List<?>) value) {
                pack(out, item);
            }
        } else if (value instanceof Map) {
            header(out, ((Map<?, ?>) value).size(), 0xA0, 0xD8);
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                pack(out, entry.getKey());
                pack(out, entry.getValue());
            }
        } else if (value instanceof Struct) {
            out.writeByte(0xB0 + ((Struct) value).fields.size());
            out.writeByte(((Struct) value).signature);
            for (Object field : ((Struct) value).fields) {
                pack(out, field);
            }
        } else {
            pack(out, value.toString());
        }
    }

    /** tiny (size in the marker), 8-, 16- or 32-bit size */
    private static void header(DataOutputStream out, int size, int tiny, int sized) throws IOException {
        if (size < 16) {
            out.writeByte(tiny + size);
        } else if (size < 256) {
            out.writeByte(sized);
            out.writeByte(size);
        } else if (size < 65536) {
            out.writeByte(sized + 1);
            out.writeShort(size);
        } else {
            out.writeByte(sized + 2);
            out.writeInt(size);
        }
    }

    private static Object unpack(DataInputStream in) throws IOException {
        int marker = in.readUnsignedByte();
        int high = marker & 0xF0;
        if (marker < 0x80 || marker >= 0xF0) {
            return (long) (byte) marker;
        } else if (high == 0x80 || marker >= 0xD0 && marker <= 0xD2) {
            byte[] text = new byte[high == 0x80 ? marker & 0x0F : size(in, marker - 0xD0)];
            in.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        } else if (high == 0x90 || marker >= 0xD4 && marker <= 0xD6) {
            int size = high == 0x90 ? marker & 0x0F : size(in, marker - 0xD4);
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                list.add(unpack(in));
            }
            return list;
        } else if (high == 0xA0 || marker >= 0xD8 && marker <= 0xDA) {
            int size = high == 0xA0 ? marker & 0x0F : size(in, marker - 0xD8);
            Map<Object, Object> map = new TreeMap<>();
            for (int i = 0; i < size; i++) {
                map.put(unpack(in), unpack(in));
            }
            return map;
        } else if (high == 0xB0) {
            int signature = in.readUnsignedByte();
            Object[] fields = new Object[marker & 0x0F];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = unpack(in);
            }
            return new Struct(signature, fields);
        }
        switch (marker) {
        case 0xC0:
            return null;
        case 0xC1:
            return in.readDouble();
        case 0xC2:
            return false;
        case 0xC3:
            return true;
        case 0xC8:
            return (long) in.readByte();
        case 0xC9:
            return (long) in.readShort();
        case 0xCA:
            return (long) in.readInt();
        case 0xCB:
            return in.readLong();
        default:
            throw new IOException("PackStream marker 0x" + Integer.toHexString(marker) + " is not read here");
        }
    }

    private static int size(DataInputStream in, int width) throws IOException {
        return width == 0 ? in.readUnsignedByte() : width == 1 ? in.readUnsignedShort() : in.readInt();
    }
}
