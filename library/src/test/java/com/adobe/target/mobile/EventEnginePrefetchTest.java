/*
 * Launches MainActivity, checks that its content is hidden before any offers arrive, then
 * configures the engine against the stub server and waits for the prefetched offer to change the
 * title. After that it checks the text view's background, the content's visibility and the text
 * itself.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.EventEngineFixture.CONFIGURATION;
import static com.adobe.target.mobile.EventEngineFixture.RESPONSE_CONTENT;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.adobe.target.mobile.platform.EventExampleApplication;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.DeliveryServer;

/** Job 3: the prefetch response changes the current screen, which stays hidden until then. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEnginePrefetchTest {
    @Test
    public void prefetchedOffersChangeTheScreen() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        // a preview that the app's previous run never ended does not hold back the live offers
        AuthoringConfig.getInstance().setPreviewMode(true);
        MainActivity activity = EventEngineFixture.launch();
        View content = activity.findViewById(android.R.id.content);
        // The content is hidden from launch, before any configuration exists.
        EventEngineFixture.await("the content hidden", () -> content.getVisibility() == View.INVISIBLE);

        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, EventEngineFixture.config(server.getHost()));
        EventEngineFixture.await("the offer", () -> "Hello from the server".equals(activity.title.getText().toString()));
        // Color.rgb(51, 170, 85) is 0xFF33AA55, the opaque colour the offer sets.
        assertEquals(Color.rgb(51, 170, 85), ((ColorDrawable) activity.text.getBackground()).getColor());
        assertEquals(View.VISIBLE, content.getVisibility());
        // The text view keeps its own words; only its background changed.
        assertEquals("Our offers", activity.text.getText().toString());
    }
}
