/*
 * Runs MainActivity against the stub delivery server and follows what the engine sends once it is
 * configured. It sends a display notification for the screen, a click notification when the button
 * is pressed, and another click after the activity is recreated. Notifications sent to the server
 * are read from the stub, while events dispatched to the core are read by name through
 * EventRecorder. The last check compares the context data of the first AnalyticsForTargetRequest
 * event with the expected analytics payload.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.EventEngineFixture.CONFIGURATION;
import static com.adobe.target.mobile.EventEngineFixture.RESPONSE_CONTENT;
import static org.junit.Assert.assertEquals;

import com.adobe.target.mobile.platform.EventExampleApplication;
import com.adobe.target.mobile.platform.EventRecorder;
import com.adobe.target.mobile.platform.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import stubs.DeliveryServer;

/** Job 4: display and click notifications reach the server, the analytics payload goes to the core. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEngineNotificationTest {
    @Test
    public void displaysClicksAndAnalyticsGoOut() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        // setup() takes the activity through create, start and resume before the configuration
        // arrives.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, EventEngineFixture.config(server.getHost()));
        EventEngineFixture.await("the display notification", () -> server.getNotifications().size() == 1);
        JsonObject display = server.getNotifications().get(0);
        assertEquals("display", display.get("type").getAsString());
        // The view name is built from the activity class, with an "auto_" prefix and in lower
        // case.
        assertEquals("auto_mainactivity", display.getAsJsonObject("view").get("name").getAsString());
        assertEquals(1, display.getAsJsonArray("tokens").size());

        activity.button.performClick();
        assertEquals(1, activity.clicks);
        // Both counts must reach two: the stub has received the click, and the core has seen two
        // view notification events, the display and the click.
        EventEngineFixture.await("the click notification", () -> server.getNotifications().size() == 2
                && EventRecorder.named("TargetViewNotificationRequest").size() == 2);
        assertEquals("click", server.getNotifications().get(1).get("type").getAsString());

        // The activity recreated (e.g. turned): its own listener is the one called
        MainActivity turned = controller.recreate().get();
        EventEngineFixture.await("the offer on the new activity", () -> "Hello from the server".equals(turned.title.getText().toString()));
        turned.button.performClick();
        // One, not two: the recreated activity counts its own click, so its own listener was the
        // one called.
        assertEquals(1, turned.clicks);
        // At least three, so any extra notification from the recreated screen does not stall the
        // wait.
        EventEngineFixture.await("the second click notification", () -> server.getNotifications().size() >= 3);

        Map<String, String> payload = new HashMap<>();
        payload.put("&&pe", "tnt");
        payload.put("&&tnta", "1002:0:0|1");
        assertEquals(payload, EventRecorder.named("AnalyticsForTargetRequest").get(0).getEventData().get("contextdata"));
    }
}
