// Stands in for the event listener of the commercial SSH client library (com.maverick.*, served by
// no registry).
package com.maverick.events;

public interface EventListener {

    void processEvent(Event event);
}
