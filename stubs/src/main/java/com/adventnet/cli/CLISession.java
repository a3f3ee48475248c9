// Stands in for the vendor's CLI library (com.adventnet.cli): one command-line session to a host,
// over SSH (JSch: password or private-key login, each command on its own exec channel) or telnet
// (commons-net TelnetClient: login and password prompts, then commands read up to the shell
// prompt).
package com.adventnet.cli;

import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.telnet.TelnetClient;

public class CLISession {

    public static final int TELNET = 0;
    public static final int SSH = 1;
    public static final int SSH_KEY = 2;

    private final String host;
    private final int port;
    private final int mode;
    private final String userName;
    private final String secret;
    private final int timeout;
    private final String loginPrompt;
    private final String passwordPrompt;
    private final String prompt;
    private final CLIResourceManager resourceManager = new CLIResourceManager();

    private Session sshSession;
    private TelnetClient telnet;

    /**
     * @param mode     TELNET, SSH (secret is the password) or SSH_KEY (secret is the private key text)
     * @param timeout  connect and read timeout in milliseconds
     * @param loginPrompt, passwordPrompt, prompt  text that ends the login, password and command
     *                 output on telnet; not used over SSH
     */
    public CLISession(String host, int port, int mode, String userName, String secret, int timeout,
            String loginPrompt, String passwordPrompt, String prompt) {
        this.host = host;
        this.port = port;
        this.mode = mode;
        this.userName = userName;
        this.secret = secret;
        this.timeout = timeout;
        this.loginPrompt = loginPrompt;
        this.passwordPrompt = passwordPrompt;
        this.prompt = prompt;
    }

    public void open() throws ConnectException, LoginException {
        if (mode == TELNET) {
            openTelnet();
        } else {
            openSSH();
        }
    }

    private void openSSH() throws ConnectException, LoginException {
        try {
            JSch jsch = new JSch();
            if (mode == SSH_KEY) {
                jsch.addIdentity(userName, secret.getBytes(StandardCharsets.UTF_8), null, null);
            }
            sshSession = jsch.getSession(userName, host, port);
            if (mode != SSH_KEY) {
                sshSession.setPassword(secret);
            }
            sshSession.setConfig("StrictHostKeyChecking", "no");
            sshSession.setTimeout(timeout);
            sshSession.connect(timeout);
            final Session session = sshSession;
            resourceManager.addConnection(session::disconnect);
        } catch (JSchException e) {
            String message = String.valueOf(e.getMessage());
            if (message.contains("Auth fail") || message.contains("Auth cancel") || message.contains("invalid privatekey")) {
                throw new LoginException("Login failed for " + userName + "@" + host + " : " + message, e);
            }
            throw new ConnectException("Unable to connect to " + host + ":" + port + " : " + message, e);
        }
    }

    private void openTelnet() throws ConnectException, LoginException {
        telnet = new TelnetClient();
        // reads go straight to the socket, so its read timeout applies
        telnet.setReaderThread(false);
        try {
            telnet.setConnectTimeout(timeout);
            telnet.connect(host, port);
            telnet.setSoTimeout(timeout);
            final TelnetClient client = telnet;
            resourceManager.addConnection(client::disconnect);
        } catch (IOException e) {
            throw new ConnectException("Unable to connect to " + host + ":" + port + " : " + e.getMessage(), e);
        }
        try {
            readUntil(loginPrompt);
            write(userName);
            readUntil(passwordPrompt);
            write(secret);
            String afterLogin = readUntil(prompt);
            if (afterLogin.toLowerCase().contains("incorrect")) {
                throw new LoginException("Login failed for " + userName + "@" + host);
            }
        } catch (IOException e) {
            throw new LoginException("Login failed for " + userName + "@" + host + " : " + e.getMessage(), e);
        }
    }

    /**
     * Runs one command and returns its output lines (standard output, then error output over SSH;
     * without the echoed command and the closing prompt over telnet).
     */
    public List<String> send(String command) throws IOException {
        if (mode == TELNET) {
            if (telnet == null || !telnet.isConnected()) {
                throw new IOException("Session to " + host + " is not open");
            }
            write(command);
            List<String> lines = new ArrayList<>(Arrays.asList(readUntil(prompt).split("\r?\n")));
            if (!lines.isEmpty() && lines.get(0).trim().endsWith(command.trim())) {
                lines.remove(0);
            }
            if (!lines.isEmpty() && lines.get(lines.size() - 1).trim().endsWith(prompt.trim())) {
                lines.remove(lines.size() - 1);
            }
            return lines;
        }
        if (sshSession == null || !sshSession.isConnected()) {
            throw new IOException("Session to " + host + " is not open");
        }
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) sshSession.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream error = new ByteArrayOutputStream();
            channel.setErrStream(error);
            InputStream in = channel.getInputStream();
            channel.connect(timeout);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            List<String> lines = new ArrayList<>();
            for (String text : new String[] { out.toString(StandardCharsets.UTF_8.name()), error.toString(StandardCharsets.UTF_8.name()) }) {
                for (String line : text.split("\r?\n")) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            }
            return lines;
        } catch (JSchException e) {
            throw new IOException("Unable to run the command on " + host + " : " + e.getMessage(), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    private void write(String line) throws IOException {
        OutputStream out = telnet.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads the telnet stream until it ends with the expected text; a silent host ends the wait
     * with SocketTimeoutException after the session timeout.
     */
    private String readUntil(String expected) throws IOException {
        InputStream in = telnet.getInputStream();
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            sb.append((char) c);
            if (expected != null && sb.toString().trim().endsWith(expected.trim())) {
                return sb.toString();
            }
        }
        if (expected == null) {
            return sb.toString();
        }
        throw new SocketTimeoutException("Connection closed before \"" + expected + "\" was received from " + host);
    }

    /**
     * Ends the session; its connections are closed as well.
     */
    public void close() {
        resourceManager.closeAllConnections();
    }

    public CLIResourceManager getResourceManager() {
        return resourceManager;
    }
}
