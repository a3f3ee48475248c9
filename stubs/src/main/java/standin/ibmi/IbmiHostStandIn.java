// Stands in for an IBM i system, a host that can't be had here: its host servers as IBM's Toolbox
// for Java (jt400, the agent's library) reaches them over TCP, on loopback. The port mapper (port
// 449, so the stand-in needs root or CAP_NET_BIND_SERVICE) maps as-signon to port 8476 and
// as-rmtcmd to 8475 and refuses every other service (database, print, data queue, file, central),
// which the Toolbox then reports as not started. It answers from the data file named on the
// command line:
//   version, ccsid    the release (e.g. "V7R2M0") and the CCSID of the system's jobs (EBCDIC, e.g. 37)
//   systemName        the name QWCRSSTS reports
//   users             [{user, password, daysUntilPasswordExpire}]: the sign-on server's exchange of
//                     attributes and its sign-on request, and the remote command server's start
//                     request, check the user and its password substitute (password level 2,
//                     SHA-1, with both sides' seeds) and refuse an unknown user or a wrong password
//                     with the system's return codes
//   systemValues      {name: value} for the programs QWCRSVAL (system values) and QWCRNETA
//                     (network attributes): a string is a character value, a number a binary one;
//                     a value the file lacks is refused with CPF1028
//   systemStatus      the figures of QWCRSSTS format SSTS0100/SSTS0200 by name, in their units
//                     (e.g. percentSystemASPUsed 61.25), and pools [{id, name, size, reservedSize,
//                     databasePages, databaseFaults, nonDatabasePages, nonDatabaseFaults}] for the
//                     formats SSTS0300 and SSTS0400
// The remote command server runs program calls: QWCRTVCA (the server job's name, which the Toolbox
// asks before each call), QSYRUSRI (format USRI0300: the profile name, status and days until the
// password expires), QWCRSVAL, QWCRNETA and QWCRSSTS; any other program is answered as not found
// (CPF9811), and a CL command as failed (CPD0030): the stand-in runs none.
// Usage: IbmiHostStandIn <data.json> [--bind 127.0.0.1]
package standin.ibmi;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IbmiHostStandIn implements Closeable {

    static final int PORT_MAPPER = 449;
    static final int SIGNON = 8476;
    static final int RMTCMD = 8475;

    /** SSTS0100 and SSTS0200 figures: name, format, offset, scale of the binary field. */
    private static final Object[][] STATUS_FIELDS = {
        {"usersCurrentSignedOn", 1, 24, 1}, {"usersTemporarilySignedOff", 1, 28, 1}, {"usersSuspendedBySystemRequest", 1, 32, 1},
        {"usersSuspendedByGroupJobs", 1, 36, 1}, {"usersSignedOffWithPrinterOutputWaitingToPrint", 1, 40, 1},
        {"batchJobsWaitingForMessage", 1, 44, 1}, {"batchJobsRunning", 1, 48, 1}, {"batchJobsHeldWhileRunning", 1, 52, 1},
        {"batchJobsEnding", 1, 56, 1}, {"batchJobsWaitingToRunOrAlreadyScheduled", 1, 60, 1}, {"batchJobsHeldOnJobQueue", 1, 64, 1},
        {"batchJobsOnAHeldJobQueue", 1, 68, 1}, {"batchJobsOnUnassignedJobQueue", 1, 72, 1},
        {"batchJobsEndedWithPrinterOutputWaitingToPrint", 1, 76, 1},
        {"percentProcessingUnitUsed", 2, 32, 10}, {"jobsInSystem", 2, 36, 1}, {"percentPermanentAddresses", 2, 40, 1000},
        {"percentTemporaryAddresses", 2, 44, 1000}, {"systemASP", 2, 48, 1}, {"percentSystemASPUsed", 2, 52, 10000},
        {"totalAuxiliaryStorage", 2, 56, 1}, {"currentUnprotectedStorageUsed", 2, 60, 1}, {"maximumUnprotectedStorageUsed", 2, 64, 1},
        {"percentDBCapability", 2, 68, 10}, {"numberOfPartitions", 2, 76, 1}, {"partitionIdentifier", 2, 80, 1},
        {"currentProcessingCapacity", 2, 88, 100}, {"numberOfProcessors", 2, 96, 1}, {"activeJobsInSystem", 2, 100, 1},
        {"activeThreadsInSystem", 2, 104, 1}, {"maximumJobsInSystem", 2, 108, 1}, {"percentCurrentInteractivePerformance", 2, 128, 1},
        {"percentUncappedCPUCapacityUsed", 2, 132, 10}, {"percentSharedProcessorPoolUsed", 2, 136, 10}};

    private final JSONObject system;
    private final Charset ebcdic;
    private final int vrm;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    IbmiHostStandIn(JSONObject system) {
        this.system = system;
        this.ebcdic = Charset.forName(String.format("IBM%03d", system.optInt("ccsid", 37)));
        String version = system.optString("version", "V7R2M0");
        this.vrm = (Character.getNumericValue(version.charAt(1)) << 16) | (Character.getNumericValue(version.charAt(3)) << 8)
                | Character.getNumericValue(version.charAt(5));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: IbmiHostStandIn <data.json> [--bind 127.0.0.1]");
            System.exit(2);
        }
        start(new File(args[0]), args.length > 2 && args[1].equals("--bind") ? args[2] : "127.0.0.1");
        System.out.println("IBM i host-server stand-in listening on " + (args.length > 2 ? args[2] : "127.0.0.1")
                + " (port mapper 449, as-signon 8476, as-rmtcmd 8475) with " + args[0]);
        Thread.currentThread().join();
    }

    /** Listens on the port mapper's and the two servers' ports until closed. */
    public static IbmiHostStandIn start(File dataFile, String bind) throws IOException {
        IbmiHostStandIn host = new IbmiHostStandIn(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        try {
            host.listen(bind, PORT_MAPPER, host::portMapper);
            host.listen(bind, SIGNON, host::signonServer);
            host.listen(bind, RMTCMD, host::commandServer);
        } catch (IOException e) {
            host.close();
            throw e;
        }
        return host;
    }

    @Override
    public void close() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private interface Conversation {
        void serve(Socket socket) throws IOException;
    }

    private void listen(String bind, int port, Conversation conversation) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(bind));
        listeners.add(listener);
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread connection = new Thread(() -> {
                        try (Socket s = socket) {
                            conversation.serve(s);
                        } catch (IOException e) {
                            // the client went away
                        }
                    }, "ibmi-standin-" + port);
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "ibmi-standin-listener-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The request is the service name in ASCII; the answer '+' and the port, or '-'. */
    private void portMapper(Socket socket) throws IOException {
        byte[] name = new byte[64];
        int length = socket.getInputStream().read(name);
        String service = length <= 0 ? "" : new String(name, 0, length, StandardCharsets.US_ASCII);
        int port = service.equals("as-signon") ? SIGNON : service.equals("as-rmtcmd") ? RMTCMD : -1;
        socket.getOutputStream().write(ByteBuffer.allocate(5).put((byte) (port > 0 ? '+' : '-')).putInt(Math.max(port, 0)).array());
        socket.getOutputStream().flush();
    }

    // ---- the host servers' data streams: a 20-byte header, then a template and LL/CP fields ----

    private static byte[] read(InputStream in) throws IOException {
        byte[] header = new byte[20];
        try {
            new DataInputStream(in).readFully(header);
        } catch (EOFException e) {
            return null;
        }
        byte[] request = Arrays.copyOf(header, ByteBuffer.wrap(header).getInt());
        new DataInputStream(in).readFully(request, 20, request.length - 20);
        return request;
    }

    private static int id(byte[] request) {
        return ByteBuffer.wrap(request).getShort(18) & 0xFFFF;
    }

    /** A reply to the request: its server id, instance and correlation, then the body given. */
    private static void reply(OutputStream out, byte[] request, int replyId, byte headerAttribute, byte[] body) throws IOException {
        ByteBuffer reply = ByteBuffer.allocate(20 + body.length);
        reply.putInt(20 + body.length).put((byte) 0).put(headerAttribute).put(request, 6, 10).putShort((short) 0).putShort((short) replyId).put(body);
        out.write(reply.array());
        out.flush();
    }

    /** An LL/CP field: its length, code point and data. */
    private static byte[] field(int codePoint, byte[] data) {
        return ByteBuffer.allocate(6 + data.length).putInt(6 + data.length).putShort((short) codePoint).put(data).array();
    }

    /** The data of the LL/CP field of that code point, from offset on, or null. */
    private static byte[] find(byte[] request, int offset, int codePoint) {
        ByteBuffer b = ByteBuffer.wrap(request);
        while (offset + 6 <= request.length) {
            int length = b.getInt(offset);
            if ((b.getShort(offset + 4) & 0xFFFF) == codePoint) {
                return Arrays.copyOfRange(request, offset + 6, offset + length);
            }
            if (length < 6) {
                return null;
            }
            offset += length;
        }
        return null;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        return all.toByteArray();
    }

    private byte[] text(String s, int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 0x40);
        byte[] encoded = s.getBytes(ebcdic);
        System.arraycopy(encoded, 0, bytes, 0, Math.min(length, encoded.length));
        return bytes;
    }

    private String text(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, ebcdic).trim();
    }

    /**
     * 0 when the user is known and the substitute is SHA-1(SHA-1(user, password), server seed,
     * client seed, user, sequence 1), the user id being 10 UTF-16 characters; else the system's
     * return code for an unknown user or a wrong password.
     */
    private int check(byte[] userEbcdic, byte[] substitute, byte[] clientSeed, byte[] serverSeed) {
        if (userEbcdic == null || substitute == null || clientSeed == null) {
            return 0x0001000B;
        }
        String userId = new String(userEbcdic, 0, 10, ebcdic);
        JSONObject user = user(userId.trim());
        if (user == null) {
            return 0x00020001;
        }
        try {
            byte[] userBytes = userId.getBytes(StandardCharsets.UTF_16BE);
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] token = sha.digest(concat(userBytes, user.getString("password").trim().getBytes(StandardCharsets.UTF_16BE)));
            byte[] expected = sha.digest(concat(token, serverSeed, clientSeed, userBytes, new byte[] {0, 0, 0, 0, 0, 0, 0, 1}));
            return MessageDigest.isEqual(expected, substitute) ? 0 : 0x0003000B;
        } catch (Exception e) {
            return 0x00040000;
        }
    }

    private JSONObject user(String name) {
        JSONArray users = system.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("user").equalsIgnoreCase(name)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private byte[] seed() {
        byte[] seed = new byte[8];
        random.nextBytes(seed);
        seed[0] &= 0x7F;
        return seed;
    }

    private byte[] jobName(String job) {
        return field(0x111F, concat(ByteBuffer.allocate(4).putInt(37).array(), text(job, 26)));
    }

    /** The sign-on server: exchange of attributes (0x7003), sign-on (0x7004); a ping is ignored. */
    private void signonServer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] clientSeed = null;
        byte[] serverSeed = seed();
        byte[] request;
        while ((request = read(in)) != null) {
            if (id(request) == 0x7003) {
                clientSeed = find(request, 38, 0x1103);
                reply(out, request, 0xF003, (byte) 0, concat(new byte[4], ByteBuffer.allocate(10).putInt(10).putShort((short) 0x1101).putInt(vrm).array(),
                        ByteBuffer.allocate(8).putInt(8).putShort((short) 0x1102).putShort((short) 10).array(),
                        field(0x1103, serverSeed), field(0x1119, new byte[] {2}), jobName("QZSOSIGN  QUSER     000001")));
            } else if (id(request) == 0x7004) {
                int rc = check(find(request, 21, 0x1104), find(request, 21, 0x1105), clientSeed, serverSeed);
                Calendar now = Calendar.getInstance();
                byte[] date = ByteBuffer.allocate(7).putShort((short) now.get(Calendar.YEAR)).put((byte) (now.get(Calendar.MONTH) + 1))
                        .put((byte) now.get(Calendar.DAY_OF_MONTH)).put((byte) now.get(Calendar.HOUR_OF_DAY)).put((byte) now.get(Calendar.MINUTE))
                        .put((byte) now.get(Calendar.SECOND)).array();
                reply(out, request, 0xF004, (byte) 0, rc != 0 ? ByteBuffer.allocate(4).putInt(rc).array()
                        : concat(new byte[4], field(0x1106, date), field(0x1107, date),
                        field(0x1114, ByteBuffer.allocate(4).putInt(system.optInt("ccsid", 37)).array())));
            }
        }
    }

    /**
     * The remote command server: exchange of seeds (0x7001) and start of the server job (0x7002),
     * exchange of attributes (0x1001) and program calls (0x1003).
     */
    private void commandServer(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] clientSeed = null;
        byte[] serverSeed = seed();
        byte[] request;
        while ((request = read(in)) != null) {
            switch (id(request)) {
                case 0x7001:
                    clientSeed = Arrays.copyOfRange(request, 20, 28);
                    reply(out, request, 0xF001, (byte) 2, concat(new byte[4], serverSeed));
                    break;
                case 0x7002: {
                    int rc = check(find(request, 22, 0x1104), find(request, 22, 0x1105), clientSeed, serverSeed);
                    reply(out, request, 0xF002, (byte) 0, rc != 0 ? ByteBuffer.allocate(4).putInt(rc).array()
                            : concat(new byte[4], jobName("QZRCSRVS  QUSER     000002")));
                    break;
                }
                case 0x1001:
                    reply(out, request, 0x8001, (byte) 0, ByteBuffer.allocate(16).putShort((short) 0).putInt(system.optInt("ccsid", 37))
                            .put("2924".getBytes(ebcdic)).putInt(1).putShort((short) 9).array());
                    break;
                case 0x1002:
                    failure(out, request, 0x8002, 0x0400, "CPD0030 The stand-in runs no CL commands.");
                    break;
                case 0x1003:
                    callProgram(out, request);
                    break;
                default:
                    return;
            }
        }
    }

    private void callProgram(OutputStream out, byte[] request) throws IOException {
        String program = text(request, 20, 10);
        ByteBuffer b = ByteBuffer.wrap(request);
        int count = b.getShort(41);
        byte[][] parameters = new byte[count][];
        int[] usages = new int[count];
        for (int i = 0, offset = 43; i < count; i++) {
            int length = b.getInt(offset);
            parameters[i] = new byte[b.getInt(offset + 6)];
            usages[i] = b.getShort(offset + 10);
            byte[] data = Arrays.copyOfRange(request, offset + 12, offset + length);
            byte[] input = usages[i] / 10 == 2 && data.length > 0 ? decompress(data, parameters[i].length) : data;
            System.arraycopy(input, 0, parameters[i], 0, Math.min(input.length, parameters[i].length));
            offset += length;
        }
        String error;
        try {
            error = run(program, parameters);
        } catch (RuntimeException e) {
            error = "CPF3CF1 " + e;
        }
        if (error != null) {
            failure(out, request, 0x8003, error.startsWith("CPF9811") ? 0x0500 : 0x0501, error);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[4]);
        for (int i = 0; i < count; i++) {
            if (usages[i] % 10 == 2 || usages[i] % 10 == 3) {
                body.write(ByteBuffer.allocate(12).putInt(12 + parameters[i].length).putShort((short) 0x1103)
                        .putInt(parameters[i].length).putShort((short) 12).array());
                body.write(parameters[i]);
            }
        }
        reply(out, request, 0x8003, (byte) 0, body.toByteArray());
    }

    /**
     * The Toolbox's run-length compression of long input parameters: escape byte 0x1B, then either
     * 0x1B (the escape byte itself) or a two-byte pattern and its two-byte repeat count.
     */
    private static byte[] decompress(byte[] data, int length) {
        byte[] out = new byte[length];
        int o = 0;
        for (int i = 0; i < data.length && o < length; ) {
            if (data[i] == 0x1B && data[i + 1] == 0x1B) {
                out[o++] = 0x1B;
                i += 2;
            } else if (data[i] == 0x1B) {
                int repeat = ByteBuffer.wrap(data, i + 3, 2).getShort() & 0xFFFF;
                for (int k = 0; k < repeat && o + 1 < length; k++) {
                    out[o++] = data[i + 1];
                    out[o++] = data[i + 2];
                }
                i += 5;
            } else {
                out[o++] = data[i++];
            }
        }
        return out;
    }

    /** A failed call: the return code and one escape message ("CPFnnnn text"). */
    private void failure(OutputStream out, byte[] request, int replyId, int rc, String message) throws IOException {
        byte[] escape = concat(ByteBuffer.allocate(10).putInt(37).putInt(37).putShort((short) 40).array(),
                lengthAnd("15".getBytes(ebcdic)), lengthAnd(message.substring(0, 7).getBytes(ebcdic)), lengthAnd(text("QCPFMSG", 10)),
                lengthAnd(text("QSYS", 10)), lengthAnd(message.substring(8).getBytes(ebcdic)), lengthAnd(new byte[0]), lengthAnd(new byte[0]));
        reply(out, request, replyId, (byte) 0, concat(ByteBuffer.allocate(4).putShort((short) rc).putShort((short) 1).array(), field(0x1106, escape)));
    }

    private static byte[] lengthAnd(byte[] data) {
        return concat(ByteBuffer.allocate(4).putInt(data.length).array(), data);
    }

    /** Runs the program on the parameters (outputs filled in place); null, or "CPFnnnn text". */
    private String run(String program, byte[][] p) {
        switch (program) {
            case "QSYRUSRI": {
                JSONObject user = user(text(p[3], 0, 10));
                if (user == null) {
                    return "CPF2204 User profile " + text(p[3], 0, 10) + " not found.";
                }
                ByteBuffer usri = ByteBuffer.wrap(p[0]);
                usri.putInt(0, p[0].length).putInt(4, p[0].length).put(8, text(user.getString("user").toUpperCase(), 10))
                        .put(36, text("*ENABLED", 10)).putInt(68, user.optInt("daysUntilPasswordExpire"))
                        // home directory and locale path: CCSID 37, no name
                        .putInt(600, 900).putInt(624, 900).putInt(900, 37);
                return null;
            }
            case "QWCRSVAL":
            case "QWCRNETA": {
                JSONObject values = system.optJSONObject("systemValues");
                int count = ByteBuffer.wrap(p[2]).getInt();
                ByteBuffer out = ByteBuffer.wrap(p[0]).putInt(count);
                int entry = 4 + 4 * count;
                for (int i = 0; i < count; i++) {
                    String name = text(p[3], i * 10, 10);
                    Object value = values == null ? null : values.opt(name);
                    if (value == null) {
                        return "CPF1028 System value " + name + " not valid.";
                    }
                    byte[] data = value instanceof Number ? ByteBuffer.allocate(4).putInt(((Number) value).intValue()).array()
                            : value.toString().getBytes(ebcdic);
                    out.putInt(4 + 4 * i, entry).position(entry);
                    out.put(text(name, 10)).put((byte) (value instanceof Number ? 0xC2 : 0xC3)).put((byte) 0x40).putInt(data.length).put(data);
                    entry = out.position();
                }
                return null;
            }
            case "QWCRTVCA":
                // RTVC0100 with the one attribute the Toolbox asks before each call: the job name
                ByteBuffer.wrap(p[0]).putInt(0, 1).putInt(4, 42).putInt(8, 1009).put(12, (byte) 0xC3).putInt(16, 26)
                        .put(20, text("QZRCSRVS  QUSER     000002", 26));
                return null;
            case "QWCRSSTS":
                return systemStatus(text(p[2], 0, 8), p);
            default:
                return "CPF9811 Program " + program + " not found.";
        }
    }

    private String systemStatus(String format, byte[][] p) {
        JSONObject status = system.optJSONObject("systemStatus") == null ? new JSONObject() : system.getJSONObject("systemStatus");
        ByteBuffer out = ByteBuffer.wrap(p[0]);
        out.putInt(0, p[0].length).putInt(4, p[0].length).put(16, text(system.optString("systemName"), 8));
        int number = format.charAt(5) - '0';
        if (number <= 2) {
            for (Object[] f : STATUS_FIELDS) {
                if ((Integer) f[1] == number && status.has((String) f[0])) {
                    out.putInt((Integer) f[2], (int) Math.round(status.getDouble((String) f[0]) * (Integer) f[3]));
                }
            }
            if (number == 2) {
                out.putLong(140, status.optLong("mainStorageSize"));
            }
            return null;
        }
        // SSTS0300 lists every pool, SSTS0400 the one selected by identifier (parameter 6); the
        // bytes available tell a receiver too small for the entries
        JSONArray pools = status.optJSONArray("pools") == null ? new JSONArray() : status.getJSONArray("pools");
        int selected = p.length > 5 ? ByteBuffer.wrap(p[5]).getInt(20) : 0;
        int header = number == 3 ? 44 : 64;
        int entryLength = number == 3 ? 84 : vrm >= 0x070200 ? 188 : 180;
        int found = 0;
        for (int i = 0; i < pools.length(); i++) {
            JSONObject pool = pools.getJSONObject(i);
            if (selected != 0 && pool.getInt("id") != selected) {
                continue;
            }
            int at = header + found++ * entryLength;
            if (at + entryLength > p[0].length) {
                continue;
            }
            out.putInt(at, pool.getInt("id")).putInt(at + 4, pool.optInt("size")).putInt(at + 8, pool.optInt("reservedSize"))
                    .putInt(at + 16, (int) Math.round(pool.optDouble("databaseFaults", 0) * 10))
                    .putInt(at + 20, (int) Math.round(pool.optDouble("databasePages", 0) * 10))
                    .putInt(at + 24, (int) Math.round(pool.optDouble("nonDatabaseFaults", 0) * 10))
                    .putInt(at + 28, (int) Math.round(pool.optDouble("nonDatabasePages", 0) * 10))
                    .put(at + 44, text(pool.optString("name"), 10)).put(at + 54, text("", 30));
            if (number == 4) {
                out.put(at + 120, text("", 52));
                if (entryLength == 188) {
                    out.putLong(at + 180, pool.optLong("size"));
                }
            }
        }
        out.putInt(0, header + found * entryLength).putInt(4, Math.min(p[0].length, header + found * entryLength))
                .putInt(header - 12, found).putInt(header - 8, header).putInt(header - 4, entryLength);
        if (number == 4) {
            out.putInt(32, status.optInt("mainStorageSize")).putInt(header - 20, found).putInt(header - 16, header)
                    .putInt(header - 12, entryLength).putLong(header - 8, status.optLong("mainStorageSize"));
        }
        return null;
    }
}
