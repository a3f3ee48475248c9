/*
 * Checked exception reporting the fixed code 10202 through getErrorCode; any message is passed
 * straight to Exception.
 */
package com.calvodex.eum.vmware.exceptions;

public class UnauthorizedRequestException extends Exception {
    private int errorCode= 10202;

    public UnauthorizedRequestException() {
        super();
    }

    public UnauthorizedRequestException(String errorMessage) {
        super(errorMessage);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
