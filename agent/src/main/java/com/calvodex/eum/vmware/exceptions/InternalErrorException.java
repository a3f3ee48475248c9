/*
 * Checked exception with an optional message; getErrorCode returns the fixed 10203, since nothing
 * reassigns the field.
 */
package com.calvodex.eum.vmware.exceptions;

public class InternalErrorException extends Exception {
    private int errorCode = 10203;

    public InternalErrorException() {
        super();
    }

    public InternalErrorException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
