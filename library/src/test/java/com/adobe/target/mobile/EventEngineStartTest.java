/*
 * Checks TargetManager.init. It must refuse a null application and one with no launcher activity,
 * leaving no instance. Once accepted, it must register an extension that hears the core's
 * configuration event, and lifecycle callbacks that track the current activity. The launcher
 * intent filters are removed for the refusal case and put back before the real init.
 */
package com.adobe.target.mobile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventEngineStartTest {
    @Test
    public void initRegistersTheExtensionAndTheLifecycleCallbacks() throws InterruptedException {
        // Refused: no application, and an app without a LAUNCHER activity
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, MainActivity.class);
        // The filters are copied first so they can be added back after the refused init.
        List<IntentFilter> filters = new ArrayList<>(shadowOf(app.getPackageManager()).getIntentFiltersForActivity(launcher));
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(launcher);
        for (Application refused : new Application[] {null, app}) {
            try {
                TargetManager.init(refused);
                fail("init accepted " + refused);
            } catch (SdkInitException expected) {
                // A refused init must leave no instance behind.
                assertNull(TargetManager.getInstance());
            }
        }
        for (IntentFilter filter : filters) {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        }

        TargetManager.init(app);

        // The extension's listener hears the core's configuration event
        Map<String, Object> config = new HashMap<>();
        // An org and a client code; the client code is what the poll below waits to see stored.
        config.put("experienceCloud.org", "EXAMPLE-ORG");
        config.put("target.clientCode", "client");
        MobileCore.dispatchEvent(new Event.Builder("Configuration Response", "com.adobe.eventType.configuration",
                "com.adobe.eventSource.responseContent").setEventData(config).build(), null);
        // Polls up to 100 times at 20 ms, about two seconds in all, for the event to reach the
        // extension.
        for (int i = 0; i < 100 && !AuthoringConfig.getInstance().hasClientCode(); i++) {
            Thread.sleep(20);
        }
        assertTrue(AuthoringConfig.getInstance().hasClientCode());

        // The lifecycle callbacks follow the app's activities
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the activity lifecycle callbacks run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, TargetManager.getInstance().getCurrentActivity());
    }
}
