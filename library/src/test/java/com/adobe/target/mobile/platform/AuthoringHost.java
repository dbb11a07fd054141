package com.adobe.target.mobile.platform;

import static android.arch.lifecycle.Lifecycle.Event.ON_CREATE;
import static android.arch.lifecycle.Lifecycle.Event.ON_PAUSE;
import static android.arch.lifecycle.Lifecycle.Event.ON_RESUME;
import static android.arch.lifecycle.Lifecycle.Event.ON_START;
import static android.arch.lifecycle.Lifecycle.Event.ON_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.networking.NaradaClientService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubs.AuthoringServer;

/**
 * What the device and the core SDK do around the library in the authoring tests and example:
 * Android's service binding (Robolectric runs no services), the core's configuration event, the
 * app moving to the background, the link that opens the app, and the main thread's clock.
 */
public final class AuthoringHost {
    private AuthoringHost() {
    }

    /** Runs the main thread, its clock moving on, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Android creates the service and hands its binder to whichever engine binds it. */
    public static void provideService(Application app) {
        NaradaClientService service = Robolectric.buildService(NaradaClientService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NaradaClientService.class), service.onBind(null));
    }

    /**
     * The core SDK's configuration, with the stub server's URL as target.authoringUrl; true once
     * the engine has stored it (both engines keep it in the same preferences).
     */
    public static boolean configure(String authoringUrl) throws InterruptedException {
        Map<String, Object> config = new HashMap<>();
        config.put("experienceCloud.org", "EXAMPLE-ORG");
        config.put("target.clientCode", "client");
        config.put("target.authoringUrl", authoringUrl);
        MobileCore.dispatchEvent(new Event.Builder("Configuration Response",
                "com.adobe.eventType.configuration", "com.adobe.eventSource.responseContent")
                .setEventData(config).build(), null);
        return waitFor(() -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_preferences", 0).getString("config_data", "").contains("target.authoringUrl"));
    }

    /** Opens the launcher activity through the authoring link. */
    public static MainActivity openLink(String query) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://authoring?" + query))).setup().get();
    }

    /** The app's process moving between foreground and background. */
    public static void app(Lifecycle.Event... events) {
        for (Lifecycle.Event event : events) {
            ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
        }
    }

    public static boolean hasOverlay(MainActivity activity) {
        return ((ViewGroup) activity.getWindow().getDecorView()).getChildCount() > 1;
    }

    /** The selector of the element showing this text in the metadata the server received. */
    public static String selectorOf(JsonObject metadata, String text) {
        for (JsonElement element : metadata.getAsJsonObject("data").getAsJsonArray("metadata")) {
            JsonElement shown = element.getAsJsonObject().getAsJsonObject("properties").get("text");
            if (shown != null && text.equals(shown.getAsString())) {
                return element.getAsJsonObject().get("selector").getAsString();
            }
        }
        return null;
    }

    /** One authoring offer that sets an element's text, as the authoring screen syncs it. */
    public static JsonArray setContent(String selector, String content) {
        JsonObject offer = new JsonObject();
        offer.addProperty("id", 1);
        offer.addProperty("action", "setContent");
        offer.addProperty("selector", selector);
        offer.addProperty("content", content);
        JsonArray offers = new JsonArray();
        offers.add(offer);
        return offers;
    }

    /**
     * One engine's authoring session against the stub server, from the app's start (the link with
     * at_auth_token) to the deselection and the 5-minute timeout; mode gives the engine's mode.
     */
    public static void runSession(Runnable start, Supplier<Enum<?>> mode) throws Exception {
        AuthoringServer server = new AuthoringServer(0).open();
        Application app = RuntimeEnvironment.getApplication();
        provideService(app);
        start.run();
        app(ON_CREATE, ON_START, ON_RESUME);
        assertTrue(configure(server.url()));
        SharedPreferences settings = app.getSharedPreferences("app_preferences", 0);

        // 1. The link starts the service: hello and auth, client id stored
        MainActivity activity = openLink("at_auth_token=token-1");
        assertTrue(waitFor(() -> server.received("AUTH").size() == 1));
        JsonObject hello = server.received("AD").get(0);
        assertEquals(settings.getString("narada_client_id", null), hello.get("clientId").getAsString());
        assertEquals(app.getPackageName(), hello.getAsJsonObject("appInfo").get("packageName").getAsString());
        assertEquals("android", hello.getAsJsonObject("deviceInfo").get("platform").getAsString());
        JsonObject auth = server.received("AUTH").get(0);
        assertEquals("token-1", auth.get("authToken").getAsString());
        assertEquals("client", auth.get("tenantId").getAsString());

        // 2. Selected: authoring mode, overlay, the screen's metadata
        server.select("web-1");
        assertTrue(waitFor(() -> server.received("METADATA").size() == 1 && hasOverlay(activity)));
        assertEquals("AUTHORING", mode.get().name());
        JsonObject metadata = server.received("METADATA").get(0);
        assertEquals("web-1", metadata.get("webClientId").getAsString());
        JsonObject data = metadata.getAsJsonObject("data");
        assertEquals("auto_mainactivity", data.get("view").getAsString());
        assertFalse(server.screenshots().get(0).isEmpty());
        assertTrue(data.get("width").getAsInt() > 0 && data.get("height").getAsInt() > 0);
        assertTrue(data.has("deviceDensity") && data.has("screenOrientation") && data.has("deviceInfo"));
        String title = selectorOf(metadata, "Welcome");

        // 3. Offers applied and shared; a request sends the screen again
        JsonArray edit = setContent(title, "Edited");
        server.sync(edit);
        assertTrue(waitFor(() -> "Edited".equals(activity.title.getText().toString())
                && server.received("METADATA").size() == 2));
        server.requestScreen();
        assertTrue(waitFor(() -> server.received("METADATA").size() == 3));
        // A new selection is a new session: it starts from the original screen
        server.select("web-1");
        server.sync(new JsonArray());
        assertTrue(waitFor(() -> "Welcome".equals(activity.title.getText().toString())));
        server.sync(edit);
        assertTrue(waitFor(() -> "Edited".equals(activity.title.getText().toString())));

        // 4. Background closes the socket, foreground reconnects and is selected again
        int shared = server.received("METADATA").size();
        app(ON_PAUSE, ON_STOP);
        app(ON_START, ON_RESUME);
        assertTrue(waitFor(() -> server.received("AD").size() == 2));
        assertTrue(waitFor(() -> server.received("METADATA").size() > shared));

        // Deselected: overlay removed, delivery mode, original content, ids cleared
        server.deselect();
        assertTrue(waitFor(() -> "Welcome".equals(activity.title.getText().toString())));
        assertFalse(hasOverlay(activity));
        assertEquals("DELIVERY", mode.get().name());
        assertFalse(settings.getBoolean("narada_selected", false));
        assertNull(settings.getString("narada_webclient_id", null));

        // Opened again but never selected: the service is let go after 5 minutes
        openLink("at_auth_token=token-2");
        assertTrue(waitFor(() -> server.received("AUTH").size() == 3));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        server.stop();
    }
}
