// Stands in for the SSH2 user-authentication protocol of the commercial SSH client library
// (com.maverick.*, served by no registry): sends one authentication request for its client (see
// Ssh2Client) and throws the outcome as an AuthenticationResult.
package com.maverick.ssh2;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

public class AuthenticationProtocol {

    private final Ssh2Client client;

    AuthenticationProtocol(Ssh2Client client) {
        this.client = client;
    }

    void authenticate(String username, String method, String password, SshPublicKey publicKey, SshPrivateKey privateKey)
            throws SshException, AuthenticationResult {
        client.login(username, method, password, publicKey, privateKey);
    }
}
