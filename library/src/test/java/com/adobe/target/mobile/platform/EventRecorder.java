/*
 * Records events from the core's event hub for the example tests. Its constructor registers one
 * Listener for target request-content events and one for analytics request-content events; each
 * Listener appends what it hears to the static EVENTS list, and named() filters that list. The
 * list is a CopyOnWriteArrayList because listeners append on the hub thread while the test thread
 * reads.
 */
package com.adobe.target.mobile.platform;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.Extension;
import com.adobe.marketing.mobile.ExtensionApi;
import com.adobe.marketing.mobile.ExtensionListener;
import com.adobe.marketing.mobile.MobileCore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test-only extension: records the target and analytics request events that go out on the core's
 * event hub. Register it with {@link #register()}.
 */
public class EventRecorder extends Extension {
    /**
     * Static and never cleared, so it holds every recorded event for the whole JVM. Each extra
     * register() call adds another pair of listeners, so each event would then be recorded once
     * per registration.
     */
    private static final List<Event> EVENTS = new CopyOnWriteArrayList<>();

    EventRecorder(final ExtensionApi api) {
        super(api);
        // The Listener is built by reflection through its (ExtensionApi, String, String)
        // constructor; the null callback means a failed registration is only logged.
        api.registerEventListener("com.adobe.eventType.target", "com.adobe.eventSource.requestContent", Listener.class, null);
        api.registerEventListener("com.adobe.eventType.analytics", "com.adobe.eventSource.requestContent", Listener.class, null);
    }

    public static void register() {
        // MobileCore builds the instance through the package-private ExtensionApi constructor
        // above.
        MobileCore.registerExtension(EventRecorder.class, null);
    }

    /** The recorded events of this name (null: all), in order. */
    public static List<Event> named(final String name) {
        // Returns a new list, so callers get a snapshot that later recordings do not change.
        final List<Event> events = new ArrayList<>();
        for (final Event event : EVENTS) {
            if (name == null || event.getName().equals(name)) {
                events.add(event);
            }
        }
        return events;
    }

    @Override
    protected String getName() {
        return "EventRecorder";
    }

    static class Listener extends ExtensionListener {
        Listener(final ExtensionApi api, final String type, final String source) {
            super(api, type, source);
        }

        @Override
        public void hear(final Event event) {
            // Runs on the hub thread, in the order the hub delivers events.
            EVENTS.add(event);
        }
    }
}
