/*
 * Serializes a TextView's text, its spans and some of the view's own styling into an HTML string.
 * toHtml makes the text Spanned and then passes each range down through nested steps.
 * appendParagraphs cuts the text where paragraph styles change and wraps aligned parts in a div
 * with an align attribute, and appendQuotes adds one blockquote per QuoteSpan. appendDivBlock
 * opens a div with a direction and a style taken from the view, then splits lines on newlines.
 * appendCharacterStyles opens tags for character spans, writes the escaped text and closes the
 * tags. Every step appends to the one StringBuilder created in toHtml, so the output follows the
 * order of the calls.
 */
package com.adobe.target.mobile;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.ParagraphStyle;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.adobe.target.mobile.util.TextViewUtils;

import java.util.Locale;

/**
 * This class does the reverse trip of converting HTML to Android spans.
 *
 */
public class HtmlConverter {

    /**
     * Converts a TextView to HTML.
     */
    public static String toHtml(final TextView textView) {
        // A null view yields an empty string rather than an exception.
        if (textView == null) {
            return "";
        }
        // Plain text is set again as a SPANNABLE buffer so that the cast below succeeds. As a side
        // effect, this changes the buffer type of the caller's view.
        if (!(textView.getText() instanceof Spannable)) {
            textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        }
        final Spanned spanned = (Spanned) textView.getText();
        final StringBuilder out = new StringBuilder();
        appendContent(out, spanned, textView);
        return out.toString();
    }

    /**
     * Adds no markup of its own; it only starts the paragraph pass.
     */
    private static void appendContent(final StringBuilder out, final Spanned spanned, final TextView textView) {
        appendParagraphs(out, spanned, textView);
    }

