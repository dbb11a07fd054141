package com.adobe.target.mobile.util;

/**
 * Values the HTTP engine hands along with a delivery response.
 */
public class ContextDataKeys {

    /**
     * How offers are applied once a response, or its failure, is known: APPLY_STALE applies the
     * offers already cached.
     */
    public enum StaleAction {
        APPLY_STALE
    }
}
