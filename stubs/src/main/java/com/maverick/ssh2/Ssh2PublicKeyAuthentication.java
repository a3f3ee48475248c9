// Stands in for the SSH2 public-key authentication of the commercial SSH client library
// (com.maverick.*, served by no registry).
package com.maverick.ssh2;

import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshException;

public class Ssh2PublicKeyAuthentication extends PublicKeyAuthentication implements AuthenticationClient {

    @Override
    public void authenticate(AuthenticationProtocol authentication, String servicename) throws SshException, AuthenticationResult {
        authentication.authenticate(getUsername(), getMethod(), null, getPublicKey(), getPrivateKey());
    }
}
