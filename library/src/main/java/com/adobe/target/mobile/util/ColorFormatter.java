package com.adobe.target.mobile.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * Converts between packed ARGB colours and the strings sent to and received from authoring:
 * "#RRGGBB", "#AARRGGBB", colour names, "rgb(r, g, b)" and "rgba(r, g, b, a)" with a from 0 to 1.
 */
public class ColorFormatter {

    /**
     * CSS form of a colour, e.g. 0x80FF0000 gives "rgba(255, 0, 0, 0.50)".
     */
    public static String formatColor(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.2f)", Color.red(color),
                Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static boolean isValidColor(String color) {
        if (color == null || color.trim().isEmpty()) {
            return false;
        }
        try {
            parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * @throws IllegalArgumentException when the string is not a colour
     */
    public static int parseColor(String color) {
        String value = color.trim().toLowerCase(Locale.US);
        boolean rgba = value.startsWith("rgba(");
        if (!rgba && !value.startsWith("rgb(")) {
            return Color.parseColor(value);
        }
        if (!value.endsWith(")")) {
            throw new IllegalArgumentException("Unknown color: " + color);
        }

        String[] parts = value.substring(value.indexOf('(') + 1, value.length() - 1).split(",");
        if (parts.length != (rgba ? 4 : 3)) {
            throw new IllegalArgumentException("Unknown color: " + color);
        }
        int alpha = 255;
        if (rgba) {
            alpha = Math.round(Float.parseFloat(parts[3].trim()) * 255);
        }
        return Color.argb(channel(alpha), channel(Integer.parseInt(parts[0].trim())),
                channel(Integer.parseInt(parts[1].trim())), channel(Integer.parseInt(parts[2].trim())));
    }

    /**
     * "#AARRGGBB", which parseColor reads back to the same colour, alpha included.
     */
    public static String toHex(int color) {
        return String.format("#%08X", color);
    }

    private static int channel(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Color channel out of range: " + value);
        }
        return value;
    }
}
