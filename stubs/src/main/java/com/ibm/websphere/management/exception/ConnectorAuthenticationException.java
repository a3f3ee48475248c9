// Stands in for the WebSphere admin client's authentication failure
// (com.ibm.websphere.management.exception), which no registry serves: the server refused the
// user name or password.
package com.ibm.websphere.management.exception;

public class ConnectorAuthenticationException extends ConnectorException {

    public ConnectorAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
