// Stands in for a MongoDB server, which can't be had here: the wire protocol on 127.0.0.1 as the
// agent's MongoDB monitor (mongo-java-driver 3.12) talks it. It says it is a MongoDB 3.4 server
// (wire version 5), so the driver sends every command as an OP_QUERY on <db>.$cmd and gets an
// OP_REPLY. isMaster, buildInfo and ping are answered here, and the login is SCRAM-SHA-1 with the data
// file's username and password (a wrong one gives error 18 AuthenticationFailed); with a username
// in the data file, other commands need that login first (else error 13 Unauthorized). Every other
// command is answered from the data file's commands, by "<db>.<command>" or else "<command>",
// in MongoDB extended JSON; a command found in neither gives error 59 CommandNotFound.
//   data file  {"username": .., "password": .., "commands": {"serverStatus": {..}, "admin.listDatabases": {..}, ..}}
// Usage: MongoStandIn <data.json> [--port n]
package standin.mongo;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

public class MongoStandIn {

    private static final int OP_REPLY = 1;
    private static final int OP_QUERY = 2004;
    private static final int ITERATIONS = 10000;

    private final File dataFile;
    private final ServerSocket serverSocket;

    public MongoStandIn(File dataFile, int port) throws IOException {
        this.dataFile = dataFile.getAbsoluteFile();
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "mongo-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: MongoStandIn <data.json> [--port n]");
            System.exit(2);
        }
        int port = args.length > 2 && "--port".equals(args[1]) ? Integer.parseInt(args[2]) : 27017;
        MongoStandIn standIn = new MongoStandIn(new File(args[0]), port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + standIn.getPort() + ", data " + standIn.dataFile);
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
                Thread client = new Thread(() -> serve(socket), "mongo-standin-client");
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One connection: its login state lives as long as it does. */
    private void serve(Socket socket) {
        Map<String, String> login = new HashMap<>();
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                byte[] body = new byte[h.getInt(0) - 16];
                in.readFully(body);
                if (h.getInt(12) != OP_QUERY) {
                    return;
                }
                ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                b.getInt();
                int start = b.position();
                while (b.get() != 0) {
                    // the collection name, a C string
                }
                String collection = new String(body, start, b.position() - start - 1, StandardCharsets.UTF_8);
                b.position(b.position() + 8);
                BsonDocument query = new RawBsonDocument(body, b.position(), body.length - b.position()).decode(new BsonDocumentCodec());
                if (query.containsKey("$query")) {
                    query = query.getDocument("$query");
                }
                BsonDocument reply = answer(collection.substring(0, collection.indexOf('.')), query, login);
                byte[] doc = new RawBsonDocument(reply, new BsonDocumentCodec()).getByteBuffer().array();
                ByteBuffer r = ByteBuffer.allocate(36 + doc.length).order(ByteOrder.LITTLE_ENDIAN);
                r.putInt(36 + doc.length).putInt(h.getInt(4)).putInt(h.getInt(4)).putInt(OP_REPLY);
                r.putInt(0).putLong(0).putInt(0).putInt(1).put(doc);
                out.write(r.array());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private BsonDocument answer(String db, BsonDocument query, Map<String, String> login) throws IOException {
        BsonDocument data = BsonDocument.parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        String command = query.getFirstKey();
        String user = data.containsKey("username") ? data.getString("username").getValue() : null;
        switch (command.toLowerCase()) {
        case "ismaster":
            return new BsonDocument("ismaster", BsonBoolean.TRUE).append("maxBsonObjectSize", new BsonInt32(16777216))
                    .append("maxMessageSizeBytes", new BsonInt32(48000000)).append("maxWriteBatchSize", new BsonInt32(1000))
                    .append("localTime", new BsonDateTime(System.currentTimeMillis())).append("maxWireVersion", new BsonInt32(5))
                    .append("minWireVersion", new BsonInt32(0)).append("readOnly", BsonBoolean.FALSE).append("ok", new BsonDouble(1));
        case "ping":
            return ok();
        case "buildinfo":
            return BsonDocument.parse("{version: '3.4.24', versionArray: [3, 4, 24, 0], maxBsonObjectSize: 16777216, ok: 1.0}");
        case "saslstart":
        case "saslcontinue":
            return scram(query, login, user, data.containsKey("password") ? data.getString("password").getValue() : "");
        default:
            if (user != null && !"done".equals(login.get("state"))) {
                return error(13, "Unauthorized", "command " + command + " requires authentication");
            }
            BsonDocument commands = data.getDocument("commands", new BsonDocument());
            BsonDocument found = commands.containsKey(db + "." + command) ? commands.getDocument(db + "." + command) : commands.getDocument(command, null);
            return found != null ? found : error(59, "CommandNotFound", "no such command: '" + command + "'");
        }
    }

    /** SCRAM-SHA-1 as MongoDB does it: the password is first hashed as md5(user:mongo:password). */
    private BsonDocument scram(BsonDocument query, Map<String, String> login, String user, String password) {
        try {
            String payload = new String(query.getBinary("payload").getData(), StandardCharsets.UTF_8);
            if (query.containsKey("saslStart")) {
                if (!"SCRAM-SHA-1".equals(query.getString("mechanism").getValue())) {
                    return error(2, "BadValue", "Unsupported mechanism " + query.getString("mechanism").getValue());
                }
                String clientFirstBare = payload.substring(payload.indexOf("n=", 3));
                Map<String, String> fields = fields(clientFirstBare);
                byte[] salt = new byte[16];
                new SecureRandom().nextBytes(salt);
                byte[] nonce = new byte[18];
                new SecureRandom().nextBytes(nonce);
                String serverFirst = "r=" + fields.get("r") + Base64.getEncoder().encodeToString(nonce) + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
                login.clear();
                login.put("user", fields.get("n"));
                login.put("messages", clientFirstBare + "," + serverFirst);
                login.put("salt", Base64.getEncoder().encodeToString(salt));
                return sasl(false, serverFirst);
            }
            if (login.containsKey("serverSignature")) {
                login.put("state", "done");
                return sasl(true, "");
            }
            Map<String, String> fields = fields(payload);
            String authMessage = login.get("messages") + "," + payload.substring(0, payload.indexOf(",p="));
            byte[] hashed = hex(MessageDigest.getInstance("MD5").digest((login.get("user") + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
            PBEKeySpec spec = new PBEKeySpec(new String(hashed, StandardCharsets.UTF_8).toCharArray(), Base64.getDecoder().decode(login.get("salt")), ITERATIONS, 160);
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            byte[] clientKey = hmac(saltedPassword, "Client Key");
            byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
            byte[] proof = Base64.getDecoder().decode(fields.get("p"));
            byte[] expected = new byte[clientKey.length];
            for (int i = 0; i < expected.length; i++) {
                expected[i] = (byte) (clientKey[i] ^ clientSignature[i]);
            }
            if (!login.get("user").equals(user) || !MessageDigest.isEqual(proof, expected)) {
                login.clear();
                return error(18, "AuthenticationFailed", "Authentication failed.");
            }
            login.put("serverSignature", Base64.getEncoder().encodeToString(hmac(hmac(saltedPassword, "Server Key"), authMessage)));
            return sasl(false, "v=" + login.get("serverSignature"));
        } catch (Exception e) {
            login.clear();
            return error(18, "AuthenticationFailed", "Authentication failed: " + e);
        }
    }

    private static Map<String, String> fields(String message) {
        Map<String, String> fields = new HashMap<>();
        for (String field : message.split(",")) {
            if (field.length() > 1 && field.charAt(1) == '=') {
                fields.put(field.substring(0, 1), field.substring(2));
            }
        }
        return fields;
    }

    private static byte[] hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static BsonDocument sasl(boolean done, String payload) {
        return new BsonDocument("conversationId", new BsonInt32(1)).append("done", BsonBoolean.valueOf(done))
                .append("payload", new BsonBinary(payload.getBytes(StandardCharsets.UTF_8))).append("ok", new BsonDouble(1));
    }

    private static BsonDocument ok() {
        return new BsonDocument("ok", new BsonDouble(1));
    }

    private static BsonDocument error(int code, String codeName, String message) {
        return new BsonDocument("ok", new BsonDouble(0)).append("errmsg", new BsonString(message)).append("code", new BsonInt32(code))
                .append("codeName", new BsonString(codeName));
    }
}
