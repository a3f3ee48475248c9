// Stands in for the exception type of the commercial SSH client library (com.maverick.*, served by
// no registry).
package com.maverick.ssh;

public class SshException extends Exception {

    public SshException(String message) {
        super(message);
    }

    public SshException(String message, Throwable cause) {
        super(message, cause);
    }
}
