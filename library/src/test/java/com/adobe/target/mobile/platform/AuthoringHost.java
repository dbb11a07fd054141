package com.adobe.target.mobile.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ComponentName;
import android.content.Intent;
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
        config.put("experienceCloud.org", "ORG@AdobeOrg");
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
}
