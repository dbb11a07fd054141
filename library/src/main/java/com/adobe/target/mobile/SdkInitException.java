package com.adobe.target.mobile;

/**
 * Thrown when the SDK is started without what it needs. Unchecked, like TargetException.
 */
class SdkInitException extends RuntimeException {

    SdkInitException(String msg) {
        super(msg);
    }
}
