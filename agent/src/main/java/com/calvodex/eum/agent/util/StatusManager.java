package com.calvodex.eum.agent.util;

import java.util.function.Consumer;

/**
 * Hands status events of the data collection running in this thread to the listener the request
 * registered. Without a listener (a scheduled collection) events go nowhere.
 */
public class StatusManager {

    private static final ThreadLocal<Consumer<String>> LISTENER = new ThreadLocal<>();

    public static void addListener(Consumer<String> listener) {
        LISTENER.set(listener);
    }

    public static void fireEvent(EventStatus status) {
        Consumer<String> listener = LISTENER.get();
        if (listener != null) {
            listener.accept(status.getMessage());
        }
    }

    public static void remove() {
        LISTENER.remove();
    }
}
