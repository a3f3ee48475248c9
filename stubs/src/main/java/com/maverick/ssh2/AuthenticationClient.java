// Stands in for the SSH2 authentication interface of the commercial SSH client library
// (com.maverick.*, served by no registry): an authentication that runs itself through the client's
// authentication protocol and ends by throwing its AuthenticationResult.
package com.maverick.ssh2;

import com.maverick.ssh.SshException;

public interface AuthenticationClient {

    void authenticate(AuthenticationProtocol authentication, String servicename) throws SshException, AuthenticationResult;
}
