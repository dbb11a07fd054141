/*
 * Round-trips saved values back through the engine's helpers. Colours go to text and back. A
 * TextView's text and style are captured as HTML, overwritten, then restored from that HTML. View
 * paths are resolved against an activity, and the content view is still found with a dialog
 * fragment embedded in it.
 */
package com.adobe.target.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.adobe.target.mobile.core.ViewPathUtil;
import com.adobe.target.mobile.core.util.ViewInspector;
import com.adobe.target.mobile.util.ColorFormatter;
import com.adobe.target.mobile.util.TextViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the HTTP engine's offers rest on: saved originals must read back as they were, and views
 * are found by their paths.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {
    @Test
    public void savedColoursParseBackToTheSameColour() {
        // The colours are opaque, half alpha (0x80) and zero, which is fully transparent. Each
        // must survive both toHex and formatColor.
        for (int color : new int[] {0xFF33AA55, 0x80FF3366, 0}) {
            assertTrue(ColorFormatter.isValidColor(ColorFormatter.toHex(color)));
            assertEquals(color, ColorFormatter.parseColor(ColorFormatter.toHex(color)));
            assertEquals(color, ColorFormatter.parseColor(ColorFormatter.formatColor(color)));
        }
        // 51, 170 and 85 are 0x33, 0xAA and 0x55, and alpha defaults to 0xFF, giving 0xFF33AA55.
        assertEquals(0xFF33AA55, ColorFormatter.parseColor("rgb(51, 170, 85)"));
        // A triple with only two components, and an unknown name, are both rejected.
        assertFalse(ColorFormatter.isValidColor("rgb(51, 170)"));
        assertFalse(ColorFormatter.isValidColor("blurple"));
    }

    @Test
    public void aTextViewsHtmlRestoresItsTextAndStyle() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Buy now");
        view.setTextColor(0xFFCC0000);
        view.setBackgroundColor(0xFF00CC00);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        view.setAllCaps(true);
        // The size is read in pixels after the sp setting, so the check at the end compares the
        // same unit whatever the density.
        float size = view.getTextSize();
        String html = TextViewUtils.getHtml(view);

        assertTrue(TextViewUtils.setHtmlContent("<i>Sale</i>", view));
        // Every style property is changed here, so passing the asserts needs the saved HTML to set
        // each one back.
        view.setTextColor(0xFF000000);
        view.setBackgroundColor(0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setAllCaps(false);

        assertTrue(TextViewUtils.setHtmlContent(html, view));
        assertEquals("Buy now", view.getText().toString());
        assertEquals(0xFFCC0000, view.getCurrentTextColor());
        assertEquals(0xFF00CC00, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(size, view.getTextSize(), 0.01f);
        assertTrue(TextViewUtils.isAllCaps(view));
    }

    @Test
    public void theContentViewIsFoundByItsPathAndBesideAnEmbeddedDialog() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // The path built from the content view resolves to that same view in the activity.
        assertEquals(content, ViewPathUtil.findViewByPath(ViewPathUtil.buildViewPath(content, "x"), activity));

        DialogFragment embedded = new DialogFragment();
        // commitNow attaches the dialog fragment synchronously, so getContentView runs with it
        // already inside android.R.id.content.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, embedded).commitNow();
        assertEquals(content, ViewInspector.getContentView(activity));
    }
}
