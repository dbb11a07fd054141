/* Stand-in for the core mobile SDK (not served by any registry): an error the core reports. */
package com.adobe.marketing.mobile;

public final class ExtensionError {
    static final ExtensionError EXTENSION_INITIALIZATION_FAILURE = new ExtensionError(2, "extension.initialization.failure");
    static final ExtensionError LISTENER_REGISTRATION_FAILURE = new ExtensionError(3, "listener.registration.failure");
    static final ExtensionError EVENT_NULL = new ExtensionError(6, "event.null");

    private final int errorCode;
    private final String errorName;

    private ExtensionError(final int errorCode, final String errorName) {
        this.errorCode = errorCode;
        this.errorName = errorName;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorName() {
        return errorName;
    }
}
