/*
 * Checked exception; the manager collector turns it into error code 10001.
 */
package com.calvodex.eum.hpe.morpheus.exception;

public class HpeInvalidLoginException extends Exception {

    public HpeInvalidLoginException() {
    }

    public HpeInvalidLoginException(String message) {
        super(message);
    }
}