    private static void appendParagraphs(final StringBuilder out, final Spanned text, final TextView textView) {
        final int len = text.length();
        int next;
        // nextSpanTransition returns the next index where any ParagraphStyle starts or ends.
        // Within i..next the set of paragraph spans therefore stays the same, so one set of
        // attributes fits the whole slice.
        for (int i = 0; i < len; i = next) {
            next = text.nextSpanTransition(i, len, ParagraphStyle.class);
            final ParagraphStyle[] spans = text.getSpans(i, next, ParagraphStyle.class);
            // Starts as one space, and each alignment attribute is inserted in front of it, so a
            // centered slice opens as <div align="center"  >. Several AlignmentSpans give several
            // align attributes.
            final StringBuilder extraStyle = new StringBuilder(" ");
            boolean isInsideDiv = false;
            for (int j = 0; j < spans.length; j++) {
                if (spans[j] instanceof AlignmentSpan) {
                    final Layout.Alignment alignment = ((AlignmentSpan) spans[j]).getAlignment();
                    isInsideDiv = true;
                    if (alignment == Layout.Alignment.ALIGN_CENTER) {
                        extraStyle.insert(0, "align=\"center\" ");
                    } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
                        extraStyle.insert(0, "align=\"right\" ");
                    } else {
                        extraStyle.insert(0, "align=\"left\" ");
                    }
                }
            }
            if (isInsideDiv) {
                out.append("<div ").append(extraStyle.toString()).append(">");
            }
            appendQuotes(out, text, i, next, textView);
            if (isInsideDiv) {
                out.append("</div>");
            }
        }
    }

    /**
     * Each QuoteSpan covering the slice adds its own blockquote, so two nested quotes give two
     * opening and two closing tags around the same content.
     */
    private static void appendQuotes(final StringBuilder out, final Spanned text, int i, final int end, final TextView textView) {
        while (i < end) {
            final int next = text.nextSpanTransition(i, end, QuoteSpan.class);
            final QuoteSpan quotes[] = text.getSpans(i, next, QuoteSpan.class);

            for (final QuoteSpan quote : quotes) {
                out.append("<blockquote>");
            }

            appendDivBlock(out, text, i, next, textView);

            for (final QuoteSpan quote : quotes) {
                out.append("</blockquote>");
            }
            i = next;
        }
    }

    /**
     * The outer div carries the dir attribute and the view-level style. Each line is then written
     * out, and the newlines that end it become br tags or div breaks.
     */
    private static void appendDivBlock(final StringBuilder out, final Spanned text, final int start, final int end, final TextView textView) {
        out.append("<div").append(getDirAttribute(text, start, end)).append(getStyleAttribute(textView)).append(">");

        int next;
        for (int i = start; i < end; i = next) {
            // TextUtils.indexOf returns -1 when no newline remains, so the last line runs to end.
            next = TextUtils.indexOf(text, '\n', i, end);
            if (next < 0) {
                next = end;
            }
            int nl = 0;
            // Counts the run of consecutive newlines and moves next past it. next - nl is then the
            // index of the first newline, so the text written below leaves the newlines out.
            for (; next < end && text.charAt(next) == '\n'; nl++) {
                next++;
            }

            appendCharacterStyles(out, text, i, next - nl);

            // One newline becomes a single br. Two or more write nl - 2 br tags and close and
            // reopen the div, so "a\n\n\nb" gives "a<br></div><div dir=...>b" and "a\n\nb" gives
            // no br at all. With nl of zero nothing is added, since the loop does not run and next
            // equals end.
            if (nl == 1) {
                out.append("<br>");
            } else {
                for (int j = 2; j < nl; j++) {
                    out.append("<br>");
                }
                if (next != end) {
                    out.append("</div>");
                    // The reopened div takes its direction from the whole block start..end, not
                    // from the next line, and has no style attribute.
                    out.append("<div").append(getDirAttribute(text, start, end)).append(">");
                }
            }
        }

        out.append("</div>");
    }

    /**
     * Uses the same transition scheme as the paragraph pass, but over CharacterStyle. Each slice
     * gets opening tags for every span covering it in array order, then the escaped text, then
     * closing tags from the last span to the first.
     */
    private static void appendCharacterStyles(final StringBuilder out, final Spanned text, int i, final int end) {
        while (i < end) {
            final int next = text.nextSpanTransition(i, end,
                CharacterStyle.class);
            final CharacterStyle spans[] = text.getSpans(i,
                next, CharacterStyle.class);

            for (CharacterStyle span : spans) {
                if (span instanceof StyleSpan) {
                    final int style = ((StyleSpan) span).getStyle();
                    // A bold-italic StyleSpan has both bits set, so it opens both strong and em.
                    if ((style & Typeface.BOLD) != 0) {
                        out.append("<strong>");
                    }
                    if ((style & Typeface.ITALIC) != 0) {
                        out.append("<em>");
                    }
                }
                // Only the "monospace" family becomes tt; other typeface families add no tag.
                if (span instanceof TypefaceSpan
                    && "monospace".equals(((TypefaceSpan) span).getFamily())) {
                    out.append("<tt>");
                }
                if (span instanceof SuperscriptSpan) {
                    out.append("<sup>");
                }
                if (span instanceof SubscriptSpan) {
                    out.append("<sub>");
                }
                if (span instanceof UnderlineSpan) {
                    out.append("<u>");
                }
                if (span instanceof StrikethroughSpan) {
                    out.append("<span style=\"text-decoration:line-through;\">");
                }
                if (span instanceof URLSpan) {
                    out.append("<a href=\"");
                    out.append(((URLSpan) span).getURL());
                    out.append("\">");
                }
                // Setting i to next makes the appendEscapedText call below write nothing. The
                // image's placeholder character is therefore replaced by the img tag rather than
                // also appearing as text.
                if (span instanceof ImageSpan) {
                    out.append("<img src=\"");
                    out.append(((ImageSpan) span).getSource());
                    out.append("\">");
                    i = next;
                }
                if (span instanceof AbsoluteSizeSpan) {
                    final AbsoluteSizeSpan absoluteSizeSpan = (AbsoluteSizeSpan) span;
                    float textSize = absoluteSizeSpan.getSize();

                    // A span that is not in dip holds pixels, so its size is divided by the system
                    // density. 48 px at density 3.0 becomes "font-size:16px;", and %.0f rounds to
                    // a whole number.
                    if (!absoluteSizeSpan.getDip()) {
                        textSize = textSize
                            / Resources.getSystem().getDisplayMetrics().density;
                    }

                    out.append(String.format(Locale.US,
                        "<span style=\"font-size:%.0fpx;\">", textSize));
                }
                if (span instanceof RelativeSizeSpan) {
                    // The size multiplier is written as em with two decimals, so 1.5 becomes
                    // "font-size:1.50em;".
                    final float sizeEm = ((RelativeSizeSpan) span).getSizeChange();
                    out.append(String
                        .format(Locale.US, "<span style=\"font-size:%.2fem;\">", sizeEm));
                }
                if (span instanceof ForegroundColorSpan) {
                    final int color = ((ForegroundColorSpan) span)
                        .getForegroundColor();
                    // Masking with 0xFFFFFF drops the alpha byte, so 0x80FF0000 is written as
                    // #FF0000.
                    out.append(String.format("<span style=\"color:#%06X;\">",
                        (0xFFFFFF & color)));
                }
                if (span instanceof BackgroundColorSpan) {
                    final int color =
                        ((BackgroundColorSpan) span).getBackgroundColor();
                    out.append(String.format(
                        "<span style=\"background-color:#%06X;\">",
                        (0xFFFFFF & color)));
                }
            }
            appendEscapedText(out, text, i, next);

            // Walking the spans backwards closes them in the reverse of their opening order, so
            // tags from different spans nest.
            for (int j = spans.length - 1; j >= 0; j--) {
                if (spans[j] instanceof BackgroundColorSpan) {
                    out.append("</span>");
                }
                if (spans[j] instanceof ForegroundColorSpan) {
                    out.append("</span>");
                }
                if (spans[j] instanceof RelativeSizeSpan) {
                    out.append("</span>");
                }
                if (spans[j] instanceof AbsoluteSizeSpan) {
                    out.append("</span>");
                }
                if (spans[j] instanceof URLSpan) {
                    out.append("</a>");
                }
                if (spans[j] instanceof StrikethroughSpan) {
                    out.append("</span>");
                }
                if (spans[j] instanceof UnderlineSpan) {
                    out.append("</u>");
                }
                if (spans[j] instanceof SubscriptSpan) {
                    out.append("</sub>");
                }
                if (spans[j] instanceof SuperscriptSpan) {
                    out.append("</sup>");
                }
                if (spans[j] instanceof TypefaceSpan
                    && "monospace".equals(((TypefaceSpan) spans[j]).getFamily())) {
                    out.append("</tt>");
                }
                if (spans[j] instanceof StyleSpan) {
                    final int style = ((StyleSpan) spans[j]).getStyle();
                    if ((style & Typeface.BOLD) != 0) {
                        out.append("</strong>");
                    }
                    if ((style & Typeface.ITALIC) != 0) {
                        out.append("</em>");
                    }
                }
            }
            i = next;

        }
    }

    /**
     * Writes text[start, end) with the HTML special characters escaped, and anything outside
     * printable ASCII as a numeric character reference.
     */
    private static void appendEscapedText(final StringBuilder out, final CharSequence text, int start, final int end) {
        for (int i = start; i < end; i++) {
            final char ch = text.charAt(i);
            if (ch == '<') {
                out.append("&lt;");
            } else if (ch == '>') {
                out.append("&gt;");
            } else if (ch == '&') {
                out.append("&amp;");
            } else if (ch > 0x7E || ch < ' ') {
                if (ch >= Character.MIN_HIGH_SURROGATE
                    && ch <= Character.MAX_LOW_SURROGATE) {
                    final char next;
                    // Only a high surrogate looks ahead, and only within end. A low surrogate met
                    // first leaves next at 0 and is dropped.
                    if (ch < Character.MIN_LOW_SURROGATE && i + 1 < end) {
                        next = text.charAt(i + 1);
                    } else {
                        next = 0;
                    }
                    // a lone surrogate is dropped
                    if (next >= Character.MIN_LOW_SURROGATE
                        && next <= Character.MAX_LOW_SURROGATE) {
                        // The pair is combined into one code point. For example, U+1F600 is
                        // written as "&#128512;", and i skips the low half.
                        final int codePoint =
                            Character.toCodePoint(ch, next);

                        out.append("&#").append(codePoint).append(";");
                        i++;
                    }
                } else {
                    // Characters outside printable ASCII that are not surrogates use their UTF-16
                    // value directly.
                    out.append("&#").append((int) ch).append(";");
                }
            } else if (ch == ' ') {
                // In a run of spaces, all but the last become &nbsp; so HTML doesn't collapse
                // them. For example, three spaces give "&nbsp;&nbsp; ".
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(' ');
            } else {
                // Printable ASCII other than the escaped characters and the space is copied as is.
                out.append(ch);
            }
        }
    }

    /**
     * On API 18 and above, the first strongly directional character in the range decides the
     * direction, falling back to ltr when there is none. Below API 18 the result is always ltr.
     */
    private static String getDirAttribute(final Spanned text, final int start, final int end) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
            && TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl(text, start, end - start)) {
            return " dir=\"rtl\"";
        }
        return " dir=\"ltr\"";
    }

    /**
     * Each piece starts with a space and may be empty, so a plain view gives something like
     * style=" font-size:16px; color:#000000;".
     */
    private static String getStyleAttribute(final TextView textView) {
        return " style=\"" + getTextTransform(textView) + getFontSize(textView)
            + getColorStyle(textView) + getBackgroundStyle(textView)
            + getFontWeightStyle(textView) + getItalicStyle(textView) + "\"";
    }

    private static String getTextTransform(final TextView textView) {
        // Added only when TextViewUtils.isUppercase reports uppercase for the view.
        return TextViewUtils.isUppercase(textView) ? " text-transform:uppercase;" : "";
    }

    /**
     * getTextSize is in pixels, and dividing by the system scaledDensity converts it to scaled
     * units. For example, 42 px at 2.625 gives "font-size:16px;".
     */
    private static String getFontSize(final TextView textView) {
        final float textSize = textView.getTextSize() / Resources.getSystem().getDisplayMetrics().scaledDensity;
        return String.format(Locale.US, " font-size:%.0fpx;", textSize);
    }

    /**
     * Uses the color currently shown for the view's state, with the alpha byte masked off.
     */
    private static String getColorStyle(final TextView textView) {
        final int textColor = textView.getCurrentTextColor();
        return String.format(" color:#%06X;", (0xFFFFFF & textColor));
    }

    /**
     * Only a plain ColorDrawable background gives a color; any other drawable, or none at all,
     * adds nothing.
     */
    private static String getBackgroundStyle(final TextView textView) {
        final Drawable background = textView.getBackground();
        if (!(background instanceof ColorDrawable)) {
            return "";
        }

        final int backgroundColor = ((ColorDrawable) background).getColor();
        return String.format(" background-color:#%06X;", (0xFFFFFF & backgroundColor));
    }

    /**
     * Bold and italic come from the view's own typeface, and a null typeface adds neither.
     */
    private static String getFontWeightStyle(final TextView textView) {
        return textView.getTypeface() != null && textView.getTypeface().isBold() ?
            " font-weight:bold;" : "";
    }

    private static String getItalicStyle(final TextView textView) {
        return textView.getTypeface() != null && textView.getTypeface().isItalic() ?
            " font-style:italic;" : "";
    }

}
