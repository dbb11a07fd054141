/* Stand-in for the core mobile SDK (not served by any registry): registers extensions, dispatches
 * events through the event hub and logs. */
package com.adobe.marketing.mobile;

import java.lang.reflect.Constructor;

public final class MobileCore {
    private static final EventHub HUB = new EventHub();

    static {
        // The core has its target part built in.
        registerExtension(TargetExtension.class, null);
    }

    private MobileCore() {
    }

    public static boolean registerExtension(final Class<? extends Extension> extensionClass,
            final ExtensionErrorCallback<ExtensionError> errorCallback) {
        try {
            final Constructor<? extends Extension> constructor = extensionClass.getDeclaredConstructor(ExtensionApi.class);
            constructor.setAccessible(true);
            final Extension extension = constructor.newInstance(new ExtensionApi(HUB));
            log(LoggingMode.DEBUG, "MobileCore", "Registered extension " + extension.getName() + " " + extension.getVersion());
            return true;
        } catch (final Exception e) {
            log(LoggingMode.ERROR, "MobileCore", "Cannot register " + extensionClass.getName() + ": " + e);
            if (errorCallback != null) {
                errorCallback.error(ExtensionError.EXTENSION_INITIALIZATION_FAILURE);
            }
            return false;
        }
    }

    public static boolean dispatchEvent(final Event event, final ExtensionErrorCallback<ExtensionError> errorCallback) {
        if (event == null) {
            if (errorCallback != null) {
                errorCallback.error(ExtensionError.EVENT_NULL);
            }
            return false;
        }
        HUB.dispatch(event);
        return true;
    }

    /**
     * Prints every level to standard output, whereas the SDK writes to the Android log and drops
     * messages below the level set with setLogLevel.
     */
    public static void log(final LoggingMode mode, final String tag, final String message) {
        System.out.println(mode + "/" + tag + ": " + message);
    }
}
