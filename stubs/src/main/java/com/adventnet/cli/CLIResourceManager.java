// Stands in for the vendor's CLI library (com.adventnet.cli): the connections a command-line
// session holds open (the SSH session or the telnet socket), so they can all be released at once.
package com.adventnet.cli;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class CLIResourceManager {

    private final List<Closeable> connections = new ArrayList<>();

    synchronized void addConnection(Closeable connection) {
        connections.add(connection);
    }

    /**
     * Closes every connection still held; a failure to close one does not stop the others.
     */
    public synchronized void closeAllConnections() {
        for (Closeable connection : connections) {
            try {
                connection.close();
            } catch (Exception e) {
                // already closed or broken; nothing left to release
            }
        }
        connections.clear();
    }
}
