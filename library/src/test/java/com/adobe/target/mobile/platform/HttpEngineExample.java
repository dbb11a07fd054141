package com.adobe.target.mobile.platform;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.TargetVEC;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.DeliveryServer;

/**
 * The HTTP engine in the example app: the stub delivery server on loopback, the app's Application
 * registering the engine, MainActivity, the core's configuration event; prints what changed on
 * screen and what the server received. Run:
 * mvn -B -q test -Dtest=HttpEngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HttpExampleApplication.class)
public class HttpEngineExample {

    @Test
    public void run() throws Exception {
        DeliveryServer server = new DeliveryServer(0);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(DeliveryServer.clientSslContext().getSocketFactory());
        // The engine reaches the delivery server through the edge host it stores.
        TargetPreferences.getInstance().setTargetEdgeHost(server.getHost());
        TargetPreferences.getInstance().setTargetEdgeHostTimestamp(System.currentTimeMillis() / 1000);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, String> screen = screen(activity);
        print("MainActivity started", screen);

        Map<String, Object> config = new HashMap<>();
        config.put("experienceCloud.org", "EXAMPLE@AdobeOrg");
        config.put("target.clientCode", "example");
        config.put("global.privacy", "optedin");
        MobileCore.dispatchEvent(new Event.Builder("Configuration Response", "com.adobe.eventType.configuration",
                "com.adobe.eventSource.responseContent").setEventData(config).build(), null);
        waitFor(() -> !server.getRequests().isEmpty());
        waitFor(() -> false, 150);
        screen = changes("configuration event: autoFetch prefetch, the screen view AUTO_MainActivity", screen, activity);

        TargetVEC.targetView("home");
        waitFor(() -> false, 150);
        screen = changes("targetView(\"home\")", screen, activity);

        activity.button.performClick();
        waitFor(() -> false, 150);
        System.out.println("tap on Buy: the app's own listener counted " + activity.clicks + " click(s)");

        System.out.println("\nThe delivery server received:");
        for (JsonObject request : server.getRequests()) {
            System.out.println("  request " + request);
        }
        for (JsonObject notification : server.getNotifications()) {
            System.out.println("  notification " + notification.get("type") + " view=" + notification.get("view")
                    + " tokens=" + notification.get("tokens"));
        }
        server.stop();
    }

    private static Map<String, String> screen(MainActivity activity) {
        Map<String, String> screen = new LinkedHashMap<>();
        screen.put("title", text(activity.title));
        screen.put("text", text(activity.text));
        screen.put("text background", background(activity.text));
        screen.put("image", String.valueOf(activity.image.getDrawable()));
        screen.put("button background", background(activity.button));
        screen.put("content visible", String.valueOf(activity.findViewById(android.R.id.content).getVisibility() == View.VISIBLE));
        return screen;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String background(View view) {
        Drawable drawable = view.getBackground();
        return drawable instanceof ColorDrawable ? String.format("#%08X", ((ColorDrawable) drawable).getColor())
                : String.valueOf(drawable == null ? null : drawable.getClass().getSimpleName());
    }

    private static Map<String, String> changes(String step, Map<String, String> before, MainActivity activity) {
        Map<String, String> after = screen(activity);
        System.out.println("\n" + step + ":");
        for (String key : after.keySet()) {
            if (!after.get(key).equals(before.get(key))) {
                System.out.println("  " + key + ": \"" + before.get(key) + "\" -> \"" + after.get(key) + "\"");
            }
        }
        return after;
    }

    private static void print(String step, Map<String, String> screen) {
        System.out.println("\n" + step + ": " + screen);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        waitFor(done, 500);
    }

    private static void waitFor(BooleanSupplier done, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
