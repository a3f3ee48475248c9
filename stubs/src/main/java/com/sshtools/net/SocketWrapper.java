// Stands in for the socket transport of the commercial SSH client library (com.sshtools.*, served
// by no registry): an SSH session runs over the connected socket it wraps.
package com.sshtools.net;

import java.net.Socket;

public class SocketWrapper {

    private final Socket socket;

    public SocketWrapper(Socket socket) {
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }
}
