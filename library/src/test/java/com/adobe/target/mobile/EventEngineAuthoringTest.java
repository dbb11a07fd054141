package com.adobe.target.mobile;

import com.adobe.target.mobile.platform.AuthoringHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event engine's authoring session, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class EventEngineAuthoringTest {
    @Test
    public void authoringSessionFromLinkToDeselection() throws Exception {
        AuthoringHost.runSession(() -> TargetManager.init(RuntimeEnvironment.getApplication()), Mode::getCurrent);
    }
}
