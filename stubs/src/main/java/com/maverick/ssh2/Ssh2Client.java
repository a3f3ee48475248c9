// Stands in for the SSH2 client of the commercial SSH client library (com.maverick.*, served by no
// registry); JSch does the protocol work. JSch runs key exchange and user authentication as one
// step on one connection, so the work is split: connect runs the key exchange on the caller's
// socket and asks the server (method "none") which authentication methods it accepts, and that
// connection then ends; each authenticate runs the key exchange and one method on a new connection
// to the same address, and the connection that authenticates carries the SFTP channel. A partial
// success that no further configured method completes is reported as FAILED. Every session is
// first checked against the licence (see LicenseManager), which refuses it.
package com.maverick.ssh2;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserAuthNone;
import com.jcraft.jsch.UserInfo;
import com.maverick.events.Event;
import com.maverick.events.EventServiceImplementation;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Ssh2Client implements SshClient {

    /** Fired once the server's key-exchange proposal has been read, with its algorithm lists. */
    public static final int EVENT_KEY_EXCHANGE_INIT = 3;

    private final Ssh2Context context;
    private final String host;
    private final int port;
    private final int timeout;
    private final String username;
    private String[] authenticationMethods = new String[0];
    private String keyExchangeInUse = "none";
    private String hostKeyInUse = "none";
    private String macInUseSC = "none";
    private boolean connected = false;
    private Session session;

    private Ssh2Client(Ssh2Context context, Socket socket, String username) throws SocketException {
        this.context = context;
        this.host = socket.getInetAddress().getHostAddress();
        this.port = socket.getPort();
        this.timeout = socket.getSoTimeout();
        this.username = username;
    }

    public static Ssh2Client connect(Ssh2Context context, Socket socket, String username) throws SshException {
        LicenseManager.checkLicense();
        Ssh2Client client;
        try {
            client = new Ssh2Client(context, socket, username);
        } catch (SocketException e) {
            throw new SshException(e.getMessage(), e);
        }
        client.probe(socket, username);
        client.connected = true;
        return client;
    }

    public Ssh2Context getContext() {
        return context;
    }

    public String getKeyExchangeInUse() {
        return keyExchangeInUse;
    }

    public String getHostKeyInUse() {
        return hostKeyInUse;
    }

    public String getMacInUseSC() {
        return macInUseSC;
    }

    public String[] getAuthenticationMethods(String user) throws SshException {
        if (!user.equals(username)) {
            return probe(null, user);
        }
        return authenticationMethods;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAuthenticated() {
        return session != null && session.isConnected();
    }

    @Override
    public int authenticate(SshAuthentication auth) throws SshException {
        if (!(auth instanceof AuthenticationClient)) {
            throw new SshException("Authentication " + auth.getMethod() + " is not an SSH2 authentication");
        }
        try {
            ((AuthenticationClient) auth).authenticate(new AuthenticationProtocol(this), "ssh-connection");
        } catch (AuthenticationResult result) {
            return result.getResult();
        }
        return SshAuthentication.FAILED;
    }

    @Override
    public void exit() {
        connected = false;
        if (session != null) {
            session.disconnect();
        }
    }

    /** Opens an SFTP channel on the authenticated connection. */
    public ChannelSftp openSftpChannel() throws SshException {
        if (!isAuthenticated()) {
            throw new SshException("The client is not authenticated");
        }
        try {
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(timeout);
            return channel;
        } catch (JSchException e) {
            throw failure(e);
        }
    }

    /**
     * Key exchange and the "none" request on the given socket (or a new connection when null).
     * Fires EVENT_KEY_EXCHANGE_INIT when the server's proposal was read, then returns the methods
     * the server accepts for the user; a server that accepts "none" leaves the client authenticated.
     */
    private String[] probe(Socket socket, String user) throws SshException {
        Probe probe = new Probe();
        Session probeSession = newSession(new JSch(), user, socket);
        probeSession.setUserInfo(probe);
        probeSession.setLogger(probe);
        probeSession.setConfig("userauth.none", NoneProbe.class.getName());
        probeSession.setConfig("PreferredAuthentications", "none");
        JSchException failure = null;
        try {
            probeSession.connect(timeout);
        } catch (JSchException e) {
            failure = e;
            probeSession.disconnect();
        }
        if (!probe.serverProposal.isEmpty()) {
            Event event = new Event(this, EVENT_KEY_EXCHANGE_INIT);
            event.addAttribute("REMOTE_KEY_EXCHANGES", probe.serverProposal.get("KEX algorithms"));
            event.addAttribute("REMOTE_PUBLICKEYS", probe.serverProposal.get("host key algorithms"));
            event.addAttribute("REMOTE_SC_MACS", probe.serverProposal.get("MACs s2c"));
            EventServiceImplementation.getInstance().fireEvent(event);
        }
        if (!probe.answered) {
            throw failure(failure);
        }
        keyExchangeInUse = probe.keyExchange;
        hostKeyInUse = probe.hostKey;
        macInUseSC = probe.macSC;
        if (failure == null) {
            session = probeSession;
        }
        String[] methods = (probe.methods == null || probe.methods.isEmpty()) ? new String[0] : probe.methods.split(",");
        if (user.equals(username)) {
            authenticationMethods = methods;
        }
        return methods;
    }

    /** One authentication method on a new connection; always ends by throwing the outcome. */
    void login(String user, String method, String password, SshPublicKey publicKey, SshPrivateKey privateKey)
            throws SshException, AuthenticationResult {
        JSch jsch = new JSch();
        if (privateKey != null) {
            byte[] publicKeyLine = (publicKey == null) ? null : publicKey.toString().getBytes(StandardCharsets.US_ASCII);
            byte[] passphrase = (privateKey.getPassphrase() == null) ? null : privateKey.getPassphrase().getBytes(StandardCharsets.UTF_8);
            try {
                jsch.addIdentity(user, privateKey.getKeyFile(), publicKeyLine, passphrase);
            } catch (JSchException e) {
                throw failure(e);
            }
        }
        Session loginSession = newSession(jsch, user, null);
        if (password != null) {
            loginSession.setPassword(password.getBytes(StandardCharsets.UTF_8));
        }
        loginSession.setConfig("PreferredAuthentications", method);
        try {
            loginSession.connect(timeout);
        } catch (JSchException e) {
            loginSession.disconnect();
            String message = String.valueOf(e.getMessage());
            if (message.startsWith("Auth fail") || message.startsWith("Auth cancel")) {
                throw new AuthenticationResult(SshAuthentication.FAILED, String.join(",", authenticationMethods));
            }
            throw failure(e);
        }
        session = loginSession;
        throw new AuthenticationResult(SshAuthentication.COMPLETE, "");
    }

    private Session newSession(JSch jsch, String user, Socket socket) throws SshException {
        Session newSession;
        try {
            newSession = jsch.getSession(user, host, port);
        } catch (JSchException e) {
            throw failure(e);
        }
        // host keys are not verified, as no verification is configured by the callers
        newSession.setConfig("StrictHostKeyChecking", "no");
        newSession.setConfig("kex", context.keyExchanges());
        newSession.setConfig("server_host_key", context.publicKeys());
        newSession.setConfig("mac.c2s", context.macsCS());
        newSession.setConfig("mac.s2c", context.macsSC());
        newSession.setConfig("cipher.c2s", context.ciphers());
        newSession.setConfig("cipher.s2c", context.ciphers());
        if (socket != null) {
            newSession.setSocketFactory(new ConnectedSocket(socket));
        }
        return newSession;
    }

    /** The message and cause of the underlying I/O failure where there is one, e.g. a read timeout. */
    private static SshException failure(Exception e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root instanceof IOException) {
            return new SshException(root.getMessage(), root);
        }
        return new SshException(e.getMessage(), e);
    }

    /** Hands JSch the socket the caller has already connected. */
    private static class ConnectedSocket implements SocketFactory {

        private final Socket socket;

        ConnectedSocket(Socket socket) {
            this.socket = socket;
        }

        @Override
        public Socket createSocket(String host, int port) {
            return socket;
        }

        @Override
        public InputStream getInputStream(Socket s) throws IOException {
            return s.getInputStream();
        }

        @Override
        public OutputStream getOutputStream(Socket s) throws IOException {
            return s.getOutputStream();
        }
    }

    /** What a probe learns: JSch logs the server's proposal, NoneProbe records the rest. */
    private static class Probe implements UserInfo, Logger {

        private static final String SERVER_PROPOSAL = "server proposal: ";

        final Map<String, String> serverProposal = new HashMap<>();
        boolean answered = false;
        String methods;
        String keyExchange;
        String hostKey;
        String macSC;

        @Override
        public boolean isEnabled(int level) {
            return true;
        }

        @Override
        public void log(int level, String message) {
            if (message != null && message.startsWith(SERVER_PROPOSAL)) {
                String entry = message.substring(SERVER_PROPOSAL.length());
                int separator = entry.indexOf(": ");
                if (separator > 0) {
                    serverProposal.put(entry.substring(0, separator), entry.substring(separator + 2));
                }
            }
        }

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return false;
        }

        @Override
        public void showMessage(String message) {
        }
    }

    /** JSch's "none" request, recording the negotiated algorithms and the server's answer. */
    public static class NoneProbe extends UserAuthNone {

        @Override
        public boolean start(Session probeSession) throws Exception {
            boolean accepted = super.start(probeSession);
            Probe probe = (Probe) probeSession.getUserInfo();
            probe.keyExchange = orNone(probeSession.getKexAlgorithm());
            probe.hostKey = orNone(probeSession.getServerHostKeyAlgorithm());
            probe.macSC = orNone(probeSession.getMacAlgorithmS2C());
            probe.methods = getMethods();
            probe.answered = true;
            return accepted;
        }

        private static String orNone(String algorithm) {
            return (algorithm == null) ? "none" : algorithm;
        }
    }
}
