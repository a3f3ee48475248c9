// Stands in for the event class of the commercial SSH client library (com.maverick.*, served by no
// registry): an event with a source, a numeric id and named attributes.
package com.maverick.events;

import java.util.HashMap;
import java.util.Map;

public class Event {

    private final Object source;
    private final int id;
    private final Map<String, Object> attributes = new HashMap<>();

    public Event(Object source, int id) {
        this.source = source;
        this.id = id;
    }

    public Object getSource() {
        return source;
    }

    public int getId() {
        return id;
    }

    public Event addAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
