package com.calvodex.eum.poller.midserver.client;

/**
 * Host and port of one mid server.
 */
public class MidServerInfo {

    private final String host;
    private final int port;

    public MidServerInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
