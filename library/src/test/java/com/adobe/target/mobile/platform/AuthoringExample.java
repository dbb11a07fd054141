/*
 * Drives a full authoring session in the example app and prints each step instead of asserting.
 * The engine is chosen by the "engine" property. The service binder is provided, the process is
 * moved to the foreground and the configuration with the server's URL is dispatched. The authoring
 * link then opens MainActivity. After that, the server selects the device, syncs edits, asks for
 * the screen again, sees the app go to the background and back, and deselects. screen prints the
 * title, text, background and overlay state at each stage.
 */
package com.adobe.target.mobile.platform;

import static android.arch.lifecycle.Lifecycle.Event.ON_CREATE;
import static android.arch.lifecycle.Lifecycle.Event.ON_PAUSE;
import static android.arch.lifecycle.Lifecycle.Event.ON_RESUME;
import static android.arch.lifecycle.Lifecycle.Event.ON_START;
import static android.arch.lifecycle.Lifecycle.Event.ON_STOP;
import static com.adobe.target.mobile.platform.AuthoringHost.*;

import android.graphics.drawable.ColorDrawable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.AuthoringServer;

/**
 * An authoring session in the example app against the stub authoring server on loopback, with
 * either engine; the example acts as the person at the authoring screen and prints what the
 * server received and what changed on screen. Run:
 * mvn -B -q test -Dtest=AuthoringExample -Dsurefire.failIfNoSpecifiedTests=false -Dengine=event
 * (-Dengine=http, the default, for the HTTP engine)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AuthoringExampleApplication.class)
public class AuthoringExample {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and url() passes it on to configure.
        AuthoringServer server = new AuthoringServer(0).open();
        System.out.println("== engine: " + System.getProperty("engine", "http"));
        // The binder must be registered before the authoring link below makes the engine bind the
        // service.
        provideService(RuntimeEnvironment.getApplication());
        app(ON_CREATE, ON_START, ON_RESUME);
        // configure's boolean result is not checked here, unlike in runSession.
        configure(server.url());

        MainActivity activity = openLink("at_auth_token=example-token");
        // waitFor's result is ignored, so on a timeout the get(0) calls below throw instead of
        // printing.
        waitFor(() -> server.received("AUTH").size() == 1);
        System.out.println("== the app opened by the authoring link; the server received:");
        System.out.println("   " + server.received("AD").get(0));
        System.out.println("   " + server.received("AUTH").get(0));
        screen("screen", activity);

        System.out.println("== the person selects the device");
        server.select("example-web-client");
        // The overlay is added to the decor view as a second child, which is what hasOverlay
        // counts.
        waitFor(() -> server.received("METADATA").size() == 1 && hasOverlay(activity));
        JsonObject metadata = server.received("METADATA").get(0);
        JsonObject data = metadata.getAsJsonObject("data");
        System.out.println("   metadata of view " + data.get("view") + ", " + data.get("width") + "x"
                + data.get("height") + ", density " + data.get("deviceDensity") + ", screenshot of "
                + server.screenshots().get(0).length() + " base64 chars; elements:");
        for (JsonElement element : data.getAsJsonArray("metadata")) {
            System.out.println("     " + element.getAsJsonObject().get("selector") + " "
                    + element.getAsJsonObject().getAsJsonObject("properties").get("text"));
        }
        screen("screen", activity);

        System.out.println("== the person edits the title and the text's background");
        // setContent makes the offer with id 1 and the style offer gets id 2. selectorOf returns
        // null if no element shows the given text.
        JsonArray offers = setContent(selectorOf(metadata, "Welcome"), "Edited live");
        JsonObject style = new JsonObject();
        style.addProperty("id", 2);
        style.addProperty("action", "setStyle");
        style.addProperty("selector", selectorOf(metadata, "Our offers"));
        style.addProperty("property", "background-color");
        style.addProperty("value", "#FF3366");
        offers.add(style);
        // Both offers go in one sync. Applying them sends the screen's metadata again, hence the
        // wait for a second METADATA.
        server.sync(offers);
        waitFor(() -> server.received("METADATA").size() == 2);
        screen("screen", activity);
        System.out.println("   metadata received: " + server.received("METADATA").size());

        System.out.println("== the person asks for the screen again");
        server.requestScreen();
        waitFor(() -> server.received("METADATA").size() == 3);
        System.out.println("   metadata received: " + server.received("METADATA").size());

        System.out.println("== the app goes to the background and comes back");
        // Going to the background and back makes the engine reconnect, so a second AD hello and a
        // fourth METADATA are awaited.
        app(ON_PAUSE, ON_STOP);
        app(ON_START, ON_RESUME);
        waitFor(() -> server.received("AD").size() == 2 && server.received("METADATA").size() == 4);
        System.out.println("   hellos received: " + server.received("AD").size() + ", metadata received: "
                + server.received("METADATA").size());
        screen("screen", activity);

        System.out.println("== the person deselects the device");
        server.deselect();
        // Deselection must restore the original "Welcome" title and remove the overlay.
        waitFor(() -> "Welcome".equals(activity.title.getText().toString()) && !hasOverlay(activity));
        screen("screen", activity);
        server.stop();
    }

    /**
     * A ColorDrawable background is printed as eight hex digits with alpha first; for example,
     * 0xFFFF3366 prints as #FFFF3366. Any other background prints as "none".
     */
    private static void screen(String label, MainActivity activity) {
        Object background = activity.text.getBackground() instanceof ColorDrawable
                ? String.format("#%08X", ((ColorDrawable) activity.text.getBackground()).getColor()) : "none";
        System.out.println("   " + label + ": title \"" + activity.title.getText() + "\", text \""
                + activity.text.getText() + "\" (background " + background + "), authoring overlay "
                + (hasOverlay(activity) ? "shown" : "not shown"));
    }
}
