package com.adobe.target.mobile;

/**
 * The mode the SDK runs in; the current mode is shared process-wide.
 */
enum Mode {

    DELIVERY, AUTHORING, PREVIEW;

    private static Mode current = Mode.DELIVERY;

    /**
     * Synchronized so every thread sees the latest mode.
     */
    static synchronized void setCurrent(Mode mode) {
        Mode.current = mode;
    }

    static synchronized Mode getCurrent() {
        return Mode.current;
    }
}
