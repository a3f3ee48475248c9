/*
 * Checked exception carrying only a caller-supplied message, with no error code.
 */
package com.calvodex.eum.vmware.exception;

public class InvalidManagedObjectReference extends Exception {
    public InvalidManagedObjectReference(String errorMessage) {
        super(errorMessage);
    }
}
