/*
 * Holds one process-wide mode, starting as DELIVERY, which callers read and replace through
 * class-locked static accessors.
 */
package com.adobe.target.mobile.core;

/** Determines the behavior of {@link AdobeTargetUIEditor} 
 *  */
enum TargetMode {

    DELIVERY,

    AUTHORING,

    PREVIEW;

    private static TargetMode currentMode = DELIVERY;

    public static synchronized void setMode(TargetMode mode) {
        currentMode = mode;
    }

    public static synchronized TargetMode getMode() {
        return currentMode;
    }
}
