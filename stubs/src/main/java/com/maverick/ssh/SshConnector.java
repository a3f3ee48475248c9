// Stands in for the connector of the commercial SSH client library (com.maverick.*, served by no
// registry): holds the SSH2 algorithm preferences and starts client sessions over a connected
// socket.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketWrapper;

public class SshConnector {

    private final Ssh2Context context = new Ssh2Context();

    private SshConnector() {
    }

    public static SshConnector createInstance() throws SshException {
        return new SshConnector();
    }

    /** Only SSH2 is served. */
    public Ssh2Context getContext(int version) throws SshException {
        if (version != 2) {
            throw new SshException("SSH version " + version + " is not supported");
        }
        return context;
    }

    public SshClient connect(SocketWrapper transport, String username) throws SshException {
        return Ssh2Client.connect(context, transport.getSocket(), username);
    }
}
