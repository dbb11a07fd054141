/*
 * Shows that a preview replaces the live offers and that ending it brings them back. The live
 * offer is awaited first. Then startPreview must change the title, raise its toast and send its
 * token as qaMode in the second prefetch. Finally, endPreview must restore the live title and
 * raise its own toast.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.EventEngineFixture.CONFIGURATION;
import static com.adobe.target.mobile.EventEngineFixture.RESPONSE_CONTENT;
import static org.junit.Assert.assertEquals;

import com.adobe.marketing.mobile.TargetExtension;
import com.adobe.target.mobile.platform.EventExampleApplication;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.DeliveryServer;

/** Issue 8, job 2: a preview shows the preview offers; when it stops the live offers are back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEnginePreviewTest {
    @Test
    public void previewShowsPreviewOffersUntilItStops() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        MainActivity activity = EventEngineFixture.launch();
        EventEngineFixture.send("Configuration Response", CONFIGURATION, RESPONSE_CONTENT, EventEngineFixture.config(server.getHost()));
        // Waiting for the live offer first ties the later title change to the preview.
        EventEngineFixture.await("the live offer", () -> "Hello from the server".equals(activity.title.getText().toString()));

        TargetExtension.startPreview("preview-token");
        EventEngineFixture.await("the preview offer", () -> "Preview: hello".equals(activity.title.getText().toString()));
        assertEquals("Applying Visual Experiences.", ShadowToast.getTextOfLatestToast());
        // Index 1 is the second prefetch, the one sent after startPreview.
        assertEquals("preview-token", EventEngineFixture.prefetches(server).get(1).getAsJsonObject("qaMode").get("token").getAsString());

        TargetExtension.endPreview();
        // The title returning to the live text shows that the live offers are applied again.
        EventEngineFixture.await("the live offer again", () -> "Hello from the server".equals(activity.title.getText().toString()));
        assertEquals("Preview has been stopped", ShadowToast.getTextOfLatestToast());
    }
}
