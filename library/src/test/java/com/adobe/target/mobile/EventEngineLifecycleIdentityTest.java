/*
 * Walks the event engine through configuration, a lifecycle start and an identity response, then
 * checks what the next prefetch carries. The first prefetch follows configuration and is awaited
 * before the lifecycle and identity events are sent, so the second request is the one that must
 * hold their data. The mid must then be stored in AuthoringConfig and also sent as the request's
 * marketingCloudVisitorId. The lifecycle context data must appear among the first view's
 * parameters.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.EventEngineFixture.CONFIGURATION;
import static com.adobe.target.mobile.EventEngineFixture.RESPONSE_CONTENT;
import static org.junit.Assert.assertEquals;

import com.adobe.target.mobile.platform.EventExampleApplication;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.DeliveryServer;

/** Job 5: lifecycle context data and the mid are stored and sent with the next request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEngineLifecycleIdentityTest {
    @Test
    public void lifecycleDataAndMidGoWithTheRequest() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        EventEngineFixture.launch();
        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, EventEngineFixture.config(server.getHost()));
        EventEngineFixture.await("the first prefetch", () -> EventEngineFixture.prefetches(server).size() == 1);

        Map<String, Object> contextData = new HashMap<>();
        // The key "launches" comes out as "a.Launches" in the request, while "campaign" keeps its
        // name, as the assertions below check.
        contextData.put("launches", "3");
        contextData.put("campaign", "spring");
        EventEngineFixture.send("Lifecycle Start", "com.adobe.eventType.lifecycle", RESPONSE_CONTENT,
                Collections.<String, Object>singletonMap("lifecyclecontextdata", contextData));
        EventEngineFixture.send("Identity Response", "com.adobe.eventType.identity", "com.adobe.eventSource.responseIdentity",
                Collections.<String, Object>singletonMap("mid", "42424242"));
        // Counting to two, not one, waits past the prefetch already seen before these events.
        EventEngineFixture.await("the prefetch with the mid", () -> EventEngineFixture.prefetches(server).size() == 2);

        assertEquals("42424242", AuthoringConfig.getInstance().getMarketingCloudVisitorId());
        JsonObject request = EventEngineFixture.prefetches(server).get(1);
        assertEquals("42424242", request.getAsJsonObject("id").get("marketingCloudVisitorId").getAsString());
        // The parameters sit under the first entry of prefetch.views.
        JsonObject parameters = request.getAsJsonObject("prefetch").getAsJsonArray("views").get(0)
                .getAsJsonObject().getAsJsonObject("parameters");
        assertEquals("3", parameters.get("a.Launches").getAsString());
        assertEquals("spring", parameters.get("campaign").getAsString());
    }
}
