/*
 * Checks prefetchOffers and prefetchOffersBackground on MainActivity against the stub server, with
 * auto-fetch off. While privacy is optedout, nothing goes out and no view is cached. Once a
 * configuration without that privacy arrives, the views are fetched and cached, and prefetchOffers
 * hides the content until the response and then shows it. prefetchOffersBackground sends a request
 * without hiding the content.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.settle;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.adobe.target.mobile.cache.PrefetchViewCache;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.DeliveryServer;

/** Issue 5, job 4: prefetchOffers and prefetchOffersBackground, gated by the privacy status. */
@RunWith(RobolectricTestRunner.class)
public class HttpPrefetchTest {
    @Test
    public void prefetchKeepsTheViewsHidingTheContentMeanwhileAndOnlyWhenOptedIn() throws Exception {
        TargetVEC.registerExtension(RuntimeEnvironment.getApplication());
        DeliveryServer server = startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);

        // Not opted in: nothing is sent, not even the screen's display notification
        config("global.privacy", "optedout", "target.autoFetch", false);
        settle();
        TargetVEC.prefetchOffers();
        settle();
        assertEquals(0, server.getRequests().size());
        assertEquals(View.VISIBLE, content.getVisibility());
        // Nothing is cached for "home", so no response was stored.
        assertNull(PrefetchViewCache.getPrefetchView("home"));

        // Opting in fetches; the views come back and are kept
        config("target.autoFetch", false);
        // This wait ends only once a response has filled the cache.
        waitFor(() -> PrefetchViewCache.getPrefetchView("home") != null);
        assertNotNull(PrefetchViewCache.getPrefetchView("home"));
        settle();
        TargetVEC.prefetchOffers();
        // A short idle lets the hiding happen while the response is still awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.INVISIBLE, content.getVisibility());
        waitFor(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, content.getVisibility());

        // Counting first lets the wait below spot the background request as a new one.
        int sent = server.getRequests().size();
        TargetVEC.prefetchOffersBackground();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The background variant leaves the content visible.
        assertEquals(View.VISIBLE, content.getVisibility());
        waitFor(() -> server.getRequests().size() > sent);
        server.stop();
    }
}
