package com.adobe.target.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.platform.EventRecorder;
import com.adobe.target.mobile.platform.MainActivity;

import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import stubs.DeliveryServer;

/**
 * Test helper for the event engine's jobs: the stub delivery server, the core's events as the core
 * sends them, and waiting while the main looper runs.
 */
final class EventEngineFixture {
    static final String CONFIGURATION = "com.adobe.eventType.configuration";
    static final String RESPONSE_CONTENT = "com.adobe.eventSource.responseContent";

    private EventEngineFixture() {
    }

    /** Starts the stub server, trusts it and records the events that go out. */
    static DeliveryServer startServer() throws Exception {
        final DeliveryServer server = new DeliveryServer(0);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(DeliveryServer.clientSslContext().getSocketFactory());
        EventRecorder.register();
        return server;
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The prefetch requests the server received, in order. */
    static List<JsonObject> prefetches(final DeliveryServer server) {
        final List<JsonObject> prefetches = new ArrayList<>();
        for (final JsonObject request : server.getRequests()) {
            if (request.has("prefetch")) {
                prefetches.add(request);
            }
        }
        return prefetches;
    }

    /** The configuration the core sends: org, client code, the delivery server, privacy opted in. */
    static Map<String, Object> config(final String host) {
        final Map<String, Object> config = new HashMap<>();
        config.put("experienceCloud.org", "EXAMPLE-ORG");
        config.put("target.clientCode", "client");
        config.put("target.server", host);
        config.put("global.privacy", "optedin");
        return config;
    }

    static void send(final String name, final String type, final String source, final Map<String, Object> data) {
        MobileCore.dispatchEvent(new Event.Builder(name, type, source).setEventData(data).build(), null);
    }

    /** Returns once the hub has handed on every event dispatched before. */
    static void sync() throws Exception {
        final int before = EventRecorder.named("Sync").size();
        send("Sync", "com.adobe.eventType.target", "com.adobe.eventSource.requestContent", new HashMap<String, Object>());
        await("the hub", () -> EventRecorder.named("Sync").size() > before);
    }

    /** Runs the main looper, its clock following real time, until the condition holds (10 s at most). */
    static void await(final String what, final Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
