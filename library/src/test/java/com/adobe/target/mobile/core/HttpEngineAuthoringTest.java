package com.adobe.target.mobile.core;

import static android.arch.lifecycle.Lifecycle.Event.ON_CREATE;
import static android.arch.lifecycle.Lifecycle.Event.ON_PAUSE;
import static android.arch.lifecycle.Lifecycle.Event.ON_RESUME;
import static android.arch.lifecycle.Lifecycle.Event.ON_START;
import static android.arch.lifecycle.Lifecycle.Event.ON_STOP;
import static com.adobe.target.mobile.platform.AuthoringHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.adobe.target.mobile.TargetVEC;
import com.adobe.target.mobile.platform.MainActivity;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.AuthoringServer;

/** The HTTP engine's authoring session, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineAuthoringTest {
    @Test
    public void authoringSessionFromLinkToDeselection() throws Exception {
        AuthoringServer server = new AuthoringServer(0).open();
        Application app = RuntimeEnvironment.getApplication();
        provideService(app);
        TargetVEC.registerExtension(app);
        app(ON_CREATE, ON_START, ON_RESUME);
        assertTrue(configure(server.url()));
        TargetPreferences settings = TargetPreferences.getInstance();

        // 1. The link starts the service: hello and auth, client id stored
        MainActivity activity = openLink("at_auth_token=token-1");
        assertTrue(waitFor(() -> server.received("AUTH").size() == 1));
        JsonObject hello = server.received("AD").get(0);
        assertEquals(settings.getNaradaClientId(), hello.get("clientId").getAsString());
        assertEquals(app.getPackageName(), hello.getAsJsonObject("appInfo").get("packageName").getAsString());
        assertEquals("android", hello.getAsJsonObject("deviceInfo").get("platform").getAsString());
        JsonObject auth = server.received("AUTH").get(0);
        assertEquals("token-1", auth.get("authToken").getAsString());
        assertEquals("client", auth.get("tenantId").getAsString());

        // 2. Selected: authoring mode, overlay, the screen's metadata
        server.select("web-1");
        assertTrue(waitFor(() -> server.received("METADATA").size() == 1 && hasOverlay(activity)));
        assertEquals(TargetMode.AUTHORING, TargetMode.getMode());
        JsonObject metadata = server.received("METADATA").get(0);
        assertEquals("web-1", metadata.get("webClientId").getAsString());
        JsonObject data = metadata.getAsJsonObject("data");
        assertEquals("auto_mainactivity", data.get("view").getAsString());
        assertFalse(server.screenshots().get(0).isEmpty());
        assertTrue(data.get("width").getAsInt() > 0 && data.get("height").getAsInt() > 0);
        assertTrue(data.has("deviceDensity") && data.has("screenOrientation") && data.has("deviceInfo"));
        String title = selectorOf(metadata, "Welcome");

        // 3. Offers applied and shared; a request sends the screen again
        JsonArray edit = setContent(title, "Edited");
        server.sync(edit);
        assertTrue(waitFor(() -> "Edited".equals(activity.title.getText().toString())
                && server.received("METADATA").size() == 2));
        server.requestScreen();
        assertTrue(waitFor(() -> server.received("METADATA").size() == 3));
        // A new selection is a new session: it starts from the original screen
        server.select("web-1");
        server.sync(new JsonArray());
        assertTrue(waitFor(() -> "Welcome".equals(activity.title.getText().toString())));
        server.sync(edit);
        assertTrue(waitFor(() -> "Edited".equals(activity.title.getText().toString())));

        // 4. Background closes the socket, foreground reconnects and is selected again
        int shared = server.received("METADATA").size();
        app(ON_PAUSE, ON_STOP);
        app(ON_START, ON_RESUME);
        assertTrue(waitFor(() -> server.received("AD").size() == 2));
        assertTrue(waitFor(() -> server.received("METADATA").size() > shared));

        // Deselected: overlay removed, delivery mode, original content, ids cleared
        server.deselect();
        assertTrue(waitFor(() -> "Welcome".equals(activity.title.getText().toString())));
        assertFalse(hasOverlay(activity));
        assertEquals(TargetMode.DELIVERY, TargetMode.getMode());
        assertFalse(settings.isNaradaSelected());
        assertNull(settings.getNaradaWebclientId());

        // Opened again but never selected: the service is let go after 5 minutes
        openLink("at_auth_token=token-2");
        assertTrue(waitFor(() -> server.received("AUTH").size() == 3));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        server.stop();
    }
}
