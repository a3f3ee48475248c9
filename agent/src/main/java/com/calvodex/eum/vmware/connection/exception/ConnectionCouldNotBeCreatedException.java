/*
 * Checked exception that carries both a message and the underlying cause when a connection cannot
 * be created.
 */
package com.calvodex.eum.vmware.connection.exception;

public class ConnectionCouldNotBeCreatedException extends Exception{
    public ConnectionCouldNotBeCreatedException(String message, Throwable cause){
        super(message, cause);
    }
}
