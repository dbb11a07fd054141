package com.adobe.target.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.adobe.target.mobile.core.AdobeTargetUIEditor;
import com.adobe.target.mobile.platform.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineStartTest {
    @Test
    public void registerExtensionStartsTheLibraryAndTargetsAView() {
        Application app = RuntimeEnvironment.getApplication();
        TargetVEC.registerExtension(app);
        assertNotNull(AdobeTargetUIEditor.getInstance());

        Robolectric.buildActivity(MainActivity.class).setup();
        TargetVEC.targetView("home");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TargetVEC.getThirdPartyId());
    }
}
