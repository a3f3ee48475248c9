// Stands in for the authentication outcome of the commercial SSH client library (com.maverick.*,
// served by no registry): thrown by an authentication request with one of the SshAuthentication
// results and the methods the server lets continue.
package com.maverick.ssh2;

public class AuthenticationResult extends Exception {

    private final int result;
    private final String authenticationMethods;

    public AuthenticationResult(int result, String authenticationMethods) {
        super("Authentication result " + result);
        this.result = result;
        this.authenticationMethods = authenticationMethods;
    }

    public int getResult() {
        return result;
    }

    /** Comma-separated. */
    public String getAuthenticationMethods() {
        return authenticationMethods;
    }
}
