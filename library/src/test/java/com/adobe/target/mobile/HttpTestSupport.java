package com.adobe.target.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.Extension;
import com.adobe.marketing.mobile.ExtensionApi;
import com.adobe.marketing.mobile.ExtensionListener;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.preferences.TargetPreferences;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.DeliveryServer;

/**
 * Helpers of the HTTP engine tests: the stub delivery server on loopback, and the core's events
 * dispatched as the core sends them.
 */
public final class HttpTestSupport {
    /** AnalyticsForTargetRequest events the core received. */
    public static final List<Event> ANALYTICS = new CopyOnWriteArrayList<>();

    /** Starts the server and points the engine at it through the edge host it stores. */
    public static DeliveryServer startServer() throws Exception {
        DeliveryServer server = new DeliveryServer(0);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(DeliveryServer.clientSslContext().getSocketFactory());
        TargetPreferences.getInstance().setTargetEdgeHost(server.getHost());
        TargetPreferences.getInstance().setTargetEdgeHostTimestamp(System.currentTimeMillis() / 1000);
        MobileCore.registerExtension(AnalyticsCore.class, null);
        return server;
    }

    /** The core's configuration event: org, client code, opted in, then the given key/values. */
    public static void config(Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        data.put("experienceCloud.org", "EXAMPLE-ORG");
        data.put("target.clientCode", "example");
        data.put("global.privacy", "optedin");
        dispatch("configuration", "responseContent", data, keyValues);
    }

    public static void dispatch(String type, String source, Map<String, Object> data, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        MobileCore.dispatchEvent(new Event.Builder(type, "com.adobe.eventType." + type,
                "com.adobe.eventSource." + source).setEventData(data).build(), null);
    }

    /** Runs the main looper and waits for other threads until done, at most 5 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Lets 1.5 s of work pass: responses, offers, the delayed display notifications. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** Stands for the core's analytics part: keeps the analytics requests it hears. */
    public static class AnalyticsCore extends Extension {
        public AnalyticsCore(ExtensionApi api) {
            super(api);
            api.registerEventListener("com.adobe.eventType.analytics", "com.adobe.eventSource.requestContent",
                    Heard.class, null);
        }

        @Override
        protected String getName() {
            return "Analytics";
        }
    }

    public static class Heard extends ExtensionListener {
        public Heard(ExtensionApi api, String type, String source) {
            super(api, type, source);
        }

        @Override
        public void hear(Event event) {
            ANALYTICS.add(event);
        }
    }
}
