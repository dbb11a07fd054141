/* Stand-in for the core mobile SDK's target part (built into the core, not served by any registry):
 * it answers the target request events with requests to the delivery server, and raises the
 * preview lifecycle event. */
package com.adobe.marketing.mobile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Learns target.clientCode and target.server from the configuration event. On
 * TargetViewPrefetchRequest it posts a prefetch of the views and dispatches
 * TargetViewPrefetchResponse; on TargetViewNotificationRequest it posts the notifications. Requests
 * go to the edge host of the last response, else to target.server, and carry the tntId the server
 * gave, the mid of the last identity event and, during a preview, its token as qaMode. Work runs in
 * order on one thread of its own.
 */
public final class TargetExtension extends Extension {
    private static final String TAG = "TargetExtension";
    private static final String TARGET = "com.adobe.eventType.target";
    /** Event data key to request key, for the parameters of a view and of a notification. */
    private static final String[][] WIRE_KEYS = {{"mboxparameters", "parameters"}, {"profileparams", "profileParameters"},
            {"orderparameters", "order"}, {"productparameters", "product"}, {"id", "id"}, {"timestamp", "timestamp"},
            {"type", "type"}, {"viewparameters", "view"}, {"tokens", "tokens"}};
    /**
     * Fixed for the life of the process in this stub; the SDK's Target extension starts a new
     * session id once target.sessionTimeout has passed.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString();
    private static final Gson GSON = new Gson();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "TargetExtension");
        t.setDaemon(true);
        return t;
    });

    /**
     * These values live only in static fields here, so a restart loses the tntId and edge host,
     * which the SDK's Target extension keeps in persistent storage until resetExperience clears
     * them.
     */
    private static String clientCode;
    private static String server;
    private static String edgeHost;
    private static String tntId;
    private static String mid;
    private static String previewToken;

