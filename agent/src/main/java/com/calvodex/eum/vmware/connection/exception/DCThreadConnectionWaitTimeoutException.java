/*
 * Checked exception, with a message only, raised when waiting for a connection times out.
 */
package com.calvodex.eum.vmware.connection.exception;

public class DCThreadConnectionWaitTimeoutException extends Exception {
    public DCThreadConnectionWaitTimeoutException(final String message){
        super(message);
    }
}
