/* Stand-in for the core mobile SDK (not served by any registry): what the core offers one
 * registered extension. It builds each listener through its (ExtensionApi, String, String)
 * constructor and keeps it on the event hub under its event type and source. */
package com.adobe.marketing.mobile;

import java.lang.reflect.Constructor;

public class ExtensionApi {
    private final EventHub hub;

    ExtensionApi(final EventHub hub) {
        this.hub = hub;
    }

    public <T extends ExtensionListener> boolean registerEventListener(final String eventType, final String eventSource,
            final Class<T> listenerClass, final ExtensionErrorCallback<ExtensionError> errorCallback) {
        try {
            final Constructor<T> constructor = listenerClass.getDeclaredConstructor(ExtensionApi.class, String.class, String.class);
            constructor.setAccessible(true);
            hub.addListener(eventType, eventSource, constructor.newInstance(this, eventType, eventSource));
            return true;
        } catch (final Exception e) {
            MobileCore.log(LoggingMode.ERROR, "ExtensionApi", "Cannot build listener " + listenerClass.getName() + ": " + e);
            if (errorCallback != null) {
                errorCallback.error(ExtensionError.LISTENER_REGISTRATION_FAILURE);
            }
            return false;
        }
    }
}
