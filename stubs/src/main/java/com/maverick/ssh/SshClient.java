// Stands in for the client interface of the commercial SSH client library (com.maverick.*, served
// by no registry): one connection to an SSH server.
package com.maverick.ssh;

public interface SshClient {

    boolean isConnected();

    boolean isAuthenticated();

    /** Returns one of the SshAuthentication results. */
    int authenticate(SshAuthentication auth) throws SshException;

    void exit();
}
