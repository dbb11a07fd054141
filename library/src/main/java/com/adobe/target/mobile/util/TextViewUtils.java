package com.adobe.target.mobile.util;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.adobe.target.mobile.HtmlConverter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a TextView as HTML and writes HTML back into one.
 */
public class TextViewUtils {
    private static final String TAG = TextViewUtils.class.getSimpleName();

    /**
     * The style attribute that {@link HtmlConverter} puts on the first div, holding the view's own
     * text style.
     */
    private static final Pattern DIV_STYLE = Pattern.compile("<div[^>]*\\sstyle=\"([^\"]*)\"");

    public static String getHtml(TextView textView) {
        return HtmlConverter.toHtml(textView);
    }

    /**
     * The HTML reported for a view's content is the same as {@link #getHtml(TextView)}.
     */
    public static String getHtmlContent(TextView textView) {
        return getHtml(textView);
    }

    public static boolean isAllCaps(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && textView.isAllCaps()) {
            return true;
        }
        // Older platforms, and the support library, show all caps through this transformation.
        TransformationMethod method = textView.getTransformationMethod();
        return method != null && "AllCapsTransformationMethod".equals(method.getClass().getSimpleName());
    }

    /**
     * Uppercase display, written as text-transform:uppercase, is the all-caps setting.
     */
    public static boolean isUppercase(TextView textView) {
        return isAllCaps(textView);
    }

    /**
     * Sets the HTML as the view's text. The view's own style, as {@link #getHtml(TextView)} writes
     * it on the first div, is applied to the view, so saved content restores the view as it was.
     *
     * @return false when the HTML cannot be applied
     */
    public static boolean setHtmlContent(String html, TextView textView) {
        if (html == null || textView == null) {
            return false;
        }

        try {
            Matcher matcher = DIV_STYLE.matcher(html);
            if (matcher.find()) {
                applyStyle(matcher.group(1), textView);
            }
            textView.setText(fromHtml(html));
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to set html content: " + e.getMessage());
            return false;
        }
    }

    private static CharSequence fromHtml(String html) {
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        // Block tags end in line breaks that the view would show as empty lines.
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.delete(text.length() - 1, text.length());
        }
        return text;
    }

    /**
     * A value is applied only where it differs from what the view shows, as getHtml writes it:
     * getHtml drops the alpha of colours and rounds the size, so re-applying a view's own HTML
     * keeps its exact colours and size.
     */
    private static void applyStyle(String style, TextView textView) {
        boolean upperCase = false;
        int typefaceStyle = Typeface.NORMAL;

        for (String declaration : style.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = declaration.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = declaration.substring(colon + 1).trim();

            switch (name) {
                case "text-transform":
                    upperCase = "uppercase".equalsIgnoreCase(value);
                    break;
                case "font-size":
                    // The size is written in scaled pixels under a px unit.
                    float size = Float.parseFloat(value.replaceAll("[^0-9.]", ""));
                    float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
                    if (Math.round(textView.getTextSize() / scaledDensity) != Math.round(size)) {
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                    }
                    break;
                case "color":
                    if (ColorFormatter.isValidColor(value)
                            && !sameRgb(textView.getCurrentTextColor(), ColorFormatter.parseColor(value))) {
                        textView.setTextColor(ColorFormatter.parseColor(value));
                    }
                    break;
                case "background-color":
                    Drawable background = textView.getBackground();
                    if (ColorFormatter.isValidColor(value) && !(background instanceof ColorDrawable
                            && sameRgb(((ColorDrawable) background).getColor(), ColorFormatter.parseColor(value)))) {
                        textView.setBackgroundColor(ColorFormatter.parseColor(value));
                    }
                    break;
                case "font-weight":
                    if ("bold".equalsIgnoreCase(value)) {
                        typefaceStyle |= Typeface.BOLD;
                    }
                    break;
                case "font-style":
                    if ("italic".equalsIgnoreCase(value)) {
                        typefaceStyle |= Typeface.ITALIC;
                    }
                    break;
                default:
                    break;
            }
        }

        textView.setAllCaps(upperCase);
        textView.setTypeface(Typeface.create(textView.getTypeface(), typefaceStyle));
    }

    private static boolean sameRgb(int color1, int color2) {
        return (color1 & 0xFFFFFF) == (color2 & 0xFFFFFF);
    }
}
