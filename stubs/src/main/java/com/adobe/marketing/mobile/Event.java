/* Stand-in for the core mobile SDK (not served by any registry): an event on the core's event hub. */
package com.adobe.marketing.mobile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only a name, type, source and data; the SDK's event also carries a unique identifier and a
 * timestamp, which this stub lacks.
 */
public final class Event {
    private final String name;
    private final String type;
    private final String source;
    private Map<String, Object> eventData;

    private Event(final String name, final String type, final String source) {
        this.name = name;
        this.type = type;
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSource() {
        return source;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + source + ") " + eventData;
    }

    public static class Builder {
        private final Event event;

        public Builder(final String name, final String type, final String source) {
            event = new Event(name, type, source);
        }

        public Builder setEventData(final Map<String, Object> data) {
            event.eventData = data == null ? null : Collections.unmodifiableMap(new HashMap<String, Object>(data));
            return this;
        }

        public Event build() {
            return event;
        }
    }
}
