/*
 * Follows a preview link through the HTTP engine. After configuration has cached the main view,
 * MainActivity is launched from an exampleapp link carrying a preview token. The live offer
 * applies, the token is stored as preview parameters and a full-screen message activity is
 * started. A fresh prefetch then sends qaMode, applies the preview offers and undoes the live-only
 * background. Finally, the message's button sets the restart flag and finishes both activities.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.ViewGroup;

import com.adobe.target.mobile.cache.PrefetchViewCache;
import com.adobe.target.mobile.core.preview.MessageFullScreenActivity;
import com.adobe.target.mobile.platform.HttpExampleApplication;
import com.adobe.target.mobile.platform.MainActivity;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.DeliveryServer;

/** Issue 8, job 1: a preview link in the HTTP engine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HttpExampleApplication.class)
public class HttpPreviewTest {
    @Test
    public void previewLinkSendsQaModeAndShowsThePreviewOffers() throws Exception {
        DeliveryServer server = startServer();
        config();
        // The live views must be cached before the link opens the activity.
        waitFor(() -> PrefetchViewCache.getPrefetchView("auto_mainactivity") != null);

        // The preview token travels in the at_preview_visual_token query parameter.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://open?at_preview_visual_token=preview-1"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> activity.title.getText().toString().equals("Hello from the server"));
        assertEquals(0xFF33AA55, ((ColorDrawable) activity.text.getBackground()).getColor());
        // The token is kept as the JSON text {"token":"preview-1"}.
        assertEquals("{\"token\":\"preview-1\"}", TargetPreferences.getInstance().getPreviewParams());
        // The next started activity is the message screen, launched from the link.
        Intent message = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageFullScreenActivity.class.getName(), message.getComponent().getClassName());

        // Fetched again, as after the restart: qaMode goes out, the preview offers replace the live
        // ones, and what only the live offers changed is restored
        TargetVEC.prefetchOffers();
        waitFor(() -> activity.title.getText().toString().equals("Preview: hello"));
        List<JsonObject> requests = server.getRequests();
        // The last request is the one sent by this prefetch.
        JsonObject last = requests.get(requests.size() - 1);
        assertEquals("preview-1", last.getAsJsonObject("qaMode").get("token").getAsString());
        assertEquals("Preview: hello", activity.title.getText().toString());
        // A colour of 0 is transparent, so the background that only the live offer set is gone.
        assertEquals(0, ((ColorDrawable) activity.text.getBackground()).getColor());

        // The full-screen message restarts the app for the preview
        MessageFullScreenActivity screen = Robolectric.buildActivity(MessageFullScreenActivity.class, message)
                .setup().get();
        // The button pressed is the second child of the content's first child.
        ViewGroup layout = (ViewGroup) screen.findViewById(android.R.id.content);
        ((ViewGroup) layout.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(TargetPreferences.getInstance().isRestartForPreview());
        assertTrue(activity.isFinishing() && screen.isFinishing());
        server.stop();
    }
}
