package com.calvodex.eum.url.wsdatacollection;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Base of WebSocketURLDataCollector. The collector is created without arguments, learns the URI,
 * draft and headers only while it runs and opens the (SSL)socket itself. So the Java-WebSocket
 * client is created late, in initWebSocketClient, runs over the socket given to setSocket and hands
 * its events to the callbacks of this class. A new client is created on each init, which the SNI
 * retry of the collector relies on.
 */
public abstract class WebSocketClient {
    protected URI uri;
    private org.java_websocket.client.WebSocketClient client;
    private Socket socket;

    public void initWebSocketClient(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
        this.uri = serverUri;
        this.client = new Client(serverUri, protocolDraft, httpHeaders, connectTimeout);
    }

    public void initWebSocketClient(URI serverUri, Draft protocolDraft, int connectTimeout) {
        initWebSocketClient(serverUri, protocolDraft, null, connectTimeout);
    }

    /**
     * The socket must already be connected (and for wss the TLS handshake done); the WebSocket
     * handshake is then sent over it by connectBlocking.
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
        client.setSocket(socket);
    }

    public Socket getSocket() {
        return socket;
    }

    public void clearSocket() {
        socket = null;
    }

    public void closeSocket() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    public boolean connectBlocking(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return client.connectBlocking(timeout, timeUnit);
    }

    public void closeBlocking() throws InterruptedException {
        client.closeBlocking();
    }

    public void send(String text) {
        client.send(text);
    }

    public void sendPing() {
        client.sendPing();
    }

    public abstract void onOpen(ServerHandshake handshakedata);

    public abstract void onMessage(String message);

    public abstract void onClose(int code, String reason, boolean remote);

    public abstract void onError(Exception ex);

    // Whether private IPs must not be monitored; the collector answers from its configuration.
    public abstract boolean isRestrictPrivateIp();

    // The hooks below do nothing here, as in the WebSocket library; subclasses override them.
    public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response)
            throws InvalidDataException {
    }

    public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException {
    }

    public void onWebsocketPong(WebSocket conn, Framedata f) {
    }

    private class Client extends org.java_websocket.client.WebSocketClient {

        Client(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
            super(serverUri, protocolDraft, httpHeaders, connectTimeout);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            WebSocketClient.this.onOpen(handshakedata);
        }

        @Override
        public void onMessage(String message) {
            WebSocketClient.this.onMessage(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            WebSocketClient.this.onClose(code, reason, remote);
        }

        @Override
        public void onError(Exception ex) {
            WebSocketClient.this.onError(ex);
        }

        @Override
        public void onWebsocketHandshakeReceivedAsClient(WebSocket conn, ClientHandshake request, ServerHandshake response)
                throws InvalidDataException {
            WebSocketClient.this.onWebsocketHandshakeReceivedAsClient(conn, request, response);
        }

        @Override
        public void onWebsocketHandshakeSentAsClient(WebSocket conn, ClientHandshake request) throws InvalidDataException {
            WebSocketClient.this.onWebsocketHandshakeSentAsClient(conn, request);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata f) {
            WebSocketClient.this.onWebsocketPong(conn, f);
        }

        // The TLS handshake and the host name check (unless ignoreHostName) are done by the
        // collector before the socket is handed over, so the parameters are left as they are.
        @Override
        protected void onSetSSLParameters(SSLParameters sslParameters) {
        }
    }
}
