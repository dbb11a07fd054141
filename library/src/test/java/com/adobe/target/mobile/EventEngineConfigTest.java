/*
 * Drives the event engine through the core's configuration events against the stub delivery
 * server. A configuration without a client code stores nothing and sends no prefetch. A full
 * configuration with a property token and background fetching stores the settings, sends one
 * cache-only prefetch carrying the token and shows the content. Sending the same configuration
 * again leaves the count of prefetch requests at one.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.EventEngineFixture.CONFIGURATION;
import static com.adobe.target.mobile.EventEngineFixture.RESPONSE_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adobe.marketing.mobile.Event;
import com.adobe.target.mobile.platform.EventExampleApplication;
import com.adobe.target.mobile.platform.EventRecorder;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import stubs.DeliveryServer;

/** Job 2: the core's configuration event is stored and a prefetch request goes out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEngineConfigTest {
    @Test
    public void configurationIsStoredAndViewsArePrefetched() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        MainActivity activity = EventEngineFixture.launch();

        // Without a client code the event is only logged
        Map<String, Object> config = EventEngineFixture.config(server.getHost());
        // Only the client code is removed, so the rest of the configuration is valid.
        config.remove("target.clientCode");
        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, config);
        // The sync waits until the hub has passed this event on, so the negative assertions below
        // cannot pass merely because the event is still queued.
        EventEngineFixture.sync();
        assertFalse(AuthoringConfig.getInstance().hasClientCode());
        assertTrue(EventRecorder.named("TargetViewPrefetchRequest").isEmpty());

        // With background fetching the content shows at once and views are fetched for the cache only
        config = EventEngineFixture.config(server.getHost());
        config.put("target.propertyToken", "prop-token");
        config.put("target.fetchBackground", true);
        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, config);
        // The test polls until the server has received exactly one prefetch request.
        EventEngineFixture.await("the prefetch request", () -> EventEngineFixture.prefetches(server).size() == 1);
        AuthoringConfig settings = AuthoringConfig.getInstance();
        assertEquals("client", settings.getConfigData().get("target.clientCode"));
        assertEquals("optedin", settings.getGlobalPrivacy());
        assertTrue(settings.getTargetFetchBackground());
        Event request = EventRecorder.named("TargetViewPrefetchRequest").get(0);
        // Background fetching is what makes the request cache-only.
        assertEquals(true, request.getEventData().get("cacheonly"));
        assertEquals(Collections.singletonMap("at_property", "prop-token"), request.getEventData().get("mboxparameters"));
        // The property token travels in the request body as the at_property parameter of the first
        // prefetched view.
        assertEquals("{\"at_property\":\"prop-token\"}", EventEngineFixture.prefetches(server).get(0).getAsJsonObject("prefetch")
                .getAsJsonArray("views").get(0).getAsJsonObject().get("parameters").toString());
        // With background fetching the content view becomes visible without waiting for the
        // fetched views.
        EventEngineFixture.await("the content", () -> activity.findViewById(android.R.id.content).getVisibility() == View.VISIBLE);

        // The same configuration again fetches nothing more
        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, config);
        // The sync ensures the repeated event has been handled before the count is checked.
        EventEngineFixture.sync();
        // The count is still one, so an identical configuration triggers no new prefetch.
        assertEquals(1, EventRecorder.named("TargetViewPrefetchRequest").size());
    }
}
