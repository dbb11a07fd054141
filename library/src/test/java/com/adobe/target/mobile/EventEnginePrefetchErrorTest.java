/*
 * Checks the prefetch error path: the stub server is stopped before the engine is configured, so
 * the request finds nothing listening. The content view is hidden from launch and must be shown
 * again, with the layout's own title and no background on the text.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.EventEngineFixture.CONFIGURATION;
import static com.adobe.target.mobile.EventEngineFixture.RESPONSE_CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.adobe.target.mobile.platform.EventExampleApplication;
import com.adobe.target.mobile.platform.EventRecorder;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DeliveryServer;

/** Job 3's error path: a failed prefetch shows the content and applies nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEnginePrefetchErrorTest {
    @Test
    public void aFailedPrefetchShowsTheContentUnchanged() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        // Stopping the server at once keeps a host to put in the configuration while nothing
        // answers there.
        server.stop();
        MainActivity activity = EventEngineFixture.launch();
        View content = activity.findViewById(android.R.id.content);
        EventEngineFixture.await("the content hidden", () -> content.getVisibility() == View.INVISIBLE);

        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, EventEngineFixture.config(server.getHost()));
        EventEngineFixture.await("the content shown", () -> content.getVisibility() == View.VISIBLE);
        // Exactly one prefetch request event is recorded for the failed fetch.
        assertEquals(1, EventRecorder.named("TargetViewPrefetchRequest").size());
        assertEquals("Welcome", activity.title.getText().toString());
        assertNull(activity.text.getBackground());
    }
}
