package com.calvodex.eum.agent.util;

/**
 * Progress of a data collection, sent to the client of a streaming request as it happens.
 */
public enum EventStatus {

    PROCESSING("Processing the request"),
    STARTING_BROWSER_AGENT("Starting the browser agent");

    private final String message;

    EventStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
