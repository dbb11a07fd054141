/*
 * Runs the example app's MainActivity against the stub delivery server. It checks that the
 * automatic screen view and the "home" view change the title, text, button and image. It also
 * checks that display and click notifications carry their tokens and that an analytics request is
 * heard. Finally, the activity is recreated and the test confirms that only the new activity's own
 * click listener runs.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.HttpTestSupport.ANALYTICS;
import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.adobe.target.mobile.platform.HttpExampleApplication;
import com.adobe.target.mobile.platform.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

import stubs.DeliveryServer;

/**
 * Issue 5, jobs 5, 6 and 7: the screen's own view, targetView, and click tracking in the example
 * app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HttpExampleApplication.class)
public class HttpTargetViewTest {
    @Test
    public void offersChangeTheScreenAndDisplaysAndClicksAreReported() throws Exception {
        DeliveryServer server = startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The configuration is dispatched after the activity is set up, so the screen-view offers
        // are applied to views that are already on screen.
        config();

        // The screen view AUTO_MainActivity, looked up as auto_mainactivity
        waitFor(() -> activity.title.getText().toString().equals("Hello from the server"));
        assertEquals("Hello from the server", activity.title.getText().toString());
        // The text's background is 0xFF33AA55, the colour set by the screen view's offer.
        assertEquals(0xFF33AA55, ((ColorDrawable) activity.text.getBackground()).getColor());

        TargetVEC.targetView("home");
        // The image loads and the display notification arrives separately, so the wait covers
        // both.
        waitFor(() -> activity.image.getDrawable() != null && notification(server, "display", "home") != null);
        assertEquals("Welcome back", activity.title.getText().toString());
        assertEquals("Spring sale: 20% off", activity.text.getText().toString());
        // Exactly one StyleSpan covers the first six characters, "Spring".
        assertEquals(1, ((Spanned) activity.text.getText()).getSpans(0, 6, StyleSpan.class).length);
        assertEquals(0xFFFF3366, ((ColorDrawable) activity.button.getBackground()).getColor());
        assertNotNull(activity.image.getDrawable());
        // The display notification for "home" carries two tokens, one per applied offer it
        // reports.
        assertEquals(2, notification(server, "display", "home").getAsJsonArray("tokens").size());
        waitFor(() -> !ANALYTICS.isEmpty());
        Map<?, ?> contextData = (Map<?, ?>) ANALYTICS.get(0).getEventData().get("contextdata");
        // The analytics request the core heard carries "tnt" under the &&pe context key.
        assertEquals("tnt", contextData.get("&&pe"));

        activity.button.performClick();
        waitFor(() -> notification(server, "click", "home") != null);
        assertEquals(1, notification(server, "click", "home").getAsJsonArray("tokens").size());
        // The app's own listener still ran once alongside the click tracking.
        assertEquals(1, activity.clicks);

        // The activity recreated, e.g. turned: its own listener is the one kept
        MainActivity turned = controller.recreate().get();
        waitFor(() -> turned.title.getText().toString().equals("Hello from the server"));
        turned.button.performClick();
        assertEquals(1, turned.clicks);
        // The old activity's count stays at 1, so the click reached only the recreated activity.
        assertEquals(1, activity.clicks);
        server.stop();
    }

    /**
     * Returns the first notification matching both type and view name, or null. Callers poll on it
     * until it is non-null.
     */
    private static JsonObject notification(DeliveryServer server, String type, String view) {
        for (JsonObject notification : server.getNotifications()) {
            if (notification.get("type").getAsString().equals(type)
                    && notification.getAsJsonObject("view").get("name").getAsString().equals(view)) {
                return notification;
            }
        }
        return null;
    }
}
