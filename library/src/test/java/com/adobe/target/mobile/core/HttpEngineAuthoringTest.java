package com.adobe.target.mobile.core;

import com.adobe.target.mobile.TargetVEC;
import com.adobe.target.mobile.platform.AuthoringHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP engine's authoring session, from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineAuthoringTest {
    @Test
    public void authoringSessionFromLinkToDeselection() throws Exception {
        AuthoringHost.runSession(() -> TargetVEC.registerExtension(RuntimeEnvironment.getApplication()), TargetMode::getMode);
    }
}
