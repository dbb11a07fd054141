/*
 * Drives the example app, started by HttpExampleApplication, through four steps against a
 * DeliveryServer: the configuration, TargetVEC.targetView("home"), a tap on Buy, and reopening
 * MainActivity through a preview deep link. screen() captures the activity's views into an ordered
 * map, and changes() compares a new capture with the before field, prints only the differing
 * entries, then makes the new capture the baseline. Server start, configuration, waiting and
 * settling come from HttpTestSupport. At the end it lists each request the server received, with
 * its kind, qaMode and id, and the events collected in ANALYTICS.
 */
package com.adobe.target.mobile.platform;

import static com.adobe.target.mobile.HttpTestSupport.ANALYTICS;
import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.settle;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.adobe.marketing.mobile.Event;
import com.adobe.target.mobile.TargetVEC;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.DeliveryServer;

/**
 * The HTTP engine in the example app (HttpExampleApplication registers it, MainActivity is the
 * screen) against the stub delivery server on loopback; the core's configuration event is
 * dispatched as the core sends it. Prints what changed on screen and what the server and the core
 * received. Run:
 * mvn -B -q test -Dtest=HttpEngineExample -Dsurefire.failIfNoSpecifiedTests=false [-Dpreview=token]
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HttpExampleApplication.class)
public class HttpEngineExample {
    /**
     * Baseline capture for changes(); it must come from the same activity that changes() is given,
     * or the diff compares two screens.
     */
    private Map<String, String> before;

    @Test
    public void run() throws Exception {
        DeliveryServer server = startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Initial baseline, taken before any configuration arrives, so the first diff shows
        // everything the configuration changed.
        before = screen(activity);
        System.out.println("\nMainActivity started, waiting for the configuration: " + before);

        config();
        // The wait keys only on the title; other fields printed by changes() are whatever had
        // arrived by then and after settle().
        waitFor(() -> activity.title.getText().toString().equals("Hello from the server"));
        settle();
        changes("The core's configuration event (autoFetch: prefetch; the screen view AUTO_MainActivity)", activity);

        TargetVEC.targetView("home");
        // Waits until the image view has a drawable, since targetView's result reaches the screen
        // asynchronously.
        waitFor(() -> activity.image.getDrawable() != null);
        settle();
        changes("TargetVEC.targetView(\"home\")", activity);

        activity.button.performClick();
        settle();
        // clicks counts only calls to the app's own listener, which shows whether the tap still
        // reached it.
        System.out.println("\nTap on Buy: the app's own click listener counted " + activity.clicks + " click(s)");

        String token = System.getProperty("preview", "my-preview");
        // The first activity is paused, as when another activity comes to the front, before the
        // deep link opens a new instance.
        controller.pause();
        Uri link = Uri.parse("exampleapp://open?at_preview_visual_token=" + token);
        MainActivity previewed = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link))
                .setup().get();
        settle();
        // The new activity has new views, so the baseline is retaken from it; diffing against the
        // first activity would report its whole state as changes.
        before = screen(previewed);
        // The next activity the app asked to start, or null if it asked for none; the null case is
        // printed as "null".
        Intent message = shadowOf(previewed).getNextStartedActivity();
        System.out.println("\nMainActivity opened by " + link + ": preview params "
                + TargetPreferences.getInstance().getPreviewParams() + ", the app shows "
                + (message == null ? null : message.getComponent().getShortClassName())
                + " (its Restart restarts the app, which fetches again: done here by prefetchOffers)");
        // The fetch that a restart would perform is triggered here directly, so the preview token
        // can reach the request.
        TargetVEC.prefetchOffers();
        waitFor(() -> previewed.title.getText().toString().startsWith("Preview"));
        settle();
        changes("Fetched with the preview token", previewed);

        System.out.println("\nThe delivery server received:");
        // A request with a "prefetch" key is printed as prefetch, anything else as notifications;
        // for example a prefetch carrying qaMode {"token":"my-preview"} prints "prefetch
        // qaMode={"token":"my-preview"}".
        for (JsonObject request : server.getRequests()) {
            System.out.println("  " + (request.has("prefetch") ? "prefetch" : "notifications")
                    + (request.has("qaMode") ? " qaMode=" + request.get("qaMode") : "")
                    + (request.has("id") ? " id=" + request.get("id") : ""));
            if (request.has("notifications")) {
                for (JsonElement notification : request.getAsJsonArray("notifications")) {
                    JsonObject event = notification.getAsJsonObject();
                    // Expects each notification to have a type and a view with a name; one without
                    // either would make getAsString or getAsJsonObject throw and end the run.
                    System.out.println("    " + event.get("type").getAsString() + " view="
                            + event.getAsJsonObject("view").get("name").getAsString() + " tokens=" + event.get("tokens"));
                }
            }
        }
        System.out.println("The core received:");
        for (Event event : ANALYTICS) {
            System.out.println("  " + event.getName() + " " + event.getEventData());
        }
        server.stop();
    }

    private static Map<String, String> screen(MainActivity activity) {
        Map<String, String> screen = new LinkedHashMap<>();
        screen.put("title", activity.title.getText().toString());
        screen.put("text", activity.text.getText().toString());
        screen.put("text background", background(activity.text.getBackground()));
        Drawable image = activity.image.getDrawable();
        // Gives the drawable's class and intrinsic size, for example "BitmapDrawable 64x64", or
        // "none" while the view is still empty.
        screen.put("image", image == null ? "none" : image.getClass().getSimpleName() + " "
                + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
        screen.put("button background", background(activity.button.getBackground()));
        // The content root's visibility is recorded, so a step that hides or reveals the whole
        // screen appears in the diff.
        screen.put("content", activity.findViewById(android.R.id.content).getVisibility() == View.VISIBLE
                ? "visible" : "hidden");
        return screen;
    }

    private static String background(Drawable drawable) {
        // A ColorDrawable prints as ARGB hex, null as "none", and any other drawable by class
        // name, such as the button's default background.
        return drawable instanceof ColorDrawable ? String.format("#%08X", ((ColorDrawable) drawable).getColor())
                : drawable == null ? "none" : drawable.getClass().getSimpleName();
    }

    private void changes(String step, MainActivity activity) {
        Map<String, String> after = screen(activity);
        System.out.println("\n" + step + ":");
        for (String key : after.keySet()) {
            // Both maps come from screen() and always have the same keys, so before.get never
            // returns null here; a title going from "Welcome" to "Hello from the server" prints as
            // title: "Welcome" -> "Hello from the server".
            if (!after.get(key).equals(before.get(key))) {
                System.out.println("  " + key + ": \"" + before.get(key) + "\" -> \"" + after.get(key) + "\"");
            }
        }
        // The next step is then compared with this one, not with the first screen.
        before = after;
    }
}