    TargetExtension(final ExtensionApi extensionApi) {
        super(extensionApi);
        extensionApi.registerEventListener("com.adobe.eventType.configuration", "com.adobe.eventSource.responseContent",
                Listener.class, null);
        extensionApi.registerEventListener("com.adobe.eventType.identity", "com.adobe.eventSource.responseIdentity",
                Listener.class, null);
        extensionApi.registerEventListener(TARGET, "com.adobe.eventSource.requestContent", Listener.class, null);
    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Starts a preview: later requests carry the token as qaMode, and TargetPreviewLifecycle
     * {ispreviewinitiated: true} is dispatched.
     */
    public static void startPreview(final String token) {
        WORKER.execute(() -> {
            previewToken = token;
            dispatchPreviewLifecycle(true);
        });
    }

    /**
     * Ends the preview and dispatches TargetPreviewLifecycle {ispreviewinitiated: false}.
     */
    public static void endPreview() {
        WORKER.execute(() -> {
            previewToken = null;
            dispatchPreviewLifecycle(false);
        });
    }

    private static void dispatchPreviewLifecycle(final boolean started) {
        final Map<String, Object> data = new HashMap<>();
        data.put("ispreviewinitiated", started);
        MobileCore.dispatchEvent(new Event.Builder("TargetPreviewLifecycle", TARGET, "com.adobe.eventSource.responseIdentity")
                .setEventData(data).build(), null);
    }

    private static void handle(final Event event) {
        final Map<String, Object> data = event.getEventData() == null ? new HashMap<String, Object>() : event.getEventData();
        if (data.get("mid") instanceof String) {
            mid = (String) data.get("mid");
        } else if (!TARGET.equals(event.getType())) {
            if (data.get("target.clientCode") instanceof String) {
                clientCode = (String) data.get("target.clientCode");
            }
            if (data.get("target.server") instanceof String) {
                server = (String) data.get("target.server");
                edgeHost = null;
            }
        } else if ("TargetViewPrefetchRequest".equals(event.getName())) {
            prefetch(data);
        } else if ("TargetViewNotificationRequest".equals(event.getName())) {
            sendNotifications(data);
        }
    }

    private static void prefetch(final Map<String, Object> data) {
        final JsonArray views = new JsonArray();
        if (!Boolean.FALSE.equals(data.get("shouldprefetchviews"))) {
            views.add(toWire(data));
        }
        final JsonObject request = new JsonObject();
        request.add("prefetch", new JsonObject());
        request.getAsJsonObject("prefetch").add("views", views);

        final Map<String, Object> result = new HashMap<>();
        result.put("cacheonly", Boolean.TRUE.equals(data.get("cacheonly")));
        try {
            final JsonElement prefetch = post(request, null).get("prefetch");
            final JsonElement served = prefetch != null && prefetch.isJsonObject() ? prefetch.getAsJsonObject().get("views") : null;
            result.put("prefetchviews", served != null && served.isJsonArray() ? served.toString() : "[]");
        } catch (IOException | RuntimeException e) {
            MobileCore.log(LoggingMode.WARNING, TAG, "Prefetch failed: " + e);
            result.put("prefetcherror", "Prefetch failed: " + e.getMessage());
        }
        MobileCore.dispatchEvent(new Event.Builder("TargetViewPrefetchResponse", TARGET, "com.adobe.eventSource.responseContent")
                .setEventData(result).build(), null);
    }

    private static void sendNotifications(final Map<String, Object> data) {
        final JsonArray notifications = new JsonArray();
        if (data.get("viewnotifications") instanceof List) {
            for (final Object notification : (List<?>) data.get("viewnotifications")) {
                notifications.add(toWire((Map<?, ?>) notification));
            }
        }
        final JsonObject request = new JsonObject();
        request.add("notifications", notifications);
        try {
            final JsonObject response = post(request, (String) data.get("propertytoken"));
            if (response.has("notificationErrors")) {
                MobileCore.log(LoggingMode.WARNING, TAG, "Notifications not logged: " + response.get("notificationErrors"));
            }
        } catch (IOException | RuntimeException e) {
            MobileCore.log(LoggingMode.WARNING, TAG, "Notifications failed: " + e);
        }
    }

    private static JsonObject toWire(final Map<?, ?> data) {
        final JsonObject wire = new JsonObject();
        for (final String[] key : WIRE_KEYS) {
            if (data.get(key[0]) != null) {
                wire.add(key[1], GSON.toJsonTree(data.get(key[0])));
            }
        }
        return wire;
    }

    private static JsonObject post(final JsonObject request, final String propertyToken) throws IOException {
        if (clientCode == null || server == null) {
            throw new IOException("no target.clientCode or target.server in the configuration");
        }
        if (tntId != null) {
            request.add("id", new JsonObject());
            request.getAsJsonObject("id").addProperty("tntId", tntId);
        }
        if (mid != null) {
            request.add("id", request.has("id") ? request.get("id") : new JsonObject());
            request.getAsJsonObject("id").addProperty("marketingCloudVisitorId", mid);
        }
        request.add("context", new JsonObject());
        request.getAsJsonObject("context").addProperty("channel", "mobile");
        if (propertyToken != null && !propertyToken.isEmpty()) {
            request.add("property", new JsonObject());
            request.getAsJsonObject("property").addProperty("token", propertyToken);
        }
        if (previewToken != null) {
            request.add("qaMode", new JsonObject());
            request.getAsJsonObject("qaMode").addProperty("token", previewToken);
        }

        final URL url = new URL("https://" + (edgeHost != null ? edgeHost : server) + "/rest/v1rc1/delivery/?client="
                + URLEncoder.encode(clientCode, "UTF-8") + "&sessionId=" + SESSION_ID);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            final JsonObject response = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            MobileCore.log(LoggingMode.DEBUG, TAG, "Response: " + response);
            if (response.has("edgeHost")) {
                edgeHost = response.get("edgeHost").getAsString();
            }
            if (response.has("id") && response.getAsJsonObject("id").has("tntId")) {
                tntId = response.getAsJsonObject("id").get("tntId").getAsString();
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    static final class Listener extends ExtensionListener {
        Listener(final ExtensionApi extensionApi, final String type, final String source) {
            super(extensionApi, type, source);
        }

        @Override
        public void hear(final Event event) {
            WORKER.execute(() -> handle(event));
        }
    }
}
