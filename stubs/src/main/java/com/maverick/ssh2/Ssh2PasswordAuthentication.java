// Stands in for the SSH2 password authentication of the commercial SSH client library
// (com.maverick.*, served by no registry).
package com.maverick.ssh2;

import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshException;

public class Ssh2PasswordAuthentication extends PasswordAuthentication implements AuthenticationClient {

    @Override
    public void authenticate(AuthenticationProtocol authentication, String servicename) throws SshException, AuthenticationResult {
        authentication.authenticate(getUsername(), getMethod(), getPassword(), null, null);
    }
}
