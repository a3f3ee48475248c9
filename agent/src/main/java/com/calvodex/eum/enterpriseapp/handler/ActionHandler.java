package com.calvodex.eum.enterpriseapp.handler;

import com.calvodex.eum.enterpriseapp.sender.ActionResponse;

public interface ActionHandler {

    /** Default maximum allowed time to handle an ACTION_REQUEST. */
    int DEFAULT_TIMEOUT_SECONDS = 300;

    ActionResponse handle();

    /**
     * 300 seconds unless a handler overrides this; the before/after hooks do nothing by default.
     */
    default int getTimeoutSeconds() { return DEFAULT_TIMEOUT_SECONDS; }

    default void beforeHandle() {}

    default void afterHandle() {}
}
