package com.adobe.target.mobile;

/**
 * Wire names of notifications and request parameters. Unlike TargetKeys, whose values are the
 * keys of core events, these are the keys the notifications and parameter objects carry.
 */
class EventTypes {

    /**
     * Metric types; CLICK marks a click metric.
     */
    enum EventType {
        CLICK("click");

        private String value;
        EventType(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Notification types.
     */
    enum NotificationType {
        DISPLAY("display"),
        CLICK("click");

        private String value;
        NotificationType(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Keys of notifications and parameter objects, plus the https URL scheme.
     */
    enum Scheme {
        ID("id"),
        TIMESTAMP("timestamp"),
        TYPE("type"),
        TOKENS("tokens"),
        VIEW("view"),
        PARAMETERS("parameters"),
        PROFILE_PARAMETERS("profileParameters"),
        PRODUCT("product"),
        ORDER("order"),
        TOTAL("total"),
        PURCHASED_PRODUCT_IDS("purchasedProductIds"),
        CATEGORY_ID("categoryId"),
        AT_PROPERTY("at_property"),
        HTTPS("https"),
        PAYLOAD("payload");

        private String value;
        Scheme(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        public String getKey() {
            return value;
        }
    }
}
