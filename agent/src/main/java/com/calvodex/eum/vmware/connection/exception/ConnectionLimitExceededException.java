/*
 * Checked exception for going over a connection limit, built from a message alone or from a
 * message and a cause.
 */
package com.calvodex.eum.vmware.connection.exception;

public class ConnectionLimitExceededException extends Exception{

    public ConnectionLimitExceededException(final String message){
        super(message);
    }

    public ConnectionLimitExceededException(final String message, final Throwable throwable){
        super(message, throwable);
    }
}
