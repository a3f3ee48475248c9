// Stands in for the event service of the commercial SSH client library (com.maverick.*, served by
// no registry): one process-wide list of listeners that every fired event is handed to.
package com.maverick.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventServiceImplementation {

    private static final EventServiceImplementation INSTANCE = new EventServiceImplementation();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventServiceImplementation getInstance() {
        return INSTANCE;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(Event event) {
        for (EventListener listener : listeners) {
            listener.processEvent(event);
        }
    }
}
