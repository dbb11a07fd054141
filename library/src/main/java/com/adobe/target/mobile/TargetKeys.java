/*
 * Groups string keys used in events as enums, and each one returns its text through getValue.
 * EventType and EventSource add a fixed namespace prefix to their short names. The other enums
 * store their lowercase text unchanged.
 */
package com.adobe.target.mobile;

/**
 * TargetKeys is a simple class to store the Constants used in the Mobile Target SDK
 */
public class TargetKeys {
    public enum EventType {
        CONFIGURATION("configuration"),
        LIFECYCLE("lifecycle"),
        ANALYTICS("analytics"),
        TARGET("target"),
        IDENTITY("identity");

        private String value;

        /**
         * Adds the prefix to the short name, so TARGET yields com.adobe.eventType.target.
         */
        EventType(final String eventType) {
            this.value = "com.adobe.eventType." + eventType;
        }

        public String getValue() {
            return value;
        }
    }

    public enum EventSource {
        REQUEST_CONTENT("requestContent"),
        RESPONSE_CONTENT("responseContent"),
        RESPONSE_IDENTITY("responseIdentity");

        private String value;

        /**
         * Uses the same prefix scheme, so REQUEST_CONTENT yields
         * com.adobe.eventSource.requestContent.
         */
        EventSource(final String eventSource) {
            this.value = "com.adobe.eventSource." + eventSource;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * These are the keys of the map built by TargetParameterMapper.jsonStringToMap. Some differ
     * from the JSON field they hold: MBOX_PARAMETERS holds the parameters object, and
     * VIEW_PARAMETERS holds the view object.
     */
    enum ResponseKey {
        TARGET_PARAMS("targetparams"),
        CACHE_ONLY("cacheonly"),
        VIEW_NOTIFICATIONS("viewnotifications"),
        PROPERTY_TOKEN("propertytoken"),
        PREFETCH_ERROR("prefetcherror"),
        PREFETCH_VIEWS("prefetchviews"),
        MBOX_PARAMETERS("mboxparameters"),
        PROFILE_PARAMETERS("profileparams"),
        ORDER_PARAMETERS("orderparameters"),
        PRODUCT_PARAMETERS("productparameters"),
        VIEW_PARAMETERS("viewparameters"),
        ID("id"),
        TIMESTAMP("timestamp"),
        TYPE("type"),
        TOKENS("tokens"),
        SHOULD_PREFETCH_VIEWS("shouldprefetchviews"),
        IS_PREVIEW_INITIATED("ispreviewinitiated");

        private String value;

        /**
         * Stores the text unchanged, with no prefix.
         */
        ResponseKey(String responseKey) {
            this.value = responseKey;
        }

        public String getValue() {
            return value;
        }
    }


    public enum ActionKey {
        ACTION("action"),
        TRACK_INTERNAL("trackinternal"),
        CONTEXT_DATA("contextdata");

        private String value;

        ActionKey(final String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }
    }


    public enum IdentityKey {
        MID("mid"),
        LOCATION_HINE("locationhint"),
        BLOB("blob"),
        VISITOR_IDS_LIST("visitoridslist");

        private String value;

        IdentityKey(final String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }
    }


    public enum LifecycleKey {
        LIFECYCLE_CONTEXT_DATA("lifecyclecontextdata");

        private String value;

        LifecycleKey(final String key) {
            this.value = key;
        }

        public String getValue() {
            return value;
        }
    }
}
