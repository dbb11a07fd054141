/*
 * Gathers the fixed names this package shares: attribute, padding, metadata, method, option and
 * action names as enums, plus a set of undo actions and one style key.
 */
package com.adobe.target.mobile.core;

import android.support.annotation.Keep;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@Keep
public class ViewConstants {
    @Keep
    public enum Attributes {
        src,
        drawable,
        bitmap
    }

    @Keep
    public enum Padding
    {
        paddingBottom,
        paddingLeft,
        paddingRight,
        paddingTop
    }

    @Keep
    public enum Metadata {
        isClickable,
        frame,
        visibility,
        alpha,
        zIndex,
        backgroundColor,
        backgroundRes,
        text,
        textColor,
        textSize,
        maxLines,
        textAlignment,
        htmlContent,
        isImage,
        gravity,
        orientation,
        properties,
        id,
        selector,
        cssSelector,
        view,
        resendOffers,
        deviceDensity,
        metadata,
        screenShot,
        height,
        width,
        screenOrientation,
        deviceInfo,
        weightSum,
        isChecked,
        property,
    }

    @Keep
    public enum Methods {
        setText,
        getText,
        setVisibility,
        setBackgroundColor
    }

    @Keep
    public enum OptionType {
        actions,
        json
    }

    /**
     * Five set actions have an undo counterpart, and setImageBitmap and setImageDrawable have
     * none.
     */
    @Keep
    public enum Actions {
        setHtml,
        setImageSource,
        setImageBitmap,
        setImageDrawable,
        setStyle,
        setContent,
        setAttribute,
        undoSetHtml,
        undoSetImageSource,
        undoSetStyle,
        undoSetContent,
        undoSetAttribute
    }

    /**
     * Holds three members: undoSetContent and undoSetAttribute are not in it, so a contains check
     * returns false for them.
     */
    public static final Set<Actions> UndoActions = new HashSet<>(Arrays.asList(Actions.undoSetHtml, Actions.undoSetImageSource, Actions.undoSetStyle));

    /**
     * Written the way CSS writes the background color property name.
     */
    public static final String STYLE_BACKGROUND_COLOR = "background-color";
}
