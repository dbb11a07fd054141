package com.adobe.target.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the event engine's jobs rest on: request parameters, notifications, views from the response. */
@RunWith(RobolectricTestRunner.class)
public class EventEngineRulesTest {
    private final JsonModel json = new JsonConverter();

    @Test
    public void storedParametersMergeWithLifecycleDataAndPropertyToken() {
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
        assertFalse(TargetParameterMapper.buildGlobalParameters(config, true).getParameters().containsKey("at_property"));
    }

    @Test
    public void notificationsBecomeEventDataOnlyWithTokens() {
        JsonModel.JsonObject notification = json.parseObject(
                "{\"id\":\"n-1\",\"timestamp\":5,\"type\":\"click\",\"view\":{\"name\":\"home\"},\"tokens\":[\"t-1\"]}");
        TargetParameters parameters = new TargetParameters.Builder(Collections.singletonMap("k", "v"))
                .order(new TargetOrder("o-1", 0, Collections.singletonList("p-1"))).build();
        TargetParameterMapper.mergeParametersJson(notification, TargetParameterMapper.parametersToJson(parameters, json), json);

        Map<String, Object> data = TargetParameterMapper.jsonStringToMap(notification.toString(), json);
        assertEquals("click", data.get("type"));
        assertEquals(5L, data.get("timestamp"));
        assertEquals(Collections.singletonMap("name", "home"), data.get("viewparameters"));
        assertEquals(Collections.singletonList("t-1"), data.get("tokens"));
        assertEquals(Collections.singletonMap("k", "v"), data.get("mboxparameters"));
        assertEquals(Collections.singletonList("p-1"), ((Map<?, ?>) data.get("orderparameters")).get("purchasedProductIds"));
        assertFalse(data.containsKey("productparameters"));

        notification.remove("tokens");
        assertNull(TargetParameterMapper.jsonStringToMap(notification.toString(), json));
    }

    @Test
    public void viewsAreParsedFromTheResponseText() {
        List<Mbox> views = TargetParameterMapper.parseMboxList("[{\"name\":\"AUTO_Main\",\"key\":\"AUTO_Main\","
                + "\"options\":[{\"type\":\"actions\",\"eventToken\":\"e-1\",\"content\":[{\"type\":\"setHtml\","
                + "\"selector\":\"AUTO_Main@content>LinearLayout:0>TextView:0\",\"content\":\"Hi\"}]}],"
                + "\"metrics\":[{\"type\":\"click\",\"selector\":\"s\",\"eventToken\":\"e-2\"}],"
                + "\"analytics\":{\"payload\":{\"pe\":\"tnt\"},\"skipped\":1}}]", json);
        Mbox view = views.get(0);
        assertEquals("auto_main", view.getName());
        assertEquals("AUTO_Main", view.getKey());
        assertEquals(OfferConstants.ContentType.ACTIONS, view.getOptions().get(0).getType());
        assertEquals("e-1", view.getOptions().get(0).getEventToken());
        assertEquals(1, view.getOptions().get(0).getContent().size());
        assertTrue(view.getMetrics().get(0).isClick());
        assertEquals("e-2", view.getMetrics().get(0).getEventToken());
        assertEquals(Collections.singletonMap("payload", Collections.singletonMap("pe", "tnt")), view.getAnalytics());
    }
}
