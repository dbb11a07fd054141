package com.adobe.target.mobile;

import static com.adobe.target.mobile.HttpTestSupport.config;
import static com.adobe.target.mobile.HttpTestSupport.startServer;
import static com.adobe.target.mobile.HttpTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.adobe.target.mobile.core.AdobeTargetUIEditor;
import com.adobe.target.mobile.preferences.TargetPreferences;
import com.adobe.target.mobile.util.ConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.DeliveryServer;

/** Issue 5, job 2: the configuration from assets/ADBMobileConfig.json. */
@RunWith(RobolectricTestRunner.class)
public class HttpLocalConfigTest {
    @Test
    public void localConfigComesFromTheFileAndKeepsItsClientCode() throws Exception {
        // An app without the file stays uninitialised; so does one with a corrupt file
        TargetVEC.registerExtension(new Application() {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        }, true);
        assertNull(AdobeTargetUIEditor.getInstance());
        assertFalse(ConfigUtil.parseConfig("{\"target.clientCode\": ").isValidConfig());

        // A stored authoring session of another client code ends when the file's is applied
        TargetPreferences.init(RuntimeEnvironment.getApplication());
        TargetPreferences.getInstance().setConfigData(Collections.singletonMap("target.clientCode", "earlier"));
        TargetPreferences.getInstance().setNaradaClientId("session-1");

        TargetVEC.registerExtension(RuntimeEnvironment.getApplication(), true);
        DeliveryServer server = startServer();
        assertEquals("localapp", TargetPreferences.getInstance().getConfigData().get("target.clientCode"));
        assertNull(TargetPreferences.getInstance().getNaradaClientId());

        // The core's configuration brings the privacy; its org and client code do not replace the file's
        config("target.clientCode", "fromcore", "experienceCloud.org", "CORE-ORG");
        waitFor(() -> !server.getRequests().isEmpty());
        assertEquals(1, server.getRequests().size());
        assertEquals("localapp", TargetPreferences.getInstance().getConfigData().get("target.clientCode"));
        assertEquals("EXAMPLE-ORG", TargetPreferences.getInstance().getConfigData().get("experienceCloud.org"));
        server.stop();
    }
}
