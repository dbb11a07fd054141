/*
 * Runs the example app under Robolectric through a fixed script and prints what it shows after
 * each step. It starts a DeliveryServer, makes later HTTPS connections use that server's client
 * SSL context, registers EventRecorder and builds MainActivity. It then dispatches a configuration
 * response, taps the button, and starts and ends a preview. After each step, await polls a
 * condition while driving the main looper, and screen() prints the views and the events recorded
 * since its previous call. The eventsShown field carries that position from one screen() call to
 * the next, so the calls must stay in order.
 */
package com.adobe.target.mobile.platform;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.TargetExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import stubs.DeliveryServer;

/**
 * Runs the event engine in the example app (EventExampleApplication calls TargetManager.init) with
 * the stand-in core and the stub delivery server, and prints what changed on screen and which
 * events went out. Run: mvn -B -q test -Dtest=EventEngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EventExampleApplication.class)
public class EventEngineExample {
    /**
     * Set once in run() before the first screen() call; screen() dereferences it without a null
     * check.
     */
    private MainActivity activity;
    /**
     * Count of recorded events already printed; an index into EventRecorder.named(null).
     */
    private int eventsShown;

    @Test
    public void run() throws Exception {
        DeliveryServer server = new DeliveryServer(0);
        server.start();
        // The default factory applies only to HTTPS connections created afterwards, so it must be
        // set before anything posts to the server, such as TargetExtension.post.
        HttpsURLConnection.setDefaultSSLSocketFactory(DeliveryServer.clientSslContext().getSocketFactory());
        // Registered before any event is dispatched, because the hub hands each event only to
        // listeners present when it is delivered; earlier events would be missed.
        EventRecorder.register();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        screen("The app started, waiting for the configuration");

        // The configuration the core sends once it is configured
        Map<String, Object> config = new HashMap<>();
        // TargetExtension.handle stores target.clientCode and target.server from an event without
        // a "mid" entry; post() refuses to send until both are set.
        config.put("experienceCloud.org", "EXAMPLE-ORG");
        config.put("target.clientCode", "example");
        // Pointing target.server at the local server's host makes every request URL resolve to it,
        // since edgeHost is cleared when target.server is set.
        config.put("target.server", server.getHost());
        config.put("global.privacy", "optedin");
        MobileCore.dispatchEvent(new Event.Builder("Configuration Response", "com.adobe.eventType.configuration",
                "com.adobe.eventSource.responseContent").setEventData(config).build(), null);
        // The test waits on the server's notification count, because the prefetch and the display
        // run asynchronously on the hub, worker and main threads.
        await(() -> server.getNotifications().size() == 1);
        screen("Configuration sent, offers prefetched and displayed");

        // performClick runs MainActivity's listener, which increments clicks; the second server
        // notification is the condition that marks the tap as handled.
        activity.button.performClick();
        await(() -> server.getNotifications().size() == 2);
        screen("Button tapped (the app's own listener counted " + activity.clicks + " click)");

        // startPreview only queues work on the extension's worker thread, so the title change is
        // polled for rather than checked at once.
        TargetExtension.startPreview("example-preview-token");
        await(() -> activity.title.getText().toString().startsWith("Preview"));
        screen("Preview started, toast: " + ShadowToast.getTextOfLatestToast());

        TargetExtension.endPreview();
        await(() -> !activity.title.getText().toString().startsWith("Preview"));
        screen("Preview ended, toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("\nThe delivery server received:");
        for (Object request : server.getRequests()) {
            System.out.println("  request " + request);
        }
        server.stop();
    }

    private void screen(final String step) {
        System.out.println("\n== " + step);
        View content = activity.findViewById(android.R.id.content);
        System.out.println("  screen: title=\"" + activity.title.getText() + "\" text=\"" + activity.text.getText()
                + "\" text background=" + colour(activity.text) + " content " + (content.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // Prints only the new tail of the recording: with eventsShown 3 and 5 recorded events,
        // indices 3 and 4 are printed.
        for (Event event : EventRecorder.named(null).subList(eventsShown, EventRecorder.named(null).size())) {
            System.out.println("  event out: " + event);
        }
        eventsShown = EventRecorder.named(null).size();
    }

    private static String colour(final View view) {
        // A null background fails instanceof and gives "none"; a ColorDrawable prints as ARGB hex,
        // so opaque red 0xFFFF0000 becomes "#FFFF0000".
        return view.getBackground() instanceof ColorDrawable
                ? String.format("#%08X", ((ColorDrawable) view.getBackground()).getColor()) : "none";
    }

    private static void await(final Callable<Boolean> condition) throws Exception {
        // Gives up after 500 rounds of about 20 ms without failing, so a condition that never
        // holds costs about 10 seconds and the next printout shows whatever state was reached.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            // Robolectric's paused main looper runs posted UI work only when advanced, while the
            // real sleep lets the hub, worker and HTTP threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One more idle so that UI work posted just as the condition became true is applied before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
