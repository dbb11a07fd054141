package com.adobe.target.mobile;

/**
 * Unchecked, so throwing methods need not declare it.
 */
class TargetException extends RuntimeException {

    TargetException(String msg) {
        super(msg);
    }

    TargetException(Throwable t) {
        super(t);
    }

    // this class "should" always
    // contain a message.
    private TargetException() {
        super();
    }

}
