/*
 * Checked exception; the manager collector turns it into error code 5401.
 */
package com.calvodex.eum.hpe.morpheus.exception;

public class HpeResourceNotFoundException extends Exception {

    public HpeResourceNotFoundException() {
    }

    public HpeResourceNotFoundException(String message) {
        super(message);
    }
}
