/*
 * Checks three things. The TargetVEC calls made before registerExtension leave no UI editor
 * instance. An empty third-party id does not replace one already set. The core's configuration
 * event stores the client code and leads to exactly one delivery request that carries the
 * third-party id, with no notifications sent.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.settle;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.target.mobile.core.AdobeTargetUIEditor;
import com.adobe.target.mobile.preferences.TargetPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeliveryServer;

/** Issue 5, jobs 1 and 9: registration, and the third-party id. */
@RunWith(RobolectricTestRunner.class)
public class HttpRegistrationTest {
    @Test
    public void callsBeforeRegistrationAreIgnoredAndTheThirdPartyIdIsSent() throws Exception {
        TargetVEC.prefetchOffers();
        TargetVEC.targetView("home");
        TargetVEC.setThirdPartyId("early");
        assertNull(AdobeTargetUIEditor.getInstance());

        TargetVEC.registerExtension(RuntimeEnvironment.getApplication());
        DeliveryServer server = startServer();
        // The id "early", set before registration, was not kept.
        assertNull(TargetVEC.getThirdPartyId());
        TargetVEC.setThirdPartyId("tp-1");
        // An empty id is ignored, so "tp-1" stays in place.
        TargetVEC.setThirdPartyId("");
        assertEquals("tp-1", TargetVEC.getThirdPartyId());

        // The extension registered with the core hears its configuration event
        config();
        // waitFor gives up after its rounds without failing, so the size check below catches a
        // missing request. settle lets any second request arrive so that it would be counted.
        waitFor(() -> !server.getRequests().isEmpty());
        settle();
        assertEquals("example", TargetPreferences.getInstance().getConfigData().get("target.clientCode"));
        assertEquals(1, server.getRequests().size());
        assertEquals("tp-1", server.getRequests().get(0).getAsJsonObject("id").get("thirdPartyId").getAsString());
        assertEquals(0, server.getNotifications().size());
        server.stop();
    }
}
