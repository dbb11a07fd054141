/*
 * Checks, test by test, the pieces the event engine's jobs use. Parameter merging and notification
 * building run through TargetParameterMapper and AuthoringConfig. View parsing and JSON conversion
 * go through a shared JsonConverter. Offer application runs OfferApplier on a launched
 * MainActivity against the stub server. Device and app info read values planted through
 * Robolectric shadows and reflection.
 */
package com.adobe.target.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannedString;

import com.adobe.target.mobile.platform.MainActivity;
import com.adobe.target.mobile.util.image.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.DeliveryServer;

/**
 * The rules the event engine's jobs rest on: request parameters, notifications, views from the
 * response, JSON values, offers on the screen, device and app info.
 */
@RunWith(RobolectricTestRunner.class)
public class EventEngineRulesTest {
    /**
     * This converter is shared by every test that builds or reads JSON.
     */
    private final JsonModel json = new JsonConverter();

    @Test
    public void storedParametersMergeWithLifecycleDataAndPropertyToken() {
        // AuthoringConfig must be initialised with a context before getInstance is used.
        AuthoringConfig.initialize(RuntimeEnvironment.getApplication());
        AuthoringConfig config = AuthoringConfig.getInstance();
        Map<String, String> global = new HashMap<>();
        global.put("a", "global");
        global.put("b", "global");
        config.setRequestParamsGlobal(new TargetParameters.Builder(global)
                .order(new TargetOrder("o-1", 9.5, Arrays.asList("p-1", "p-2"))).build());
        config.setRequestParams(new TargetParameters.Builder(Collections.singletonMap("b", "request"))
                .product(new TargetProduct("p-1", "shoes")).build());
        config.setLifeCycleParams("{\"lifecyclecontextdata\":{\"b\":\"lifecycle\"}}");
        config.setTargetAtProperty("prop-token");

        // Trace: "b" is set as "global", then "request", then by the lifecycle data, and the
        // lifecycle value wins. "a" comes only from the globals, and at_property is added from the
        // property token. The product comes from the request parameters and the order from the
        // global ones, so the two levels merge rather than one replacing the other.
        TargetParameters merged = TargetParameterMapper.buildGlobalParameters(config, false);
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "global");
        expected.put("b", "lifecycle");
        expected.put("at_property", "prop-token");
        assertEquals(expected, merged.getParameters());
        assertEquals("shoes", merged.getProduct().getCategoryId());
        assertEquals(9.5, merged.getOrder().getTotal(), 0);
        // the order's purchased products survive the stored JSON
        assertEquals(Arrays.asList("p-1", "p-2"), merged.getOrder().getPurchasedProductIds());
        // With true, the property token is left out of the parameters.
        assertFalse(TargetParameterMapper.buildGlobalParameters(config, true).getParameters().containsKey("at_property"));
    }

    @Test
    public void notificationsBecomeEventDataOnlyWithTokens() {
        JsonModel.JsonObject notification = json.parseObject(
                "{\"id\":\"n-1\",\"timestamp\":5,\"type\":\"click\",\"view\":{\"name\":\"home\"},\"tokens\":[\"t-1\"]}");
        // The order lists a purchased product, but no product is set, so no productparameters key
        // should appear.
        TargetParameters parameters = new TargetParameters.Builder(Collections.singletonMap("k", "v"))
                .order(new TargetOrder("o-1", 0, Collections.singletonList("p-1"))).build();
        // The parameters are turned into JSON and merged into the notification before it is read
        // back.
        TargetParameterMapper.mergeParametersJson(notification, TargetParameterMapper.parametersToJson(parameters, json), json);

        // Reading it back renames keys: view becomes viewparameters, the mbox parameters become
        // mboxparameters and the order becomes orderparameters. The timestamp comes back as the
        // Long 5.
        Map<String, Object> data = TargetParameterMapper.jsonStringToMap(notification.toString(), json);
        assertEquals("click", data.get("type"));
        assertEquals(5L, data.get("timestamp"));
        assertEquals(Collections.singletonMap("name", "home"), data.get("viewparameters"));
        assertEquals(Collections.singletonList("t-1"), data.get("tokens"));
        assertEquals(Collections.singletonMap("k", "v"), data.get("mboxparameters"));
        assertEquals(Collections.singletonList("p-1"), ((Map<?, ?>) data.get("orderparameters")).get("purchasedProductIds"));
        assertFalse(data.containsKey("productparameters"));

        notification.remove("tokens");
        // A notification without tokens gives null instead of event data.
        assertNull(TargetParameterMapper.jsonStringToMap(notification.toString(), json));
    }

    @Test
    public void viewsAreParsedFromTheResponseText() {
        // The second view has only a key, to check how a nameless view is parsed.
        List<Mbox> views = TargetParameterMapper.parseMboxList("[{\"name\":\"AUTO_Main\",\"key\":\"AUTO_Main\","
                + "\"options\":[{\"type\":\"actions\",\"eventToken\":\"e-1\",\"content\":[{\"type\":\"setHtml\","
                + "\"selector\":\"AUTO_Main@content>LinearLayout:0>TextView:0\",\"content\":\"Hi\"}]}],"
                + "\"metrics\":[{\"type\":\"click\",\"selector\":\"s\",\"eventToken\":\"e-2\"}],"
                + "\"analytics\":{\"payload\":{\"pe\":\"tnt\"},\"skipped\":1}},{\"key\":\"nameless\"}]", json);
        Mbox view = views.get(0);
        // The name is lower-cased from "AUTO_Main", while the key keeps its case.
        assertEquals("auto_main", view.getName());
        assertEquals("AUTO_Main", view.getKey());
        assertEquals(OfferConstants.ContentType.ACTIONS, view.getOptions().get(0).getType());
        assertEquals("e-1", view.getOptions().get(0).getEventToken());
        assertEquals(1, view.getOptions().get(0).getContent().size());
        assertTrue(view.getMetrics().get(0).isClick());
        assertEquals("e-2", view.getMetrics().get(0).getEventToken());
        // Only the payload is kept from analytics; "skipped" does not come through.
        assertEquals(Collections.singletonMap("payload", Collections.singletonMap("pe", "tnt")), view.getAnalytics());
        // a view without a name is kept as such, for the engine to discard
        assertNull(views.get(1).getName());
    }

    @Test
    public void jsonValuesOfEveryKindConvert() {
        // toMap turns every value into a string: 5 becomes "5", true becomes "true", the nested
        // object becomes its JSON text, and JSON null stays a null entry.
        Map<String, String> map = json.toMap(json.parseObject("{\"s\":\"a\",\"n\":5,\"b\":true,\"o\":{\"x\":1},\"z\":null}"));
        assertEquals("a", map.get("s"));
        assertEquals("5", map.get("n"));
        assertEquals("true", map.get("b"));
        assertEquals("{\"x\":1}", map.get("o"));
        assertNull(map.get("z"));

        Map<String, Object> nested = new HashMap<>();
        nested.put("o", json.parseObject("{\"x\":1}"));
        nested.put("a", json.parseArray("[1]"));
        // Both conversions must keep nested JSON objects and arrays as JSON, readable with
        // getObject and getArray.
        for (JsonModel.JsonObject object : Arrays.asList(json.toJsonObject(nested), json.fromMap(nested))) {
            assertEquals(1, object.getObject("o").getInt("x"));
            assertEquals(1, object.getArray("a").length());
        }
    }

    @Test
    public void offersOnTheScreenEachReportAnOutcome() throws Exception {
        DeliveryServer server = EventEngineFixture.startServer();
        MainActivity activity = EventEngineFixture.launch();
        // The image URL is https on the loopback address, with the port taken from the stub's
        // "host:port" string.
        String image = "https://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getHost().split(":")[1] + "/images/banner.png";
        Offer html = offer(OfferConstants.OfferAction.SET_HTML, "x@content>LinearLayout:0>TextView:0", "Hi");
        // Its content is a map, not text, aimed at the second TextView.
        Offer notText = offer(OfferConstants.OfferAction.SET_HTML, "x@content>LinearLayout:0>TextView:1",
                Collections.singletonMap("a", "b"));
        Offer sizeless = offer(OfferConstants.OfferAction.SET_IMAGE_SOURCE, "x@content>LinearLayout:0>ImageView:2", image);
        Offer content = offer(OfferConstants.OfferAction.SET_STYLE, "x@content",
                Collections.singletonMap("background-color", "#FF0000"));
        // The value stays -1 until the callback runs, so the wait below can tell the count has
        // arrived.
        int[] applied = {-1};
        new OfferApplier(Arrays.asList(html, null, notText, sizeless, content), activity,
                new Storage(activity)).applyAfterSaving(count -> applied[0] = count);

        EventEngineFixture.await("the image", () -> applied[0] >= 0);
        // Three of the five entries count as applied: the HTML, the image and the style. The null
        // entry and the map-content offer do not count, and the second text view keeps "Our
        // offers".
        assertEquals(3, applied[0]);
        assertEquals("Hi", activity.title.getText().toString());
        assertEquals("Our offers", activity.text.getText().toString());
        assertNotNull(activity.image.getDrawable());
        // 0xFFFF0000 is the opaque form of #FF0000.
        assertEquals(0xFFFF0000, ((ColorDrawable) ViewTreeUtils.getContentView(activity).getBackground()).getColor());
        server.stop();

        // A dialog fragment that shows no dialog leaves the activity's own content
        FragmentActivity fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DialogFragment embedded = new DialogFragment();
        // The fragment is added into the content container without showing a dialog.
        fragments.getSupportFragmentManager().beginTransaction().add(android.R.id.content, embedded).commitNow();
        // getContentView then still returns the activity's own android.R.id.content view.
        assertEquals(fragments.findViewById(android.R.id.content), ViewTreeUtils.getContentView(fragments));
    }

    @Test
    public void deviceAndAppInfoHoldOnUnusualDevices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The label is planted as a SpannedString, and readAppName must return it as the plain
        // string.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nonLocalizedLabel = new SpannedString("Shop");
        assertEquals("Shop", AppInfoHolder.readAppName(app));

        // With Bluetooth unsupported, the device name must still come from the bluetooth_name
        // secure setting.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_name", "Pixel");
        DeviceInfoProvider.initialize(app);
        assertTrue(DeviceInfoProvider.getDeviceInfo().toString().contains("\"deviceName\":\"Pixel\""));

        // Build values that are equal each count for the emulator score
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", "vbox86p");
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "vbox86p");
        // This is the score with PRODUCT and DEVICE equal; changing DEVICE below must lower it by
        // exactly one.
        int both = new EmulatorDetector(app).getEmulatorScore();
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "pixel");
        assertEquals(1, both - new EmulatorDetector(app).getEmulatorScore());
    }

    /**
     * Builds a bare Offer with only its action, selector and content set.
     */
    private static Offer offer(OfferConstants.OfferAction action, String selector, Object content) {
        Offer offer = new Offer();
        offer.setAction(action);
        offer.setSelector(selector);
        offer.setContent(content);
        return offer;
    }
}
