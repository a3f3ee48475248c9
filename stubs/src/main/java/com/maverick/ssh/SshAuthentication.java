// Stands in for the authentication interface of the commercial SSH client library (com.maverick.*,
// served by no registry), with the results SshClient.authenticate returns.
package com.maverick.ssh;

public interface SshAuthentication {

    int COMPLETE = 1;
    int FAILED = 2;

    void setUsername(String username);

    String getUsername();

    String getMethod();
}
