// Stands in for the vendor's CLI library (com.adventnet.cli): the device of a command-line session
// refused the user name, password or key.
package com.adventnet.cli.transport;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
