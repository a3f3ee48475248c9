// Stands in for the WebSphere admin client's connector exception
// (com.ibm.websphere.management.exception), which no registry serves: the connection to the
// server's MBeans could not be made or broke off.
package com.ibm.websphere.management.exception;

public class ConnectorException extends Exception {

    public ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
