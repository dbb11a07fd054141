/* Stand-in for the core mobile SDK (not served by any registry): the event hub. It keeps the
 * registered listeners by event type and source and hands each dispatched event, in order and on
 * its own thread, to the listeners registered for the event's type and source. */
package com.adobe.marketing.mobile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class EventHub {
    private final List<Object[]> listeners = new CopyOnWriteArrayList<Object[]>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "EventHub");
        t.setDaemon(true);
        return t;
    });

    void addListener(final String type, final String source, final ExtensionListener listener) {
        listeners.add(new Object[] {type, source, listener});
    }

    void dispatch(final Event event) {
        thread.execute(() -> {
            MobileCore.log(LoggingMode.DEBUG, "EventHub", "Dispatching " + event);
            for (final Object[] entry : listeners) {
                if (entry[0].equals(event.getType()) && entry[1].equals(event.getSource())) {
                    try {
                        ((ExtensionListener) entry[2]).hear(event);
                    } catch (final RuntimeException e) {
                        MobileCore.log(LoggingMode.ERROR, "EventHub", "Listener failed on " + event.getName() + ": " + e);
                    }
                }
            }
        });
    }
}
