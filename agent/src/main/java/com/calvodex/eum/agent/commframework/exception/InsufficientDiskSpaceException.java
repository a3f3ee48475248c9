package com.calvodex.eum.agent.commframework.exception;

/**
 * Thrown before a poller upgrade when the disk cannot hold the upgrade files.
 */
public class InsufficientDiskSpaceException extends Exception {

    public InsufficientDiskSpaceException(String message) {
        super(message);
    }
}
