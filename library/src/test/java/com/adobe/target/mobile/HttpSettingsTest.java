/*
 * Sends lifecycle and identity events, global and one-off request parameters, and a configuration
 * through the core. It then inspects the delivery requests the stub server receives. The first
 * request must carry the ids, Experience Cloud data, environment, property token and parameters.
 * Repeating the same configuration must not fetch again. Later background prefetches show one-off
 * parameters dropped and reset global parameters removed.
 */
package com.adobe.target.mobile;

import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.dispatch;
import static com.adobe.target.mobile.HttpTestSupport.settle;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.DeliveryServer;

/**
 * Issue 5, jobs 3 and 8: the core's configuration, lifecycle and identity events, and the app's
 * request parameters, reach the requests.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpSettingsTest {
    @Test
    public void eventsAndParametersAreSentInRequests() throws Exception {
        TargetVEC.registerExtension(RuntimeEnvironment.getApplication());
        DeliveryServer server = startServer();
        // The lifecycle launch count of "3" must come out as the a.Launches parameter.
        dispatch("lifecycle", "responseContent", new HashMap<>(), "lifecyclecontextdata",
                Collections.singletonMap("launches", "3"));
        Map<String, Object> customer = new HashMap<>();
        customer.put("id", "c-1");
        customer.put("id_type", "crm");
        // An authentication_state of 1 is expected to be sent as "authenticated", with id_type as
        // integrationCode.
        customer.put("authentication_state", 1);
        dispatch("identity", "responseIdentity", new HashMap<>(), "mid", "mid-1", "locationhint", "9",
                "blob", "blob-1", "visitoridslist", Collections.singletonList(customer));
        TargetVEC.setGlobalRequestParameters(parameters("global", "g"));
        TargetVEC.setRequestParameters(parameters("once", "r"));
        // autoFetch is true, so applying this configuration is what triggers the first request.
        Object[] settings = {"target.environmentId", 7, "target.timeout", 0, "target.propertyToken", "prop-1",
                "analytics.server", "analytics.example", "target.autoFetch", true, "target.fetchBackground", true};
        config(settings);
        waitFor(() -> !server.getRequests().isEmpty());

        JsonObject request = server.getRequests().get(0);
        // The comparison is on exact JSON text, so field order and names both matter.
        assertEquals("{\"marketingCloudVisitorId\":\"mid-1\",\"customerIds\":[{\"id\":\"c-1\",\"integrationCode\":"
                + "\"crm\",\"authenticatedState\":\"authenticated\"}]}", request.get("id").toString());
        // With analytics.server set, the request is expected to carry client_side logging and that
        // server as trackingServer.
        assertEquals("{\"audienceManager\":{\"locationHint\":\"9\",\"blob\":\"blob-1\"},\"analytics\":"
                + "{\"logging\":\"client_side\",\"trackingServer\":\"analytics.example\"}}",
                request.get("experienceCloud").toString());
        assertEquals(7, request.get("environmentId").getAsInt());
        assertEquals("prop-1", request.getAsJsonObject("property").get("token").getAsString());
        JsonObject sent = parametersOf(request);
        assertEquals("3", sent.get("a.Launches").getAsString());
        assertEquals("g", sent.get("global").getAsString());
        assertEquals("r", sent.get("once").getAsString());

        // The same configuration again changes nothing, so nothing is fetched
        config(settings);
        settle();
        assertEquals(1, server.getRequests().size());

        // Request parameters go once; reset global parameters go no more
        TargetVEC.prefetchOffersBackground();
        waitFor(() -> server.getRequests().size() == 2);
        assertEquals("g", parametersOf(server.getRequests().get(1)).get("global").getAsString());
        assertFalse(parametersOf(server.getRequests().get(1)).has("once"));
        TargetVEC.resetGlobalRequestParameters();
        TargetVEC.prefetchOffersBackground();
        // After resetGlobalRequestParameters, the third request has no "global" key.
        waitFor(() -> server.getRequests().size() == 3);
        assertFalse(parametersOf(server.getRequests().get(2)).has("global"));
        server.stop();
    }

    private static TargetParameters parameters(String key, String value) {
        return new TargetParameters.Builder(Collections.singletonMap(key, value)).build();
    }

    /**
     * Reads prefetch.views[0].parameters. Every request checked here prefetches at least one view.
     */
    private static JsonObject parametersOf(JsonObject request) {
        return request.getAsJsonObject("prefetch").getAsJsonArray("views").get(0).getAsJsonObject()
                .getAsJsonObject("parameters");
    }
}
