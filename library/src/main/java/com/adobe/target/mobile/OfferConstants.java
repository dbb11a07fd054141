/*
 * Holds the fixed string keys used for offers. Each enum ties its constants to one string returned
 * by getValue, and a static set marks some undo actions. Each string is set once by its constant's
 * constructor and never changes at run time.
 */
package com.adobe.target.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class OfferConstants {

    /**
     * getValue strings are the keys matched and written elsewhere. Changing one changes that key
     * everywhere it is used.
     */
    enum OfferAction {
        /**
         * Each value is the constant name in lower camel case without underscores. For example,
         * SET_IMAGE_SOURCE maps to "setImageSource".
         */
        SET_HTML("setHtml"),
        SET_IMAGE_SOURCE("setImageSource"),
        /**
         * SET_IMAGE_BITMAP and SET_IMAGE_DRAWABLE have no UNDO_ counterpart in this enum.
         */
        SET_IMAGE_BITMAP("setImageBitmap"),
        SET_IMAGE_DRAWABLE("setImageDrawable"),
        SET_STYLE("setStyle"),
        SET_CONTENT("setContent"),
        SET_ATTRIBUTE("setAttribute"),
        /**
         * Each undo string is "undo" followed by the capitalised action string, so UNDO_SET_HTML
         * gives "undoSetHtml".
         */
        UNDO_SET_HTML("undoSetHtml"),
        UNDO_SET_IMAGE_SOURCE("undoSetImageSource"),
        UNDO_SET_STYLE("undoSetStyle"),
        UNDO_SET_CONTENT("undoSetContent"),
        UNDO_SET_ATTRIBUTE("undoSetAttribute");

        private String value;
        OfferAction(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        /**
         * Returns the same string as getValue, so the two can be used interchangeably.
         */
        public String getType() {
            return value;
        }
    }

    /**
     * Property names. The same getValue rule applies, so renaming a string alters every key built
     * from it.
     */
    enum PropertyKey {
        IS_CLICKABLE("isClickable"),
        IS_CHECKED("isChecked"),
        IS_IMAGE("isImage"),
        FRAME("frame"),
        VISIBILITY("visibility"),
        ALPHA("alpha"),
        Z_INDEX("zIndex"),
        BACKGROUND_COLOR("backgroundColor"),
        BACKGROUND_RES("backgroundRes"),
        TEXT("text"),
        TEXT_COLOR("textColor"),
        TEXT_SIZE("textSize"),
        TEXT_ALIGNMENT("textAlignment"),
        MAX_LINES("maxLines"),
        HTML_CONTENT("htmlContent"),
        GRAVITY("gravity"),
        ORIENTATION("orientation"),
        ID("id"),
        SELECTOR("selector"),
        CSS_SELECTOR("cssSelector"),
        VIEW("view"),
        RESEND_OFFERS("resendOffers"),
        DEVICE_DENSITY("deviceDensity"),
        METADATA("metadata"),
        /**
         * The string is "screenShot" with a capital S, which differs from the camel case a reader
         * might derive from the constant name SCREENSHOT.
         */
        SCREENSHOT("screenShot"),
        HEIGHT("height"),
        WIDTH("width"),
        SCREEN_ORIENTATION("screenOrientation"),
        DEVICE_INFO("deviceInfo"),
        WEIGHT_SUM("weightSum"),
        PROPERTY("property"),
        PROPERTIES("properties");

        private String value;
        PropertyKey(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        /**
         * Returns the same string as getValue, as getType does for actions.
         */
        public String getKey() {
            return value;
        }
    }

    /**
     * Padding keys, one per side.
     */
    enum PaddingKey {
        PADDING_BOTTOM("paddingBottom"),
        PADDING_LEFT("paddingLeft"),
        PADDING_RIGHT("paddingRight"),
        PADDING_TOP("paddingTop");

        /**
         * Assigned only in the constructor, so each constant's string stays fixed.
         */
        private String value;
        PaddingKey(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Attribute names, used with SET_ATTRIBUTE.
     */
    enum AttributeName {
        SRC("src"),
        DRAWABLE("drawable"),
        BITMAP("bitmap");

        private String value;
        AttributeName(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Offer content types.
     */
    enum ContentType {
        /**
         * Both strings are lower case, unlike the camel-case keys above.
         */
        ACTIONS("actions"),
        JSON("json");

        private String value;
        ContentType(final String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    }

    /**
     * Holds only these three actions. contains is false for UNDO_SET_CONTENT and
     * UNDO_SET_ATTRIBUTE.
     */
    static final Set<OfferAction> undoActions = new HashSet<>(Arrays.asList(
        OfferAction.UNDO_SET_HTML,
        OfferAction.UNDO_SET_IMAGE_SOURCE,
        OfferAction.UNDO_SET_STYLE
    ));
}
