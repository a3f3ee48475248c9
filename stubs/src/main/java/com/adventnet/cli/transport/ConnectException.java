// Stands in for the vendor's CLI library (com.adventnet.cli): the failure to reach the device of a
// command-line session (no route, refused, timed out, SSH handshake failed).
package com.adventnet.cli.transport;

public class ConnectException extends Exception {

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
