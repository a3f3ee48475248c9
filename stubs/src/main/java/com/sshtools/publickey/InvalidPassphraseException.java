// Stands in for the exception of the commercial SSH client library (com.sshtools.*, served by no
// registry) for a private key whose passphrase does not open it.
package com.sshtools.publickey;

public class InvalidPassphraseException extends Exception {

    public InvalidPassphraseException(String message) {
        super(message);
    }
}
